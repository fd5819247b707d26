package com.taldelin.cookn.core;

import java.text.MessageFormat;

/**
 * Runtime exception of the core services carrying an internationalized
 * message key, default message format and message parameters.
 */
public class CooknCoreException extends RuntimeException implements Message {
	
	private static final long serialVersionUID = 2386674706936933378L;
	private static final String MSG_WITH_CAUSE_SIMPLE = "{0} [caused by {1}]";
	private static final String MSG_WITH_CAUSE_FULL = "{0} [caused by {1}: {2}]";
	
	private String key;
	private String message;
	private Object[] messageParameters;

	/**
	 * Constructor
	 * @param message message
	 */
	public CooknCoreException(String message) {
		// Stored as both the format and the text; no parameters are applied, so braces in the
		// message stay as written.
		super(message);
		setProperties(null, message, null);
	}

	/**
	 * Format the given (optional) message parameters and create a new exception.
	 * 
	 * @param message
	 *            The message format, can be null.
	 * @param messageParameters
	 *            Optional message parameters, can be null.
	 */
	public CooknCoreException(String message, Object... messageParameters) {
		// MessageFormat.format rejects a null pattern, so a null message is formatted as an empty
		// string while the raw null is still stored by setProperties.
		super(MessageFormat.format(message == null ? "" : message, messageParameters));
		setProperties(null, message, messageParameters);
	}

	/**
	 * Format the given (optional) message parameters and create a new exception.
	 * 
	 * @param cause
	 *            A root cause.
	 * @param message
	 *            The message format, can be null.
	 * @param messageParameters
	 *            Optional message parameters, can be null.
	 */
	public CooknCoreException(Throwable cause, String message, Object... messageParameters) {
		super(MessageFormat.format(message == null ? "" : message, messageParameters), cause);
		setProperties(null, message, messageParameters);
	}

	/**
	 * Create a new exception based on the given message object. 
	 * 
	 * The message object properties are then used to set the 
	 * exception message key, format, and parameters.
	 * 
	 * @param message
	 *            The message object providing an (unformatted) message format
	 *            and specific parameters.
	 */
	public CooknCoreException(Message message) {
		// The super message is resolved once, at construction, from the bundle or the default
		// format; later bundle changes do not alter getMessage.
		super(Messages.get(message));
		setProperties(message.key(), message.defaultMessage(), message.messageParameters());
	}

	/**
	 * Create a new exception based on the given message object and cause (if any).
	 * 
	 * The message object properties are then used to set the exception message key, format, and parameters.
	 * 
	 * @param cause
	 *            A root cause.
	 * @param message
	 *            The message object providing an (unformatted) message format
	 *            and specific parameters.
	 */
	public CooknCoreException(Throwable cause, Message message) {
		super(Messages.get(message), cause);
		setProperties(message.key(), message.defaultMessage(), message.messageParameters());
	}

	/**
	 * Create a new exception based on the given message key.
	 * 
	 * The message key is applied to the passed-in (optional) parameters.
	 * 
	 * @param key
	 *            The key used to access a localized or international message.
	 */
	public CooknCoreException(MessageKey key) {
		// Passing null parameters makes Messages return the bundle text or the default format
		// unformatted.
		super(Messages.get(key, null));
		setProperties(key.key(), key.defaultMessage(), null);
	}
	
	/**
	 * Create a new exception based on the given message key.
	 * 
	 * The message key is applied to the passed-in (optional) parameters.
	 * 
	 * @param key
	 *            The key used to access a localized or international message.
	 * @param messageParameters
	 *            Optional message parameters, can be null.
	 */
	public CooknCoreException(MessageKey key, Object... messageParameters) {
		super(Messages.get(key, messageParameters));
		setProperties(key.key(), key.defaultMessage(), messageParameters);
	}

	/**
	 * Create a new exception based on the given message key and cause (if any).
	 * 
	 * The message key is applied to the passed in (optional) parameters.
	 * 
	 * @param cause
	 *            A root cause.
	 * @param key
	 *            The key used to access a localized or international message.
	 * @param messageParameters
	 *            Optional message parameters, can be null.
	 */
	public CooknCoreException(Throwable cause, MessageKey key, Object... messageParameters) {
		super(Messages.get(key, messageParameters), cause);
		setProperties(key.key(), key.defaultMessage(), messageParameters);
	}
	
	/**
	 * Obtain detailed (more verbose) exception message.
	 * 
	 * @return detailed (more verbose) exception message.
	 */
	public String getDetailedMessage() {
		// Only the first level of the cause is described; deeper causes are not walked.
		if (getCause() != null) {
			Throwable cause = getCause();
			String causeType = cause.getClass().getSimpleName();
			String causeMessage = cause.getMessage();

			// An empty cause message gets the shorter form, e.g. "Failed [caused by IOException]"
			// instead of a trailing ": ".
			if ((causeMessage != null) && (!causeMessage.isEmpty())) {
				return MessageFormat.format(MSG_WITH_CAUSE_FULL, getMessage(), causeType, causeMessage);
			} else {
				return MessageFormat.format(MSG_WITH_CAUSE_SIMPLE, getMessage(), causeType);
			}

		} else {
			return super.getMessage();
		}
	}
	
	/**
	 * Returns (unformatted) message format key.
	 * 
	 * @return (unformatted) message format key
	 */
	@Override
	public String key() {
		return key;
	}

	/**
	 * Return the default message (format) associated with this message.
	 * 
	 * @return The default message (format) associated with this message.
	 */
	@Override
	public String defaultMessage() {
		return message;
	}

	/**
	 * Return the parameters that must be applied to the default message (format) to generate a normalized message.
	 * 
	 * @return The parameters that must be applied to the default message (format) to generate a normalized message.
	 */
	@Override
	public Object[] messageParameters() {
		return messageParameters;
	}

	/**
	 * Return the normalised message associated with this object.
	 * 
	 * @return The normalised message.
	 */
	@Override
	public String normalizedMessage() {
		// Re-resolves through the bundle on each call, so the result can differ from getMessage if
		// the key now resolves.
		if (key() == null) {
			return getMessage();
		}
		return Messages.get(key(), defaultMessage(), messageParameters());
	}

	/**
	 * Return the normalised message associated with this object with updated parameters.
	 *
	 * @param messageParameters The parameters that must be applied to the default message (format) to generate a
	 * normalized message.
	 * @return The normalised message.
	 */
	@Override
	public String normalizedMessage(Object[] messageParameters) {
		// Uses only the key with the new parameters; when the key does not resolve the original
		// constructed message is returned, ignoring these parameters and the default format.
		String message = Messages.getOrNull(key(), messageParameters);
		return message == null ? getMessage() : message;
	}

	// Set the internal message properties.
	private void setProperties(String key, String message, Object[] messageParameters) {
		this.key = key;
		this.message = message;
		this.messageParameters = messageParameters;
	}
}
