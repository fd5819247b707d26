/*
 * Carries one shopping list: header values kept as strings, a list of items and a list of daily
 * values. It implements Model but not the persistable base, so it has no id or uuid, and toString
 * prints every field with the items nested.
 */
package com.taldelin.cookn.core.model;

import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * A shopping list as exchanged during sync: its items, totals and daily values.
 */
public class ShoppingList implements Model {
	private String title;
	/**
	 * Price, accuracy, servings and single-serve values are strings stored as given; nothing here
	 * recomputes totalPrice from the items.
	 */
	private String totalPrice;
	private String accuracy;
	private String servings;
	private String singleServe;
	/**
	 * Both lists are kept by reference as passed in and may be null.
	 */
	private List<ShoppingListItem> items;
	private List<NutritionDailyVaue> dailyVal;

	public ShoppingList() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(String totalPrice) {
		this.totalPrice = totalPrice;
	}

	public String getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(String accuracy) {
		this.accuracy = accuracy;
	}

	public String getServings() {
		return servings;
	}

	public void setServings(String servings) {
		this.servings = servings;
	}

	public String getSingleServe() {
		return singleServe;
	}

	public void setSingleServe(String singleServe) {
		this.singleServe = singleServe;
	}

	public List<ShoppingListItem> getItems() {
		return items;
	}

	public void setItems(List<ShoppingListItem> items) {
		this.items = items;
	}

	public List<NutritionDailyVaue> getDailyVal() {
		return dailyVal;
	}

	public void setDailyVal(List<NutritionDailyVaue> dailyVal) {
		this.dailyVal = dailyVal;
	}

	@Override
	public String toString() {
		// Each item prints its ingredient and nutrients in turn, so the output grows with the item
		// count.
		return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
			.append("title", this.title)
			.append("totalPrice", this.totalPrice)
			.append("accuracy", this.accuracy)
			.append("servings", this.servings)
			.append("singleServe", this.singleServe)
			.append("items", this.items)
			.append("dailyVal", this.dailyVal)
			.toString();
	}
}
