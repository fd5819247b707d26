/*
 * Sync event states with integer codes. The tens digit separates upsync (1x) from downsync (2x),
 * and the units digit gives queued, processing, completed or error.
 */
package com.taldelin.cookn.core.sync;

public enum SyncEventState {
	UPSYNC_QUEUED(10),
	UPSYNC_PROCESSING(11),
	UPSYNC_COMPLETED(12),
	UPSYNC_ERROR(13),
	DOWNSYNC_QUEUED(20),
	DOWNSYNC_PROCESSING(21),
	DOWNSYNC_COMPLETED(22),
	DOWNSYNC_ERROR(23);
	
	private final int value;

	private SyncEventState(final int value) {
		this.value = value;
	}
	
	public int value() {
		return value;
	}

	/**
	 * Searches the codes one by one; a code not listed, such as 14, gives null.
	 */
	public static SyncEventState forValue(int syncEventStateValue) {
		for(SyncEventState modelType: values()) {
			if(modelType.value == syncEventStateValue) {
				return modelType;
			}
		}
		return null;
	}
}
