package com.taldelin.cookn.core.model;

/**
 * Entity identifying a cookbook
 * 
 */
public class CookBookDescriptor extends Descriptor {
	/**
	 * Adds no state; the type code is kept in the parent field.
	 */
	private static final long serialVersionUID = 2045369817730582851L;

}
