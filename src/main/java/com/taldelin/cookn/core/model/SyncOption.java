package com.taldelin.cookn.core.model;

/**
 * Used to indicate when and when not to synchronize persisted entities.
 */
public enum SyncOption {
	/**
	 * SYNC means synchronize the entity, NO_SYNC means skip it.
	 */
	SYNC, NO_SYNC;
}
