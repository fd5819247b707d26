package com.taldelin.cookn.core.model;

/**
 * Descriptor used to group content
 * 
 */
public class Folder extends Descriptor {
	/**
	 * Adds no state; the folder data is kept in the parent fields.
	 */
	private static final long serialVersionUID = -4416729133804417690L;

	/**
	 * Folder is not a Model itself; Chapter adds that.
	 */
	public Folder() {
		super();
	}
}
