package com.taldelin.cookn.core;

/**
 * Defines basic internationalized message properties.
 */
public interface Message extends MessageKey {
	/**
	 * Return the normalised message formatted with the messageParameters.
	 *
	 * @return The normalised message.
	 */
	public abstract String normalizedMessage(Object[] messageParameters);
	
	/**
	 * Return the normalised message associated with this object.
	 * 
	 * @return The normalised message.
	 */
	public abstract String normalizedMessage();
	
	/**
	 * Return the parameters that must be applied to the default message (format) 
	 * to generate a normalized message.
	 * 
	 * @return The parameters that must be applied to the default message (format) 
	 * to generate a normalized message.
	 */
	public abstract Object[] messageParameters();
}
