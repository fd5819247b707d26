/*
 * Sync actions with fixed integer codes that convert both ways.
 */
package com.taldelin.cookn.core.sync;

public enum SyncAction {
	CREATE_UPDATE(1),
	DELETE(3);
	
	private final int value;

	private SyncAction(final int value) {
		this.value = value;
	}
	
	public int value() {
		return value;
	}

	/**
	 * Only 1 and 3 map to a constant; any other code, such as 2, gives null.
	 */
	public static SyncAction forValue(int syncActionValue) {
		for(SyncAction modelType: values()) {
			if(modelType.value == syncActionValue) {
				return modelType;
			}
		}
		return null;
	}
}
