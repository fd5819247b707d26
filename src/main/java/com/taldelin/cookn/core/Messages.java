package com.taldelin.cookn.core;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Provide access to message strings located in this package.
 */
public class Messages {
	
	public static final String DEFAULT_ERROR_MESSAGE = "An unexpected error has occurred. If you see this error message repeatedly, "
		+ "please contact technical support.";
	public static final String MESSAGE_TEXT_NOT_FOUND = "[message text not found]";
	public static final String MESSAGE_UNDEFINED = "[message undefined]";
	
	private static final String BUNDLE_NAME = "com.taldelin.cookn.core.messages";
	/**
	 * Loaded when the class initializes; a missing bundle makes every use of Messages fail with an
	 * initialization error.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	/**
	 * Ensure that this class cannot be instantiated.
	 */
	private Messages() {
		// Hide the visible, default constructor.
	}
	
	/**
	 * Obtain message associated with the specified key.
	 * 
	 * @return localized message with the specified key 
	 * or a stub message if the key does not exist
	 */
	public static String get(String key) {
		
		if  ((key == null) || (key.isEmpty())) {
			return "[null or empty key]";
		}
		
        String message = Messages.getOrNull(key);
        
        if ((message == null) || (message.isEmpty())) {
			// Unresolved keys are shown wrapped, e.g. key "a.b" becomes "[!a.b!]", so missing
			// entries stand out.
			message = new StringBuilder("[!").append(key).append("!]").toString();
        }

		return message;
	}

	/**
	 * Format passed-in message parameters with the specified message.
	 * 
	 * @param key localized message resource key used to normalize the message
	 * @param defaultMsg default message format used if the message key cannot be resolved
	 * @param parameters optional message parameters
	 * @return localized message for the specified resource key formatted with the given message parameters
	 */
	public static String get(String key, String defaultMsg, Object... parameters) {
		
		if  ((key == null) || (key.isEmpty())) {
			return "[null or empty key]";
		}
		
        String message = Messages.getOrNull(key, parameters);
        
        // Order of fallback: formatted bundle text, then the default format, then the wrapped key.
        if ((message == null) || (message.isEmpty())) {
			if ((defaultMsg == null) || (defaultMsg.isEmpty())) {
				message = new StringBuilder("[!").append(key).append("!]").toString();
			} else {
				// Without parameters the default is returned raw, so quotes and braces are not
				// processed by MessageFormat.
				if ((parameters == null) || (parameters.length < 1)) {
					message = defaultMsg;
				} else {
					message = MessageFormat.format(defaultMsg, parameters);
				}
			}
        }

		return message;
	}

	/**
	 * Get the message associated with the passed-in message object.
	 * 
	 * @return The message associated with the passed in message object.
	 */
	public static String get(Message message) {
		return Messages.get(message.key(), message.defaultMessage(), message.messageParameters());
	}
	
	/**
	 * Format the passed in parameters with the specified message.
	 * 
	 * @param key
	 *              The key used to access a localized or internationalized
	 *              message.
	 * @param parameters
	 *              Optional message parameters, can be null.
	 * @return the formatted message somehow based on the the specified key
	 *              and (optional) parameters.
	 */
	public static String get(MessageKey key, Object[] parameters) {
		return Messages.get(key.key(), key.defaultMessage(), parameters);
	}
	
	public static String getOrNull(String key) {
		
		if ((key == null) || (key.isEmpty())) {
			return null;
		}
		
		String message = null;

		try {
			message = RESOURCE_BUNDLE.getString(key);
			// An empty bundle value is treated the same as a missing key.
			message = (((message != null) && (message.isEmpty())) ? null : message);
			
		} catch (MissingResourceException ignore) {
			message = null;
		}
		
		return message;
	}
	
	public static String getOrNull(String key, Object... parameters) {
		
		String message = Messages.getOrNull(key);
		
		// Bundle text is formatted only when parameters exist; otherwise it is returned raw.
		if ((message != null) && (!message.isEmpty()) && (parameters != null) && (parameters.length > 0)) {
			
			try {
				message = MessageFormat.format(message, parameters);
				message = (((message != null) && (message.isEmpty())) ? null : message);
				
			} catch (IllegalArgumentException ignore) {
				message = null;
			}
		}
		
		return message;
	}
}
