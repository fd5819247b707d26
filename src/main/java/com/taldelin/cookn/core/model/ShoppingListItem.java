/*
 * Stores every field as given with no checks: strings for the display values, nullable Boolean
 * flags, a primitive float and two object references; toString prints all ten fields, nesting the
 * ingredient and nutrient blocks.
 */
package com.taldelin.cookn.core.model;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * One line of a shopping list: the item text and price, the ingredient it comes from,
 * its nutrient totals and the flags set by the user.
 */
public class ShoppingListItem {
	private String itemName;
	private String measure;
	private String price;
	private String bestBuy;
	/**
	 * The three flags are Boolean objects, so each may be null when unset; unboxing a null into a
	 * boolean throws NullPointerException.
	 */
	private Boolean haveit;
	private Boolean header;
	private Boolean useradded;
	/**
	 * Primitive float, so an unset value reads as 0.0f rather than null and cannot express a
	 * missing value.
	 */
	private float value;
	/**
	 * May be null; nothing here requires it, and the setter keeps the reference it is given
	 * without copying.
	 */
	private Ingredient ingredient;
	private ShoppingListNutrient nutrients;

	public ShoppingListItem() {
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getMeasure() {
		return measure;
	}

	public void setMeasure(String measure) {
		this.measure = measure;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getBestBuy() {
		return bestBuy;
	}

	public void setBestBuy(String bestBuy) {
		this.bestBuy = bestBuy;
	}

	public Boolean getHaveit() {
		return haveit;
	}

	public void setHaveit(Boolean haveit) {
		this.haveit = haveit;
	}

	public Boolean getHeader() {
		return header;
	}

	public void setHeader(Boolean header) {
		this.header = header;
	}

	public Boolean getUseradded() {
		return useradded;
	}

	public void setUseradded(Boolean useradded) {
		this.useradded = useradded;
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public Ingredient getIngredient() {
		return ingredient;
	}

	public void setIngredient(Ingredient ingredient) {
		this.ingredient = ingredient;
	}

	public ShoppingListNutrient getNutrients() {
		return nutrients;
	}

	public void setNutrients(ShoppingListNutrient nutrients) {
		this.nutrients = nutrients;
	}

	@Override
	public String toString() {
		// The ingredient prints its own food and brand blocks, so one item can produce many lines
		// of text.
		return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
			.append("itemName", this.itemName)
			.append("measure", this.measure)
			.append("price", this.price)
			.append("bestBuy", this.bestBuy)
			.append("haveit", this.haveit)
			.append("header", this.header)
			.append("useradded", this.useradded)
			.append("value", this.value)
			.append("ingredient", this.ingredient)
			.append("nutrients", this.nutrients)
			.toString();
	}
}
