package com.taldelin.cookn.core.model;

import java.io.Serializable;

/**
 * General interface for classes which represent a Persistent
 * Data Transfer Object.
 */
public interface Persistable extends Serializable {

	/**
	 * Records carry both a numeric id and a uuid string.
	 */
	Long getId();
	
	String getUuid();
}
