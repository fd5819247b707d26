/*
 * A full recipe: instructions, serving and yield data, categories, ingredients and an image URL on
 * top of RecipeDescriptor. Cook and prep times are each held three ways: an Integer count of
 * minutes, a raw text string, and a readable form built from the minutes. Setting the Integer
 * rebuilds the readable form at once. The getters for the readable form return the raw string
 * instead when it contains "-". The raw string must be set before that getter is read, because the
 * field starts as null.
 */
package com.taldelin.cookn.core.model;

import java.util.Collection;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class Recipe extends RecipeDescriptor implements Model {
	private static final long serialVersionUID = -6244367044439632070L;

	private String instructions;
	private Integer serves;
	private String yield;
	private Integer rank;
	/**
	 * Minutes, as getStringValue reads it: it divides by 60 for hours.
	 */
	private Integer cookTime;
	/**
	 * Raw text for the cook time. Its setter stores "" for null, which the "-" check in
	 * getCookTimeConvertedString relies on.
	 */
	private String cookTimeString;
	private String cookTimeConvertedString;
	private Integer prepTime;
	private String prepTimeString;
	private String prepTimeConvertedString;
	private Collection<Category> categories;
	private Collection<Ingredient> ingredients;
	private String imageurl;

	public String getInstructions() {
		return instructions;
	}

	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}

	public Integer getServes() {
		return serves;
	}

	public void setServes(Integer serves) {
		this.serves = serves;
	}

	public String getYield() {
		return yield;
	}

	public void setYield(String yield) {
		this.yield = yield;
	}

	public Integer getRank() {
		return rank;
	}

	public void setRank(Integer rank) {
		this.rank = rank;
	}

	public Integer getCookTime() {
		return cookTime;
	}

	/**
	 * Null counts as 0 minutes, so the readable form becomes "". For example, 95 becomes "1 hour
	 * and 35 minutes".
	 */
	public void setCookTime(Integer cookTime) {
		this.cookTime = cookTime;
		if (cookTime == null) {
			setCookTimeConvertedString(0);
		} else {
			setCookTimeConvertedString(cookTime);
		}
	}


	public String getCookTimeString() {
		return cookTimeString;
	}

	public void setCookTimeString(String cookTimeString) {
		if(cookTimeString == null) {
			this.cookTimeString = "";
		} else {
			this.cookTimeString = cookTimeString;
		}
	}

	/**
	 * Text containing "-", such as "10-15 min", is returned as typed. Otherwise the form built
	 * from the minutes is returned.
	 */
	public String getCookTimeConvertedString() {
		if(cookTimeString.contains("-")) {
			return cookTimeString;
		} else {
			return cookTimeConvertedString;
		}
	}

	/**
	 * Zero or negative minutes produce "", since getStringValue only splits positive times.
	 */
	public void setCookTimeConvertedString(int cookTime) {
		String string = getStringValue(cookTime);
		if(string.equals("0")) {
			string = "";
		}
		this.cookTimeConvertedString = string;
	}

	/**
	 * Splits the minutes into whole hours and leftover minutes, using singular words for a count
	 * of 1. For example, 120 gives "2 hours", 61 gives "1 hour and 1 minute", and 45 gives "45
	 * minutes". Non-positive input gives "".
	 */
	private String getStringValue(int time) {
		int minutes = 0;
		int hours = 0;
		String string = "";
		if(time > 0) {
			hours = time / 60;
			minutes = time % 60;
		}
		if(hours != 0) {
			string = hours + ((hours <= 1) ? " hour" : " hours");
		}
		if(minutes != 0) {
			String minString = (minutes <= 1) ? " minute" : " minutes";
			if(string.isEmpty()) {
				string = minutes + minString;
			} else {
				string = string + " and " + minutes + minString;
			}
		}
		return string;
	}

	public Integer getPrepTime() {
		return prepTime;
	}

	/**
	 * Works like setCookTime, but for the prep fields.
	 */
	public void setPrepTime(Integer prepTime) {
		this.prepTime = prepTime;
		if (prepTime == null) {
			setPrepTimeConvertedString(0);
		} else {
			setPrepTimeConvertedString(prepTime);
		}
	}
	
	public String getPrepTimeString() {
		return prepTimeString;
	}

	public void setPrepTimeString(String prepTimeString) {
		if(prepTimeString == null) {
			this.prepTimeString = "";
		} else {
			this.prepTimeString = prepTimeString;
		}
	}

	/**
	 * Follows the same rule as getCookTimeConvertedString. prepTimeString must have been set
	 * first.
	 */
	public String getPrepTimeConvertedString() {
		if(prepTimeString.contains("-")) {
			return prepTimeString;
		} else {
			return prepTimeConvertedString;
		}
	}

	public void setPrepTimeConvertedString(int prepTime) {
		String string = getStringValue(prepTime);
		if(string.equals("0")) {
			string = "";
		}
		this.prepTimeConvertedString = string;
	}	

	public Collection<Category> getCategories() {
		return categories;
	}

	public void setCategories(Collection<Category> categories) {
		this.categories = categories;
	}

	public Collection<Ingredient> getIngredients() {
		return ingredients;
	}

	public void setIngredients(Collection<Ingredient> ingredients) {
		this.ingredients = ingredients;
	}
	
	public String getImageurl() {
		return imageurl;
	}
	
	public void setImageurl(String imageurl) {
		this.imageurl = imageurl;
	}

	/**
	 * Reads the stored fields directly, including the inherited ones, so the converted strings
	 * appear as stored rather than after the "-" substitution.
	 */
	@Override
	public String toString() {
		ToStringBuilder toStringBuilder = new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE);
		toStringBuilder.append("id", id).append("uuid", uuid)
			.append("title", title).append("description", description)
			.append("displayOrder", displayOrder).append("displayOrdinal", displayOrdinal)
			.append("themeId", themeId).append("type", type)
			.append("parentId", parentId).append("parentDescriptor", parentDescriptor)
			.append("serves", serves).append("yield", yield)
			.append("rank", rank).append("cookTime", cookTime).append("cookTimeString", cookTimeString).append("cookTimeConvertedString", cookTimeConvertedString)
			.append("prepTime", prepTime).append("prepTimeString", prepTimeString).append("prepTimeConvertedString", prepTimeConvertedString)
			.append("imageurl", imageurl)
			.append("instructions", instructions)
			.append("categories", categories).append("ingredients", ingredients);
		return toStringBuilder.toString();
	}
}
