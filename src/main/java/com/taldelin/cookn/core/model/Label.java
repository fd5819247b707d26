/*
 * Holds a label text and its display position beside the inherited id and uuid; both setters
 * accept null, and toString prints all four values on separate lines.
 */
package com.taldelin.cookn.core.model;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * A text label used by the menu planner, shown in its display order.
 */
public class Label extends AbstractPersistable implements Model {
	private static final long serialVersionUID = -6675120935187263210L;

	private String labelText;
	/**
	 * Nullable Integer; no ordering or uniqueness is enforced by this class.
	 */
	private Integer displayOrder;

	public Label() {
		super();
	}

	/**
	 * Returns the text exactly as set; no trimming is done.
	 */
	public String getLabelText() {
		return labelText;
	}

	public void setLabelText(String labelText) {
		this.labelText = labelText;
	}

	public Integer getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(Integer displayOrder) {
		this.displayOrder = displayOrder;
	}

	/**
	 * @see Object#toString()
	 */
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
			.append("id", this.id)
			.append("uuid", this.uuid)
			.append("labelText", this.labelText)
			.append("displayOrder", this.displayOrder)
			.toString();
	}
}
