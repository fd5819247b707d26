/*
 * Shared string keys naming recipe, ingredient, chapter and cook book fields, plus a version, id
 * and count. As interface fields they are implicitly public static final and can be used
 * unqualified by implementing classes.
 */
package com.taldelin.cookn.core.support;

public interface KitchenApiConstants {

	public static final String RECIPE = "recipe";
	public static final String INSTRUCTIONS = "instructions";
	public static final String INGREDIENTS = "ingredients";
	public static final String INGREDIENT_FULLTEXT = "ingredientFulltext";
	public static final String INGREDIENT_SUFFIX = "ingredientSuffix";
	public static final String INGREDIENT_PREFIX = "ingredientPrefix";
	public static final String BRAND = "brand";
	public static final String INGREDIENT = "ingredient";
	public static final String UNITS = "units";
	public static final String QUANTITY = "quantity";
	public static final String SERVES = "serves";
	public static final String YIELD = "yield";
	public static final String COOK_TIME = "cookTime";
	public static final String PREP_TIME = "prepTime";
	public static final String DESCRIPTION = "description";
	public static final String NAME = "name";
	public static final String VERSION = "version";
	public static final String CHAPTER = "chapter";
	public static final String CHAPTERS = "chapters";
	
	/**
	 * The singular and plural cook book keys differ only by a final "s", so the key must be chosen
	 * carefully.
	 */
	public static final String COOKBOOK = "cookBook";
	public static final String COOK_BOOKS = "cookBooks";
	public static final String IMAGE_URL = "imageUrl";
	public static final String TITLE = "title";
	public static final String ID = "id";
	
	
	/**
	 * The value is the lowercase "count".
	 */
	public static final String COUNT = "count";

	
}
