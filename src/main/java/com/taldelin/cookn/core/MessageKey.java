package com.taldelin.cookn.core;

/**
 * Defines basic message metadata.
 */
public interface MessageKey {
	
	/**
	 * Return the message key used to access a localized or internationalized message.
	 * 
	 * @return The message key used to access a localized or internationalized message.
	 */
	public abstract String key();
	
	/**
	 * Return the default message (format) associated with this key.
	 * 
	 * @return The default message (format) associated with this key.
	 */
	public abstract String defaultMessage();
}
