/*
 * The stages a device's sync can be in, stored and read back as the constant's name.
 */
package com.taldelin.cookn.core.sync;

public enum DeviceSyncState {
	NONE,
	SYNCHRONIZED,
	ACCOUNT_INITIALIZED,
	INITIAL_DOWNSYNC_IN_PROGRESS,
	INITIAL_UPSYNC_IN_PROGRESS,
	INCREMENTAL_SYNC_IN_PROGRESS;
	
	public String value() {
		return name();
	}

	/**
	 * Matches names ignoring case, so "synchronized" gives SYNCHRONIZED; null or an unknown name
	 * gives null.
	 */
	public static DeviceSyncState forValue(String value) {
		if(value != null) {
			for (DeviceSyncState op : values()) {
				if(op.name().equalsIgnoreCase(value)) {
					return op;
				}
			}
			return null;
		}
		return null;
	}
}
