package com.taldelin.cookn.core.model;

/**
 * Folder holding the recipes of a cookbook
 * 
 */
public class Chapter extends Folder implements Model {
	/**
	 * Adds no state; the folder behaviour comes from the parent class.
	 */
	private static final long serialVersionUID = 7530266212416885947L;

	/**
	 * Chapter adds no fields; unlike Folder, it is also a Model.
	 */
	public Chapter() {
		super();
	}
}
