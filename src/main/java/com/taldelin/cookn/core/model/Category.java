package com.taldelin.cookn.core.model;

/**
 * Folder used to categorize content
 * 
 */
public class Category extends Folder implements Model {
	/**
	 * Adds no state; the folder behaviour comes from the parent class.
	 */
	private static final long serialVersionUID = 14955071930228130L;

}
