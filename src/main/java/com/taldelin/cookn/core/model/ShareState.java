/*
 * Mirrors PublishState: PRIVATE, PARTIAL and SHARED map to 0, 1 and 2, and lookups go by int or by
 * name.
 */
package com.taldelin.cookn.core.model;

public enum ShareState {
	PRIVATE(0), PARTIAL(1), SHARED(2);

	private final int value;

	ShareState(int type) {
		value = type;
	}

	public int value() {
		return value;
	}

	/**
	 * Null or any int other than 0, 1 or 2 returns null. The Integer is unboxed before comparing.
	 */
	public static ShareState forValue(Integer value) {
		if (value != null) {
			for (ShareState shareState : values()) {
				if (shareState.value == value) {
					return shareState;
				}
			}
		}
		return null;
	}

	/**
	 * Name matching ignores case. An unknown or null name returns null.
	 */
	public static ShareState forValue(String value) {
		if (value != null) {
			for (ShareState shareState : values()) {
				if (shareState.name().equalsIgnoreCase(value)) {
					return shareState;
				}
			}
		}
		return null;
	}
}
