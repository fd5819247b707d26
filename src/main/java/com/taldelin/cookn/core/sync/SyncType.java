/*
 * Whether a sync is full or incremental.
 */
package com.taldelin.cookn.core.sync;

public enum SyncType {
	FULL,
	INCREMENTAL;
	
	public String value() {
		return name();
	}

	/**
	 * Looks up the name ignoring case; null or an unknown name gives null.
	 */
	public static SyncType forValue(String value) {
		if(value != null) {
			for (SyncType op : values()) {
				if(op.name().equalsIgnoreCase(value)) {
					return op;
				}
			}
			return null;
		}
		return null;
	}
}
