package com.taldelin.cookn.core.service;

import com.taldelin.cookn.core.MessageKey;

/**
 * {@link MessageKey}s - known resource bundle message
 * keys for user information baout failed up dates to the
 * account's email address.
 * <p>
 * NOTE: The "KEY" being referres to in the resource
 * bundles will be the a combination of the 
 * class simple (short, NOT fully qualified) name
 * and the name() of each enum. 
 * <p>
 * E.g. "UpdateEmailErrorKey" for the class followed by "BAD_REQUEST"
 * for the name() of the entry produces the key field which 
 * must be used for the key in the property message key: 
 * "UpdateEmailErrorKey.BAD_REQUEST=The account ID..."
 * <p>
 * All *Keys MUST take care to make sure the returned KEY 
 * is unique for the combination of the class and the enum
 * value.
 *
 */
public enum UpdateEmailErrorKey implements MessageKey {
	/**
	 * The resource bundle key for each constant is "UpdateEmailErrorKey." plus its name(), so
	 * renaming a constant breaks its bundle entry. The default message is used when no bundle
	 * entry exists.
	 */
	BAD_REQUEST("The account ID or the new email address were not provided and the request could not be processed."),
	ACCOUNT_NOT_FOUND("The account for the given account ID was not found."),
	EMAIL_IN_USE("The new email address provided is already in use on another account, and this account's email address cannot be changed to the new email address."),
	EXCEPTION("An exception was thrown while trying to change this account's email address. The address was not changed."),
	ERROR("There was an error while trying to change the account's email address and the update was unsuccessful."),
	EMAIL_DELETED("This e-mail address already exists (in a deleted state). The only way to re-use this e-mail address is to create a new Cloud account with this email address.");

	/** Default message  */
	private String defaultMessage;

	/**
	 * @param defaultMessage -- default message for the key.
	 */
	private UpdateEmailErrorKey(String defaultMessage) {
		// Set once by the constructor; the field is never reassigned.
		this.defaultMessage = defaultMessage;
	}

	/**
	 * Returns the same value as defaultMessage(); both accessors exist.
	 */
	public String getDefaultMessage() {
		return this.defaultMessage;
	}

	/**
	 * {@inheritDoc} <p> If you have need for a different mechanism
	 * for generating message keys in resource bundles you can override
	 * this to return that key instead of this implementation.
	 */
	@Override
	public String key() {
		// NOTE: I combine simple name with enum's name rather than 
		// the overall fully qualified enum value field name to keep the 
		// keys short and because we'd have to chop out the value field 
		// after the second last dot (where the field's value equals the
		// last part of the name after a dot).
		String key = getClass().getSimpleName() + "." + name();

		// For example, EMAIL_IN_USE gives "UpdateEmailErrorKey.EMAIL_IN_USE". getSimpleName()
		// drops the package, so the key stays short and stays stable if the package moves.
		return key;
	}

	/**
	 * Satisfies MessageKey; returns the text given to the constructor.
	 */
	@Override
	public String defaultMessage() {
		return defaultMessage;
	}
	
	/**
	 * {@inheritDoc}<p> Overridden to return the key rather than the 
	 * {@link #defaultMessage}.
	 */
	@Override
	public String toString() {
		// Code that prints or concatenates a constant gets the bundle key, not the message text;
		// use defaultMessage() to get the text.
		return key();
	}

}
