package com.taldelin.cookn.core.capture.model;

/**
 * Represents functionality needed to build a strongly typed model
 * 
 */
public interface ModelBuilder<T> {
	/**
	 * Returns the instance built so far and starts the next one empty.
	 */
	T build();
	void reset();
}
