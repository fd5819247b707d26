package com.taldelin.cookn.sync.client;

import com.taldelin.cookn.core.MessageKey;
import com.taldelin.cookn.core.Messages;

/**
 * <p>
 * Every response sent from <b>synchronization service</b> belongs to key.
 * </p>
 *
 */
public enum SyncServiceResponseKey implements MessageKey, Retryability {

	// ....................................................................................................
	// general

	SUCCESS( NOT_ERROR ),
	OK( NOT_ERROR ),

	ERROR( IS_ERROR ),
	ACCOUNT_AUTH_FAILURE( IS_ERROR ),
	INVALID_DEVICE_ID( IS_ERROR ),
	SYNC_UPLOAD_ERROR( IS_ERROR ),
	SYNC_UPLOAD_ERROR_WITH_CAUSE( IS_ERROR ),

	JSON_PARSE_FAILURE( IS_ERROR ),

	ACCOUNT_NOT_INITIALIZED( IS_ERROR ),
	UNABLE_TO_TOUCH_INACTIVE_SESSION( IS_ERROR ),

	/**
	 * Only these three keys are retryable; every other error fails immediately.
	 */
	DEADLINE_EXCEEDED( IS_ERROR, IS_RETRYABLE ),

	RETRYABLE_DATASTORE_ERROR( IS_ERROR, IS_RETRYABLE ),

	RETRYABLE_SERVER_ERROR( IS_ERROR, IS_RETRYABLE ),

	UNKNOWN( IS_ERROR );



// ===========================================================================



	private final String message;
	
	/**
	 * Whether the response represents a failure.
	 */
	private final boolean isError;
	
	/**
	 * If processing and transmission operations are to be retried prior to 
	 * error reporting.
	 */
	private final boolean isRetryable;

	
	/**
	 * Resolves a response code to its key, matching either the
	 * {@link Enum#name()} or the {@link #key()} ignoring case.
	 * @param code intended to represent an enum name or key
	 * @return enum value for code, {@link #UNKNOWN} if none matches
	 */
	public static SyncServiceResponseKey fromString( final String code ) {
		for ( SyncServiceResponseKey _key : SyncServiceResponseKey.values() ) {
			// Both the constant name (e.g. "OK") and the qualified key (e.g.
			// "SyncServiceResponseKey.OK") are accepted.
			if ( _key.name().equalsIgnoreCase( code ) ) {
				return _key;
			}
			if ( _key.key().equalsIgnoreCase( code ) ) {
				return _key;
			}
		}
		// Null or unmatched codes map to UNKNOWN, which counts as an error and is not retryable.
		return UNKNOWN;
	}


	// ===============================

	SyncServiceResponseKey() {
		this.isRetryable = NOT_RETRYABLE;
		this.isError = NOT_ERROR;
		this.message = null;
	}

	SyncServiceResponseKey( final boolean isError ) {
		this.isError = isError;
		this.isRetryable = NOT_RETRYABLE;
		this.message = null;
	}

	SyncServiceResponseKey( final boolean isError, final boolean isRetryable ) {
		this.isError = isError;
		this.isRetryable = isRetryable;
		this.message = null;
	}

	@Override
	public boolean isRetryable() {
		return this.isRetryable;
	}

	@Override
	public boolean isError() {
		return this.isError;
	}
	
	@Override
	public String key() {
		// For example, OK yields "SyncServiceResponseKey.OK"; this key is used for message lookup
		// and for fromString.
		return getClass().getSimpleName() + "." + name();
	}

	@Override
	public String defaultMessage() {
		// Because message is always null here, the text comes from the message lookup only.
		return Messages.get( key(), this.message );
	}
	
	@Override
	public String toString() {
		// Returning the qualified key instead of the name means toString output is accepted back
		// by fromString.
		return key();
	}

}
