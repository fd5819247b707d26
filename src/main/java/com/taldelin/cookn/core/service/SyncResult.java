/*
 * Carries the outcome of a synchronization operation as a Message: a SyncResultStatus, an optional
 * exception, and the key, default text and parameters used to report it. The two-argument
 * constructor takes these from the exception when it is a Message or MessageKey, otherwise from
 * the status. normalizedMessage resolves the key through Messages and swaps a missing or unmapped
 * result for generic text naming the key.
 */
package com.taldelin.cookn.core.service;

import com.taldelin.cookn.core.Message;
import com.taldelin.cookn.core.MessageKey;
import com.taldelin.cookn.core.Messages;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * The synchronization result container; indicates the status
 * of a synchronization operation
 *
 */
public class SyncResult implements Message 
{
    /**
     * Writes to the 'SyncUI' logger; only normalizedMessage() uses it, when message lookup fails.
     */
    private final Logger LOG = Logger.getLogger("SyncUI");
    
    private final SyncResultStatus status;
    private final Exception e;
    
    /**
     * Set at construction; key() and defaultMessage() fall back to the status when these are null
     * or empty.
     */
    private final String key;
    private final String message;
    private final Object[] messageParameters;
    
    /**
     * Constructor.
     */
    public SyncResult(SyncResultStatus status)
    {
    	this.status = status;
        this.e = null;
        
        // Key and text come straight from the status; there are no parameters to substitute.
        this.key = status.key();
        this.message = status.defaultMessage();
        this.messageParameters = null;
    }
    
    /**
     * Constructor.
     */
    public SyncResult(SyncResultStatus status, Exception e)
    {
        this.status = status;
        this.e = e;
        
        // e must be non-null because e.getClass() is called on it. A Message supplies key, text
        // and parameters; a MessageKey supplies only key and text; any other exception keeps the
        // status's key and text.
        if (Message.class.isAssignableFrom(e.getClass()))
        {
        	this.key = ((Message)e).key();
        	this.message = ((Message)e).defaultMessage();
        	this.messageParameters = ((Message)e).messageParameters();
        }
        else
        if (MessageKey.class.isAssignableFrom(e.getClass()))
        {
        	this.key = ((MessageKey)e).key();
        	this.message = ((MessageKey)e).defaultMessage();
        	this.messageParameters = null;
        }
        else
        {
    		this.key = status.key();
    		this.message = status.defaultMessage();
    		this.messageParameters = null;
        }
    }    
    
    /**
     * Return the operation status
     * 
     * @return operation status
     */
    public SyncResultStatus getStatus()
    {
    	return this.status;
    }
    
    /**
     * Return a boolean value indicating whether the operation was a success or not.
     *
     * @return boolean indicating operation success
     */
    public boolean isSuccess()
    {
        if (this.status != null &&
            this.status == SyncResultStatus.SUCCESS)
        {
            return true;
        }
        
        return false;        
    }
    
    /**
     * Return a boolean value indicating whether the operation resulted in an exception.
     *
     * @return boolean indicating operation resulted in exception
     */
    public boolean hasException()
    {
        if (this.e != null)
        {
            return true;
        }
        
        return false;               
    }   
    
    /**
     * Return the exception.
     *
     * @return exception object
     */    
    public Exception getException()
    {
        return this.e;
    }

    @Override
    public String key() 
    {
    	// For example, an exception Message whose key() returned null ends up with status.key(),
    	// such as 'SyncResultStatus.FAILURE'.
    	return (this.key!=null && !this.key.isEmpty()) ?
    			this.key : this.status.key();
    }
    
    @Override
    public Object[] messageParameters() 
    {
    	return this.messageParameters;
    }    
    
    @Override
    public String defaultMessage() 
    {
    	return (this.message!=null && !this.message.isEmpty()) ?
    			this.message : this.status.defaultMessage();
    }    
    
    @Override
    public String normalizedMessage(Object[] parameters)
    {
    	return Messages.get(key(), defaultMessage(), parameters);
    }    
    
    @Override
    public String normalizedMessage() 
    {
    	// Substitutes the parameters captured at construction; the overload above takes
    	// caller-supplied ones.
    	String message = Messages.get(key(), defaultMessage(), messageParameters());

    	// A null lookup is logged and replaced with a generic retry text that still carries the
    	// key.
    	if (message == null)
    	{
    		LOG.error(MessageFormat.format("Found 'null' message for key: {0}", key()));
    		
    		message = MessageFormat.format("An unexpected synchronization error has occurred; please try to " +
    				"synchronize again. If you continue to see this error message, contact technical support " +
    				"[key={0}, message=none].", key());
    	}
    	else
    	if ((message.startsWith("!") && message.endsWith("!")))
    	{
    		// Text that both starts and ends with '!' is treated as an unmapped key and replaced
    		// the same way.
    		LOG.error(MessageFormat.format("Unmapped message key: {0}", key()));
    		
    		message = MessageFormat.format("An unexpected synchronization error has occurred; please try to " +
    				"synchronize again. If you continue to see this error message, contact technical support " +
    				"[unmapped key={0}].", key());
    	}
    	
    	return message;
    }
}
