/*
 * Stand-in for the cloud capture library, written from the callers in this plug-in
 * (com.taldelin.cookn.core.capture); it holds only the members they use.
 */
package com.taldelin.cloud.model.capture;

import java.util.List;

/**
 * A captured recipe, serialized with Gson; the field names are the JSON keys.
 */
public class Recipe {

	private String name;
	private String summary;
	private String cookTime;
	private String prepTime;
	private List<String> instructions;
	private String photo;
	private String sourceUrl;
	private String serves;
	private String yield;
	private List<Ingredient> ingredients;
	private RecipeFormat format;

	public Recipe() {
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setCookTime(String cookTime) {
		this.cookTime = cookTime;
	}

	public void setPrepTime(String prepTime) {
		this.prepTime = prepTime;
	}

	public void setInstructions(List<String> instructions) {
		this.instructions = instructions;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}

	public void setServes(String serves) {
		this.serves = serves;
	}

	public void setYield(String yield) {
		this.yield = yield;
	}

	public void setIngredients(List<Ingredient> ingredients) {
		this.ingredients = ingredients;
	}

	public RecipeFormat getFormat() {
		return format;
	}
}
