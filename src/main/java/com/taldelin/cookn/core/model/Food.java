/*
 * Mutable food record that takes its id and uuid from the persistable base; the brand fields hold
 * Brand references as given, and toString nests the full text of each of them.
 */
package com.taldelin.cookn.core.model;

import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * A food used by ingredients, with the brands it can be bought as and the one used by default.
 */
public class Food extends AbstractPersistable implements Model {
	private static final long serialVersionUID = -2391784120653384357L;

	private String name;
	private String pluralName;
	private Long frequency;
	private Boolean interchangeable;
	private Brand defaultBrand;
	/**
	 * Kept by reference as passed to the setter, so later changes to that list show up here; the
	 * setters do not check that defaultBrand is one of its entries.
	 */
	private List<Brand> brands;

	public Food() {
		super();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPluralName() {
		return pluralName;
	}

	public void setPluralName(String pluralName) {
		this.pluralName = pluralName;
	}

	public Long getFrequency() {
		return frequency;
	}

	public void setFrequency(Long frequency) {
		this.frequency = frequency;
	}

	public Boolean getInterchangeable() {
		return interchangeable;
	}

	/**
	 * Returns the same value as getInterchangeable; it is a Boolean that may be null, so unboxing
	 * it into a boolean throws NullPointerException when it is unset.
	 */
	public Boolean isInterchangeable() {
		return interchangeable;
	}

	public void setInterchangeable(Boolean interchangeable) {
		this.interchangeable = interchangeable;
	}

	public Brand getDefaultBrand() {
		return defaultBrand;
	}

	public void setDefaultBrand(Brand defaultBrand) {
		this.defaultBrand = defaultBrand;
	}

	public List<Brand> getBrands() {
		return brands;
	}

	public void setBrands(List<Brand> brands) {
		this.brands = brands;
	}

	/**
	 * @see Object#toString()
	 */
	public String toString() {
		// Both brand fields go through their own toString, so a food with many brands prints a
		// long nested block.
		return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
			.append("id", this.id)
			.append("uuid", this.uuid)
			.append("name", this.name)
			.append("pluralName", this.pluralName)
			.append("frequency", this.frequency)
			.append("interchangeable", this.interchangeable)
			.append("defaultBrand", this.defaultBrand)
			.append("brands", this.brands)
			.toString();
	}
}
