package com.taldelin.cookn.core.json;

/**
 * Thrown when JSON text cannot be parsed, or when a required value is missing or has the wrong
 * type.
 */
public class JsonException extends Exception {

	/**
	 * Fixed at 1; the class adds no fields to Exception.
	 */
	private static final long serialVersionUID = 1L;

	public JsonException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause, such as the Gson parse error, for the stack trace.
	 */
	public JsonException(String message, Throwable cause) {
		super(message, cause);
	}
}
