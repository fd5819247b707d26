/*
 * The sync kinds, looked up by name ignoring case; null or unknown input gives null.
 */
package com.taldelin.cookn.core.sync;

public enum SyncKind {
	STANDARD,
	OPTIMIZED;

	public static SyncKind forValue(String value) {
		if(value != null) {
			for (SyncKind op : values()) {
				if(op.name().equalsIgnoreCase(value)) {
					return op;
				}
			}
			return null;
		}
		return null;
	}
}
