package com.taldelin.cookn.core.model;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * A cookbook: its descriptor plus the uuid of the product it came from.
 */
public class CookBook extends CookBookDescriptor implements Model {
	private static final long serialVersionUID = -5271947003181695518L;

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

	/**
	 * @see Object#toString()
	 */
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
			.append("id", this.id)
			.append("uuid", this.uuid)
			.append("title", this.title)
			.append("description", this.description)
			.append("displayOrder", this.displayOrder)
			.append("displayOrdinal", this.displayOrdinal)
			.append("themeId", this.themeId)
			.append("parentId", this.parentId)
			.append("type", this.type)
			.append("shareState", this.shareState)
			.append("publishState", this.publishState)
			.append("externalId", this.externalId)
			.append("productUuid", this.productUuid)
			.toString();
	}
}
