/*
 * Holds a quantity both as a Fraction and as text, together with a unit and plural flags for the
 * unit and the food. The Fraction is parsed from the text on first read and cached. Both setters
 * may change the flags, which start false.
 */
package com.taldelin.cookn.core.model;

import com.taldelin.cookn.core.util.StringUtil;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.lang.math.Fraction;

public class Amount {
	private Fraction quantity;
	private Unit unit;
	private String quantityString;
	private boolean unitPlural;
	private boolean foodPlural;
	
	public Fraction getQuantity() {
		// After the first call the cached Fraction is returned, even if setQuantityString later
		// changes the text.
		if (quantity == null) {
			String quantityString = getQuantityString();
			if ((quantityString == null) || quantityString.isEmpty()) {
				quantityString = Fraction.ZERO.toProperString();
			}
			quantity = StringUtil.getFraction(quantityString);
		}

		return quantity;
	}

	public void setQuantity(Fraction quantity) {
		// Only values above one switch the flags on: 3/2 gives 1.5, so both become true. A value
		// of 1 or 1/2 leaves the flags as they were, and this setter never turns them off.
		if ((quantity != null) && quantity.floatValue() > 1) {
			unitPlural = true;
			foodPlural = true;
		}
		this.quantity = quantity;
	}

	public Unit getUnit() {
		return unit;
	}

	public void setUnit(Unit unit) {
		this.unit = unit;
	}

	public String getQuantityString() {
		if ((quantityString == null) || quantityString.isEmpty()) {
			quantityString = "0";
		}
		return quantityString;
	}
	
	public void setQuantityString(String quantityString) {
		if ((quantityString != null) && !quantityString.isEmpty()) {
			try {
				Fraction quantityFraction = StringUtil.getFraction(quantityString);
				// Exactly one clears both flags. A whole part of 2 or more sets them: 5/2 has
				// proper whole 2, so it is plural. 3/2 has proper whole 1 and leaves the flags
				// unchanged.
				if ((quantityFraction != null) && (quantityFraction.compareTo(Fraction.ONE) == 0)) {
					unitPlural = false;
					foodPlural = false;
				} else if ((quantityFraction != null) && (quantityFraction.getProperWhole() > 1)) {
					unitPlural = true;
					foodPlural = true;
				}
			} catch (NumberFormatException nfe) {
				// ignore
			} catch (ArithmeticException ae) {
				unitPlural = false;
			}
		}
		
		this.quantityString = quantityString;
	}
	
	public boolean getUnitPlural() {
		return unitPlural; 
	}
	
	public boolean getFoodPlural() {
		return foodPlural; 
	}
	
	/**
	 * @see Object#toString()
	 */
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
			.append("quantity", this.quantity)
			.append("unit", this.unit)
			.append("quantityString", this.quantityString)
			.append("unitPlural", this.unitPlural)
			.append("foodPlural", this.foodPlural)
			.toString();
	}
}
