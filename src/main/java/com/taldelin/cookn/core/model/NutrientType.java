package com.taldelin.cookn.core.model;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * A kind of nutrient, such as calories or protein, identified by id and named.
 */
public class NutrientType {
	/**
	 * Not an AbstractPersistable, so it has an id but no uuid.
	 */
	private Long id;
	private String name;

	public NutrientType() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		// Prints null fields too, one per line.
		return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
			.append("id", this.id)
			.append("name", this.name)
			.toString();
	}
}
