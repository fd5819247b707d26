package com.taldelin.cookn.core.util.list;

import com.taldelin.cookn.core.model.Unit;

/**
 * A node of the conversion tree: one unit, its factor to conversionUnit, and a visited flag used
 * during a search.
 */
public class TreeType
{
	/**
	 * Given unit 
	 */
	private Unit unit;

	/**
	 * Conversion quantity
	 */
	private float conversion;

	/**
	 * Conversion unit
	 */
	private long conversionUnit;

	/**
	 * Checked or not
	 */
	private boolean isChecked;

	/**
	 * Get the unit
	 * 
	 * @return the unit
	 */
	public Unit getUnit()
	{
		return unit;
	}

	/**
	 * Set the unit
	 * 
	 * @param unit the unit to set
	 */
	public void setUnit(Unit unit)
	{
		this.unit = unit;
	}

	/**
	 * @return the conversion
	 */
	public float getConversion()
	{
		return conversion;
	}

	/**
	 * @param conversion the conversion to set
	 */
	public void setConversion(float conversion)
	{
		this.conversion = conversion;
	}

	/**
	 * @return the conversionUnit
	 */
	public long getConversionUnit()
	{
		return conversionUnit;
	}

	/**
	 * @param conversionUnit the conversionUnit to set
	 */
	public void setConversionUnit(long conversionUnit)
	{
		this.conversionUnit = conversionUnit;
	}

	/**
	 * @return the isChecked
	 */
	public boolean isChecked()
	{
		return isChecked;
	}

	/**
	 * @param isChecked the isChecked to set
	 */
	public void setChecked(boolean isChecked)
	{
		this.isChecked = isChecked;
	}
}
