/*
 * Mutable ingredient line built on the persistable base; it holds references to the amount, food,
 * brand and owning recipe descriptor, plus two qualifier strings, a display position and a parent
 * row id. Unlike Food it does not implement Model.
 */
package com.taldelin.cookn.core.model;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * One line of a recipe or menu: an amount of a food, optionally of a given brand, with the text
 * shown before and after it.
 */
public class Ingredient extends AbstractPersistable {
	private static final long serialVersionUID = -8093017465521936652L;

	private Amount amount;
	private Food food;
	private Brand brand;
	/**
	 * Set by the caller; nothing here links it to parentId, which is a separate raw id.
	 */
	private RecipeDescriptor recipeDescriptor;
	private String preQualifier;
	private String postQualifier;
	/**
	 * Nullable; this class does not compare or sort by it, so ordering lines is done elsewhere.
	 */
	private Integer displayOrder;
	/**
	 * A plain Long, not an object reference, so it adds only a number to the printed output.
	 */
	private Long parentId;

	public Ingredient() {
		super();
	}

	public Amount getAmount() {
		return amount;
	}

	public void setAmount(Amount amount) {
		this.amount = amount;
	}

	/**
	 * The food's own toString, including its brand list, is nested when this ingredient is
	 * printed.
	 */
	public Food getFood() {
		return food;
	}

	public void setFood(Food food) {
		this.food = food;
	}

	public Brand getBrand() {
		return brand;
	}

	public void setBrand(Brand brand) {
		this.brand = brand;
	}

	public RecipeDescriptor getRecipeDescriptor() {
		return recipeDescriptor;
	}

	public void setRecipeDescriptor(RecipeDescriptor recipeDescriptor) {
		this.recipeDescriptor = recipeDescriptor;
	}

	public String getPreQualifier() {
		return preQualifier;
	}

	public void setPreQualifier(String preQualifier) {
		this.preQualifier = preQualifier;
	}

	public String getPostQualifier() {
		return postQualifier;
	}

	public void setPostQualifier(String postQualifier) {
		this.postQualifier = postQualifier;
	}

	public Integer getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(Integer displayOrder) {
		this.displayOrder = displayOrder;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	/**
	 * @see Object#toString()
	 */
	public String toString() {
		// The recipe descriptor is shown by id only, since that recipe lists this ingredient.
		return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
			.append("id", this.id)
			.append("uuid", this.uuid)
			.append("amount", this.amount)
			.append("food", this.food)
			.append("brand", this.brand)
			.append("recipeDescriptorId", (recipeDescriptor == null) ? null : recipeDescriptor.getId())
			.append("preQualifier", this.preQualifier)
			.append("postQualifier", this.postQualifier)
			.append("displayOrder", this.displayOrder)
			.append("parentId", this.parentId)
			.toString();
	}
}
