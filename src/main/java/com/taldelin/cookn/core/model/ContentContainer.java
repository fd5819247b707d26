package com.taldelin.cookn.core.model;

import java.util.List;

/**
 * Represents functionality provided by models that have content
 * 
 */
public interface ContentContainer {
	/**
	 * Returns the content held by this model.
	 */
	List<Content> getContent();
}
