package com.taldelin.cookn.core.model;

/**
 * Represents functionality implemented by classes containing content keyed by a descriptor
 *
 */
public interface Content {
	/**
	 * Implementors may return the same type for this and the descriptor type.
	 */
	DescriptorType getContentType();
	DescriptorType getDescriptorType();
	String getTitle();
	String getDescription();
	Integer getDisplayOrder();
	Double getDisplayOrdinal();
	String getUuid();
	Long getThemeId();
	Long getParentId();
}
