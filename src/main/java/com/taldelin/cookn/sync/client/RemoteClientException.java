package com.taldelin.cookn.sync.client;

import com.taldelin.cookn.core.Message;
import com.taldelin.cookn.core.MessageKey;
import com.taldelin.cookn.core.service.CooknServiceException;

/**
 * The generic exception type thrown by remote clients.
 * <p>
 * Messages within are resolved through message keys and are
 * consequently subject to translation.
 *
 */
public class RemoteClientException extends CooknServiceException {

	/** for serialization */
	private static final long serialVersionUID = -4245459753232872519L;


	public RemoteClientException(String message, Object...messageParameters) {
		super( message, messageParameters );
	}


	/**
	 * The cause comes first so that the trailing varargs stay free for message parameters.
	 */
	public RemoteClientException(Throwable cause, String message, Object...messageParameters) {
		super( cause, message, messageParameters );
	}


	/**
	 * @param message
	 */
	public RemoteClientException(Message message) {
		super( message );
	}


	/**
	 * @param cause
	 * @param message
	 */
	public RemoteClientException(Throwable cause, Message message) {
		super( cause, message );
	}


	/**
	 * @param messageKey
	 */
	public RemoteClientException(MessageKey messageKey) {
		super( messageKey );
	}


	/**
	 * @param messageKey
	 * @param messageParameters
	 */
	public RemoteClientException(MessageKey messageKey, Object... messageParameters) {
		super( messageKey, messageParameters );
	}


	/**
	 * @param cause
	 * @param messageKey supplies both the key and the default message
	 * @param messageParameters
	 */
	public RemoteClientException(Throwable cause, MessageKey messageKey, Object... messageParameters) {
		// The MessageKey is split into its key and default message here, unlike the
		// MessageKey-only constructors, which pass the key object itself.
		super( cause, messageKey.key(), messageKey.defaultMessage(), messageParameters );
	}

}
