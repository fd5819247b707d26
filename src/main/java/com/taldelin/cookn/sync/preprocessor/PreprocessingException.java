/*
 * Signals a failure while preprocessing a down-sync JSON string; it holds no state of its own, and
 * each of its six constructors passes its arguments unchanged to CooknCoreException, so the
 * message can come from a pattern with parameters, a Message or a MessageKey, each with or without
 * a cause.
 */
package com.taldelin.cookn.sync.preprocessor;

import com.taldelin.cookn.core.CooknCoreException;
import com.taldelin.cookn.core.Message;
import com.taldelin.cookn.core.MessageKey;

/**
 * <CODE>Exception</CODE> encountered during preprocessing of
 * a json string during down-sync.
 *
 * 
 * <br/>PROJECT:  Cookn</br>
 * 
 */
public class PreprocessingException extends CooknCoreException
{

	private static final long serialVersionUID = -926996379546639739L;

	public PreprocessingException(String messagePattern, Object... messageParameters)
	{
		super(messagePattern, messageParameters);
	}

	public PreprocessingException(Throwable cause, String messagePattern, Object... messageParameters)
	{
		super(cause, messagePattern, messageParameters);
	}

	public PreprocessingException(Message message)
	{
		super(message);
	}

	public PreprocessingException(Throwable cause, Message message)
	{
		super(cause, message);
	}

	public PreprocessingException(MessageKey messageKey, Object... messageParameters)
	{
		super(messageKey, messageParameters);
	}

	public PreprocessingException(Throwable cause, MessageKey messageKey, Object... messageParameters)
	{
		super(cause, messageKey, messageParameters);
	}
}
