/*
 * Node of Tree's unit graph. It holds a unit, an edge saying one of that unit equals conversion of
 * conversionUnit, and a flag marking nodes already visited in the current search.
 */
package com.taldelin.cookn.core.util.adjust;

import com.taldelin.cookn.core.model.Unit;

//TREE TYPE 
public class TreeType 
{ 

  private Unit unit;   

  /**
   * Tree stores 0 here when the unit has no conversion quantity.
   */
  private float conversion;

  /**
   * Tree stores 0 here when the unit has no conversion unit.
   */
  private long conversionUnit;

  private boolean isChecked;

public Unit getUnit() {
	return unit;
}

public void setUnit(Unit unit) {
	this.unit = unit;
}

public float getConversion() {
	return conversion;
}

public void setConversion(float conversion) {
	this.conversion = conversion;
}

public long getConversionUnit() {
	return conversionUnit;
}

public void setConversionUnit(long conversionUnit) {
	this.conversionUnit = conversionUnit;
}

public boolean isChecked() {
	return isChecked;
}

public void setChecked(boolean isChecked) {
	this.isChecked = isChecked;
}
  

}
