package com.taldelin.cookn.core.persistence.exception;

/**
 * Unchecked exception thrown by the persistence layer when a data store operation fails.
 */
public class PersistenceException extends RuntimeException {

	/** Serialization id */
	private static final long serialVersionUID = 1L;

	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Same as the (message, cause) constructor with the arguments in the other order.
	 */
	public PersistenceException(Throwable cause, String message) {
		super(message, cause);
	}
}
