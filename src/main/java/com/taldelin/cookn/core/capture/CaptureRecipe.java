/*
 * Converts a core model recipe into the cloud capture Recipe shape and serializes it to JSON with
 * Gson. The public toJson(url, recipe) runs getRecipe, which copies the scalar fields, splits the
 * instructions into lines and calls getIngredients. Each ingredient gets a readable full text,
 * built by getIngredientFullText and join, plus its separate parts. The resulting object is then
 * passed to the private toJson overload.
 */
package com.taldelin.cookn.core.capture;

import com.taldelin.cloud.model.capture.Recipe;
import com.taldelin.cookn.core.model.Ingredient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CaptureRecipe 
{
	private static final String SPACE = " ";
	
	private Recipe getRecipe(com.taldelin.cookn.core.model.Recipe fullRecipe, String url)
	{
		Recipe recipe = new Recipe();
		
		recipe.setCookTime(fullRecipe.getCookTimeString());		
		
		// Split the instructions into separate lines.
		String instructions = fullRecipe.getInstructions();
		List<String> directions = new ArrayList<>();
		if ((instructions != null) && (!instructions.trim().isEmpty())) {
			// Trimming first drops outer blank lines, so "Mix\nBake\n" gives two directions; blank
			// lines in the middle stay as empty strings.
			String[] lines = instructions.trim().split("[\n]");
			directions = new ArrayList<>(Arrays.asList(lines));
			
			// Drop a trailing source link line; the source url is set separately.
			if ((directions != null) && (!directions.isEmpty())) {
				String last = directions.get(directions.size() - 1);
				// Both tests must hold, so a plain-text "Source: ..." line without a link stays in
				// the directions.
				if((last.startsWith("Source:")) && (last.contains("a href"))) {
					directions.remove(last);
				}
			}
		}
		recipe.setInstructions(directions);
		
		
		recipe.setName(fullRecipe.getTitle());
		recipe.setPhoto(fullRecipe.getImageurl());
		recipe.setPrepTime(fullRecipe.getPrepTimeString());
		// Serves falls back to the string "1" when the source has no value.
		recipe.setServes((fullRecipe.getServes() != null ? fullRecipe.getServes().toString() : "1"));
		recipe.setSourceUrl(url);
		recipe.setSummary(fullRecipe.getDescription());
		recipe.setYield(fullRecipe.getYield());
		recipe.setIngredients(getIngredients(fullRecipe.getIngredients()));

		return recipe;		
	}

	private List<com.taldelin.cloud.model.capture.Ingredient> getIngredients(Collection<Ingredient> ingredients)
	{
		List<com.taldelin.cloud.model.capture.Ingredient> _ingredients = new ArrayList<>();
		
		// The collection must be non-null. Each ingredient yields one capture ingredient, with
		// every missing part stored as an empty string rather than null.
		for(Ingredient ingredient: ingredients) {
			
			String ingredientFulltext = getIngredientFullText(ingredient);
			String quantity = "";
			String unit = "";
			String food = "";
			String ingredientPrefix = "";
			String ingredientSuffix = "";
			String brand = "";
		
			if (ingredient.getAmount() != null) {
				if (ingredient.getAmount().getQuantityString() != null) {
					quantity = ingredient.getAmount().getQuantityString();
				}
				
				if (ingredient.getAmount().getUnit() != null) {
					unit = ingredient.getAmount().getUnit().getName();
				}
			}
			
			if (ingredient.getFood() != null) {
				food = ingredient.getFood().getName();
			}
			
			if (ingredient.getPreQualifier() != null) {
				ingredientPrefix = ingredient.getPreQualifier();
			}
			
			if (ingredient.getPostQualifier() != null) {
				ingredientSuffix = ingredient.getPostQualifier();
			}
			
			if (ingredient.getBrand() != null) {
				brand = ingredient.getBrand().getName();
			}
			
			com.taldelin.cloud.model.capture.Ingredient _ing = new com.taldelin.cloud.model.capture.Ingredient(ingredientFulltext, quantity, unit, 
				food, ingredientPrefix, ingredientSuffix, brand);
		
			_ingredients.add(_ing);
		}
		
		return _ingredients;
	}
	
	/**
	 * Builds parts in the order quantity, unit, pre-qualifier, food, post-qualifier, brand. For
	 * example, quantity "1 1/2", unit "cup", food "flour" and post-qualifier "sifted" give "1 1/2
	 * cup flour sifted".
	 */
	private String getIngredientFullText(Ingredient ingredient)
	{
		StringBuilder builder = new StringBuilder();
		
		if (ingredient.getAmount() != null) {
			if (ingredient.getAmount().getQuantityString() != null) {
				// The quantity is appended directly, without the blank check that join applies;
				// the final trim removes any outer whitespace it carries.
				builder.append(ingredient.getAmount().getQuantityString());
			}
			if (ingredient.getAmount().getUnit() != null) {
				join(builder, ingredient.getAmount().getUnit().getName(), SPACE);
			}
		}
		
		if (ingredient.getPreQualifier() != null) {
			join(builder, ingredient.getPreQualifier(), SPACE);
		}
		if (ingredient.getFood() != null) {
			join(builder, ingredient.getFood().getName(), SPACE);
		}
		if (ingredient.getPostQualifier() != null) {
			join(builder, ingredient.getPostQualifier(), SPACE);
		}
		if (ingredient.getBrand() != null) {
			join(builder, ingredient.getBrand().getName(), SPACE);
		}
		
		return builder.toString().trim();
	}
	
	
	/**
	 * Blank parts are skipped entirely, and the separator is added only when the builder already
	 * holds text, so no leading or doubled spaces appear. Each part is trimmed before it is
	 * appended.
	 */
	private void join(StringBuilder builder, String string, String separator) 
	{
		if (StringUtils.isBlank(string)) {
			return;
		}
		if (builder.length() > 0) {
			builder.append(separator);
		}
		builder.append(string.trim());
	}

	
	private String toJson(Recipe recipe)
	{
		Gson gson = new Gson();
		// The TypeToken gives Gson the declared Recipe type for serialization.
		final Type typeToSerialize = new TypeToken<Recipe>(){}.getType();
		String json = gson.toJson(recipe, typeToSerialize);		
		return json;
	}

	public String toJson(String url, com.taldelin.cookn.core.model.Recipe recipe)
	{
		Recipe _recipe = getRecipe(recipe, url);		
		String recipeJson = toJson(_recipe);
		return recipeJson;
	}
}
