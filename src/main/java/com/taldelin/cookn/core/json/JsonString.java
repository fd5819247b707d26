package com.taldelin.cookn.core.json;

/**
 * Provides functionality for generating json from data structures.
 */
public interface JsonString {
	/**
	 * Returns this object rendered as a json string.
	 */
	String toJsonString();
}
