package com.taldelin.cookn.core.model;

/**
 * Information entity; adds no fields to its descriptor.
 * 
 */
public class Information extends InformationDescriptor {
	private static final long serialVersionUID = -1284409772512363069L;

	/**
	 * Adds no state of its own.
	 */
	public Information() {
		super();
	}
}
