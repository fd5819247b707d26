package com.taldelin.cookn.sync.client;

import com.taldelin.cookn.core.MessageKey;
import com.taldelin.cookn.core.Messages;

/**
 * Response codes from the account service. Each constant carries an error flag, a retry flag and
 * an optional fallback message used when no localized text exists for its key.
 */
public enum AccountServiceResponseKey implements MessageKey, Retryability {
	
	/****************************************************
	 * These indicate success or normal conditions.
	 */
	ACCOUNT_CREATED_SUCCESSFULLY(false),
	ACCOUNT_UPDATED_SUCCESSFULLY(false),
	ACCOUNT_DATA_COMPLETE(false),			// Data indicates account is full/complete
	ACCOUNT_DATA_INCOMPLETE(false),			// Data indicates account is not full/complete (i.e. could use more data)
	DEVICE_REGISTERED_SUCCESSFULLY(false), 	// Device data was passed in and registered/ok
	LOGIN_SUCCESSFUL(false),				// The account/password are good
	ACTIVATION_NOTICE_RESENT(false),
	SESSION_CREATED(false),					// A new session is recorded
	SESSION_CLOSED(false),					// Session is closed
	SESSION_UPDATED(false),					// Session was updated (i.e. simply called "touch")
	ACCOUNT_VALUE_PROVIDED(false),			// Generic message that a value was provided/found
	RESET_LAST_SYNC_TIMESTAMP_SUCCESSFULLY(false), 	// Configuration's last sync timestamp was reset
	CHANGE_PASSWORD_EMAIL_SENT(false), 		// indicates the password change email was sent to the cloud account email account
	/**
	 * Everything from here down is built with isError true; only DEADLINE_EXCEEDED, the two
	 * RETRYABLE_ constants and UNEXPECTED_DEVICE_REGISTRATION_FAILURE are retryable.
	 */
	OK(false),
	/***************************************************
	 * These response keys indicate failure (errors) 
	 */
//	auth token mismatch; please ensure you provide the correct password.
	AUTHENTICATION_TOKEN_MISMATCH("The password you provided does not match the account password. You must provide the correct password to acces your Cook'n Cloud account.", true, false),
//	Account has not been activated
	AUTHENTICATION_ACCOUNT_INACTIVE("Your Cook'n Cloud account has not been activated. Please check your email for a welcome message with instructions to activate your account.", true, false),
//	No authentication token associated with account; a (failed) login attempt.
	UNABLE_TO_AUTHENTICATE(true, false),
//	Unknown exception when trying to create session
	UNKNOWN_SESSION_CREATION_ERROR(true, false),
//	cannot create session ==> already in progress for other device
	SESSION_FOR_OTHER_DEVICE_IN_PROGRESS(true, false),
//	Account cannot be found for given ID
	ACCOUNT_NOT_FOUND_FOR_ID(true, false),
	ACCOUNT_NOT_FOUND_FOR_EMAIL(true, false),
	CHANGE_PASSWORD_EMAIL_SEND_ERROR(true, false), 		// indicates there was some type of error sending the change password email
	ERROR_RESENDING_ACTIVATION_NOTICE(true, false),		// indicates some error occurred while resending the activation notice
//	deadline exceeded - retryable
	DEADLINE_EXCEEDED(true, true),
	RETRYABLE_DATASTORE_ERROR(true, true),
	RETRYABLE_SERVER_ERROR(true, true),
	SESSION_ALREADY_IN_PROGRESS(true, false),
	DEVICE_REGISTRATION_FAILED_ACCOUNT_NOT_INITIALIZED(true, false),
	ACCOUNT_ALREADY_EXISTS(true, false),
	NO_INTERNET_CONNECTION(true, false),
	UNKNOWN(true, false),
	UNEXPECTED_DEVICE_REGISTRATION_FAILURE(true, true),
	BAD_REQUEST(true, false),
	ACCOUNT_NOT_FOUND(true, false),
	EMAIL_IN_USE("This e-mail address already is use.", true, false),
	EMAIL_DELETED("This e-mail address already exists (in a deleted state). The only way to re-use this e-mail address is to create a new Cloud account with this email address.", true, false),
	INVALID_EMAIL(true, false),
	EMAIL_ADDRESS_INVALD("The email address provided is invalid; account not created.", true, false),
	;
	
	/**
	 * Matches either the bare constant name or the qualified key, ignoring case, so "ok" and
	 * "AccountServiceResponseKey.OK" both give OK. Null or unmatched input falls back to UNKNOWN
	 * rather than throwing.
	 */
	public static AccountServiceResponseKey fromString(String code) {
		for (AccountServiceResponseKey _code : AccountServiceResponseKey.values()) {
			if (_code.name().equalsIgnoreCase(code) || _code.key().equalsIgnoreCase(code)) {
				return _code;
			}
		}
		return UNKNOWN;
	}
	
	private final String message;
	private final boolean isError;
	private final boolean isRetryable;
	
	/**
	 * No constant uses this constructor; it yields a non-error, non-retryable key with no fallback
	 * message.
	 */
	AccountServiceResponseKey() {
		message = null;
		isError = false;
		isRetryable = false;
	}
	
	/**
	 * Keys built this way are never retryable.
	 */
	AccountServiceResponseKey(boolean isError) {
		message = null;
		this.isError = isError;
		this.isRetryable = false;
	}
	
	AccountServiceResponseKey(boolean isError, boolean isRetryable) {
		message = null;
		this.isError = isError;
		this.isRetryable = isRetryable;
	}
	
	AccountServiceResponseKey(String message, boolean isError, boolean isRetryable) {
		this.message = message;
		this.isError = isError;
		this.isRetryable = isRetryable;
	}
		
	@Override
	public boolean isRetryable() {
		return isRetryable;
	}

	@Override
	public boolean isError() {
		return isError;
	}

	@Override
	public String key() {
		// Key format is SimpleName.CONSTANT, e.g. "AccountServiceResponseKey.LOGIN_SUCCESSFUL".
		// Renaming the enum or a constant changes the lookup key and what fromString accepts.
		return new StringBuilder(getClass().getSimpleName()).append(".").append(this.name()).toString();
	}

	@Override
	public String defaultMessage() {
		// The constructor message is only the fallback; it is null for most constants.
		return Messages.get(key(), message);
	}

	@Override
	public String toString() {
		// toString returns the qualified key, not name(), so string comparisons against name()
		// will not match.
		return key();
	}
}
