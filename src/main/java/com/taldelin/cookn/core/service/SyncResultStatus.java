/*
 * Enumerates synchronization outcomes, each usable as a MessageKey whose key is the enum's simple
 * name plus the constant, e.g. 'SyncResultStatus.WORK_INCOMPLETE'.
 */
package com.taldelin.cookn.core.service;

import com.taldelin.cookn.core.MessageKey;
import com.taldelin.cookn.core.Messages;

/**
 * The status of a synchronization operation.
 *
 */
public enum SyncResultStatus implements MessageKey
{
    SUCCESS,
    FAILURE,
    FAILED_WITH_EXCEPTION,
    SESSION_IN_PROGRESS,
    APP_VERSION_INADEQUATE,
    INVALID_LEASE,
    WORK_INCOMPLETE,
    LOGGED_SYNC_DATA_NOT_FOUND,
    UNEXPECTED_DATASTORE_ERROR,
    DATABASE_CLEAR_FAILED;
    
    
    private final String defaultMessage;
    
    
    /**
	 * Construct a synchronization result status.
     */            
    SyncResultStatus()
    {
    	// Every listed constant uses this constructor, so each falls back to the generic text
    	// unless Messages maps its key.
    	this.defaultMessage = null;
    }            
    
    
    /**
	 * Construct a synchronization result status.
     */            
    SyncResultStatus(String defaultMessage)
    {
    	this.defaultMessage = defaultMessage;
    }            
    
    @Override
    public String key()
    {
    	return new StringBuilder(getClass().getSimpleName()).
    			append(".").append(name()).toString();
    }	    
    
    @Override
    public String defaultMessage() 
    {
    	// Lookup order is the text Messages has for the key, then the constant's own default, then
    	// the generic message; null and empty both count as missing.
    	String message = Messages.getOrNull(key());
    	
    	if (message == null || message.isEmpty())
    	{
    		message = 
    				(this.defaultMessage != null && !this.defaultMessage.isEmpty())	?	
    						this.defaultMessage :
    						"An unexpected error has occurred. If you see this error message " +
    		        		"repeatedly, please contact technical support.";
    	}
    	
    	return message;
    }       
}
