/*
 * The directions a sync can run in.
 */
package com.taldelin.cookn.core.sync;

public enum SyncDirection {
	UP,
	DOWN,
	BOTH;
	
	public String value() {
		return name();
	}

	/**
	 * Looks up the name ignoring case; null or an unknown name gives null.
	 */
	public static SyncDirection forValue(String value) {
		if(value != null) {
			for (SyncDirection op : values()) {
				if(op.name().equalsIgnoreCase(value)) {
					return op;
				}
			}
			return null;
		}
		return null;
	}
}
