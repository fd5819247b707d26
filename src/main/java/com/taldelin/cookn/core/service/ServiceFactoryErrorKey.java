package com.taldelin.cookn.core.service;

import com.taldelin.cookn.core.MessageKey;

/**
 * Error keys used by ServiceFactory. Each key's message key has the form
 * "ServiceFactoryErrorKey.NAME".
 */
public enum ServiceFactoryErrorKey implements MessageKey 
{
	CONTEXT_MISSING("The service factory requires a valid Spring context " +
			"configuration file."),
			
	CONTEXT_BEAN_NOT_DEFINED("The requested service component is not defined " +
			"in the application context."),
			
	CONTEXT_FACTORY_NOT_INITIALIZED("The services factory must be properly initialized " +
			"before it can be used.");	


	private String defaultMessage;


	/**
	 * Construct a service factory error key.
	 * @param message the default message describing the error
	 */	
	ServiceFactoryErrorKey(String message)
	{
		this.defaultMessage = message;
	}
	
	
	public String getDefaultMessage()
	{
		return defaultMessage;
	}	
	
	@Override
	public String key()
	{
		// For example, CONTEXT_MISSING yields "ServiceFactoryErrorKey.CONTEXT_MISSING"; renaming
		// the enum or a constant changes the resource key.
		return new StringBuilder(getClass().getSimpleName()).
				append(".").append(name()).toString();
	}	
	
	@Override
	public String defaultMessage() 
	{
		return this.defaultMessage;
	}		
	
	/**
	 * Return a string value of this enumerated value
	 * @return string representation
	 */
	@Override
	public String toString()
	{
		// toString returns the message key, not the enum name, so string concatenation shows the
		// qualified key.
		return key();
	}	
}
