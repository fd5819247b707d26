/*
 * A plain holder for one nutrition row: the nutrient name, the amount per serving and the daily
 * value. All three are kept as unparsed strings.
 */
package com.taldelin.cookn.core.model;

public class NutritionDailyVaue {
	private String name;
	private String amtPerServing;
	private String dailyVal;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAmtPerServing() {
		return amtPerServing;
	}
	public void setAmtPerServing(String amtPerServing) {
		this.amtPerServing = amtPerServing;
	}
	public String getDailyVal() {
		return dailyVal;
	}
	public void setDailyVal(String dailyVal) {
		this.dailyVal = dailyVal;
	}
	
	

}
