/*
 * Stand-in for the cloud capture library, written from the callers in this plug-in
 * (com.taldelin.cookn.core.capture); it holds only the members they use.
 */
package com.taldelin.cloud.model.capture;

/**
 * One ingredient line of a captured recipe, serialized with Gson; the field names are the JSON
 * keys.
 */
public class Ingredient {

	private String ingredientFulltext;
	private String quantity;
	private String units;
	private String ingredient;
	private String ingredientPrefix;
	private String ingredientSuffix;
	private String brand;

	public Ingredient(String ingredientFulltext, String quantity, String unit, String food,
			String ingredientPrefix, String ingredientSuffix, String brand) {
		this.ingredientFulltext = ingredientFulltext;
		this.quantity = quantity;
		this.units = unit;
		this.ingredient = food;
		this.ingredientPrefix = ingredientPrefix;
		this.ingredientSuffix = ingredientSuffix;
		this.brand = brand;
	}
}
