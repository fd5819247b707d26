package com.taldelin.cookn.core.model;

/**
 * A cookbook: its descriptor plus the uuid of the product it came from.
 */
public class CookBook extends CookBookDescriptor implements Model {
	private static final long serialVersionUID = -5271947003181695518L;

	/**
	 * Holds only the uuid of the product, not the product itself. It may be null, and nothing here
	 * checks it.
	 */
	private String productUuid;

	public CookBook() {
		super();
	}

	public String getProductUuid() {
		return productUuid;
	}

	public void setProductUuid(String productUuid) {
		this.productUuid = productUuid;
	}
}
