/*
 * Maps content categories to fixed integer codes and text names. The forValue overloads resolve a
 * code, or a name or alias ignoring case, and return null when nothing matches.
 */
package com.taldelin.cookn.core.model;

/**
 * Enumeration describing the categorization of document content
 * 
 */
public enum DescriptorType {
	COOK_BOOK(1, "COOKBOOK"),
	CHAPTER(2),
	FOLDER(3),
	RECIPE(4),
	INFORMATION(5),
	CATEGORY(6),
	MENU(7),
	SMART_FOLDER(8);
	
	private final int value;
	private final String alias;
	
	DescriptorType(int type) {
		value = type;
		// Without an explicit alias the constant's name serves as one, so forValue("chapter")
		// finds CHAPTER.
		alias = name();
	}
	
	DescriptorType(int type, String alias) {
		this.value = type;
		this.alias = alias;
	}
	
	public int value() {
		return value;
	}
	
	public String alias() {
		return (alias == null) ? name() : alias;
	}
	
	public static DescriptorType forValue(Integer value) {
		if (value != null) {
			for (DescriptorType contentType : values()) {
				// Linear scan over the eight codes 1 to 8. Any other number, or null, gives null.
				if (contentType.value == value.intValue()) {
					return contentType;
				}
			}
		}
		return null;
	}
	
	public static DescriptorType forValue(String value) {
		if (value != null) {
			for (DescriptorType contentType : values()) {
				// Both "cookbook" and "cook_book" yield COOK_BOOK, because name and alias are each
				// compared ignoring case.
				if (contentType.name().equalsIgnoreCase(value) || contentType.alias().equalsIgnoreCase(value)) {
					return contentType;
				}
			}
		}
		return null;
	}
}
