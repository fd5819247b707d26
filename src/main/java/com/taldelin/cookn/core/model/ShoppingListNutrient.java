/*
 * Holds fourteen nutrient totals for one item, every one a String stored exactly as set with no
 * parsing, unit or range checks; toString prints them in declaration order, one per line.
 */
package com.taldelin.cookn.core.model;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Nutrient totals of one shopping list item, each kept as display text.
 */
public class ShoppingListNutrient {
	/**
	 * Because each value is text, a setter accepts "120" as readily as "n/a"; any arithmetic needs
	 * the string parsed first, and a bad value fails at that point, not when it is set.
	 */
	private String calories;
	private String caloriesFromFat;
	/**
	 * The fat values sit in separate fields; nothing here checks that saturatedFat is no larger
	 * than totalFat.
	 */
	private String totalFat;
	private String saturatedFat;
	private String cholesterol;
	private String sodium;
	private String totalCarbohydrates;
	private String fiber;
	/**
	 * Sugars and fiber are stored apart from totalCarbohydrates and are neither added to nor
	 * subtracted from it.
	 */
	private String sugars;
	private String protein;
	/**
	 * The last four fields are text like the rest; their unit is not fixed by this class.
	 */
	private String vitaminA;
	private String vitaminC;
	private String calciumn;
	private String iron;

	public ShoppingListNutrient() {
	}

	public String getCalories() {
		return calories;
	}

	public void setCalories(String calories) {
		this.calories = calories;
	}

	public String getCaloriesFromFat() {
		return caloriesFromFat;
	}

	public void setCaloriesFromFat(String caloriesFromFat) {
		this.caloriesFromFat = caloriesFromFat;
	}

	public String getTotalFat() {
		return totalFat;
	}

	public void setTotalFat(String totalFat) {
		this.totalFat = totalFat;
	}

	public String getSaturatedFat() {
		return saturatedFat;
	}

	public void setSaturatedFat(String saturatedFat) {
		this.saturatedFat = saturatedFat;
	}

	public String getCholesterol() {
		return cholesterol;
	}

	public void setCholesterol(String cholesterol) {
		this.cholesterol = cholesterol;
	}

	public String getSodium() {
		return sodium;
	}

	public void setSodium(String sodium) {
		this.sodium = sodium;
	}

	public String getTotalCarbohydrates() {
		return totalCarbohydrates;
	}

	public void setTotalCarbohydrates(String totalCarbohydrates) {
		this.totalCarbohydrates = totalCarbohydrates;
	}

	public String getFiber() {
		return fiber;
	}

	public void setFiber(String fiber) {
		this.fiber = fiber;
	}

	public String getSugars() {
		return sugars;
	}

	public void setSugars(String sugars) {
		this.sugars = sugars;
	}

	public String getProtein() {
		return protein;
	}

	public void setProtein(String protein) {
		this.protein = protein;
	}

	public String getVitaminA() {
		return vitaminA;
	}

	public void setVitaminA(String vitaminA) {
		this.vitaminA = vitaminA;
	}

	public String getVitaminC() {
		return vitaminC;
	}

	public void setVitaminC(String vitaminC) {
		this.vitaminC = vitaminC;
	}

	/**
	 * The JavaBeans property derived from this accessor pair is named calciumn, matching the field
	 * exactly.
	 */
	public String getCalciumn() {
		return calciumn;
	}

	public void setCalciumn(String calciumn) {
		this.calciumn = calciumn;
	}

	public String getIron() {
		return iron;
	}

	public void setIron(String iron) {
		this.iron = iron;
	}

	@Override
	public String toString() {
		// Null fields show as <null>, so an item with only calories set still prints all fourteen
		// lines.
		return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
			.append("calories", this.calories)
			.append("caloriesFromFat", this.caloriesFromFat)
			.append("totalFat", this.totalFat)
			.append("saturatedFat", this.saturatedFat)
			.append("cholesterol", this.cholesterol)
			.append("sodium", this.sodium)
			.append("totalCarbohydrates", this.totalCarbohydrates)
			.append("fiber", this.fiber)
			.append("sugars", this.sugars)
			.append("protein", this.protein)
			.append("vitaminA", this.vitaminA)
			.append("vitaminC", this.vitaminC)
			.append("calciumn", this.calciumn)
			.append("iron", this.iron)
			.toString();
	}
}
