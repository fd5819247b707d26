package com.taldelin.cookn.sync.client;

/**
 * Synchronization responses can be failures and/or require automatic client retries.
 *
 */
public interface Retryability {

	public final static boolean IS_RETRYABLE = true;
	public final static boolean NOT_RETRYABLE = false;

	public final static boolean IS_ERROR = true;
	public final static boolean NOT_ERROR = false;


	/**
	 * Retryable keys should also report isError as true; see the key enumeration.
	 */
	boolean isRetryable();

	boolean isError();

}
