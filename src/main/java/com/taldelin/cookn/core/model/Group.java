/*
 * Holds a group's name, position and perishable flag next to the inherited id and uuid; toString
 * prints all five values, one per line.
 */
package com.taldelin.cookn.core.model;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * A food group that brands are filed under, shown in its display order.
 */
public class Group extends AbstractPersistable implements Model {
	private static final long serialVersionUID = 5120736428913706254L;

	private String name;
	/**
	 * Nullable Integer, so an unset position is null rather than 0; nothing here keeps positions
	 * unique.
	 */
	private Integer order;
	private Boolean perishable;

	public Group() {
		super();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	/**
	 * Returns the Boolean as stored; it may be null, and there is no is-style getter.
	 */
	public Boolean getPerishable() {
		return perishable;
	}

	public void setPerishable(Boolean perishable) {
		this.perishable = perishable;
	}

	/**
	 * @see Object#toString()
	 */
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
			.append("id", this.id)
			.append("uuid", this.uuid)
			.append("name", this.name)
			.append("order", this.order)
			.append("perishable", this.perishable)
			.toString();
	}
}
