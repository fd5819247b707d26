/*
 * An intermediate type between Descriptor and Recipe. It adds only a serialization id.
 */
package com.taldelin.cookn.core.model;

public class RecipeDescriptor extends Descriptor {
	private static final long serialVersionUID = -3013122967652158593L;
}
