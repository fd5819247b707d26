package com.taldelin.cookn.core.model;

import com.taldelin.cookn.core.util.StringUtil;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.lang.math.Fraction;

/**
 * The quantity of one nutrient type in a brand, stored as a fraction string.
 */
public class Nutrient extends AbstractPersistable {
	private static final long serialVersionUID = 4712008350917438425L;

	/**
	 * Null until set.
	 */
	private NutrientType type;
	private String quantityString;

	public Nutrient() {
		super();
	}

	public NutrientType getType() {
		return type;
	}

	public void setType(NutrientType type) {
		this.type = type;
	}

	/**
	 * Parsed fresh from the quantity string on every call; null when no quantity is set.
	 */
	public Fraction getQuantity() {
		// Not cached, so a change to the string shows at once; callers who need the value often
		// should keep the result.
		return StringUtil.getFraction(getQuantityString());
	}

	public String getQuantityString() {
		return quantityString;
	}

	/**
	 * Only the text is stored, so changing it is the way to change the quantity.
	 */
	public void setQuantityString(String quantityString) {
		this.quantityString = quantityString;
	}

	/**
	 * @see Object#toString()
	 */
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
			.append("id", this.id)
			.append("uuid", this.uuid)
			.append("type", this.type)
			.append("quantityString", this.quantityString)
			.toString();
	}
}
