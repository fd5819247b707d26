/*
 * A three-step publish level, with each constant tied to a fixed int from 0 to 2. Lookups go by
 * that int or by constant name.
 */
package com.taldelin.cookn.core.model;

public enum PublishState {
	PRIVATE(0), PARTIAL(1), SHARED(2);

	private final int value;

	PublishState(int type) {
		value = type;
	}

	public int value() {
		return value;
	}

	/**
	 * The Integer is unboxed for the comparison, so 1 gives PARTIAL. Null or any int outside 0 to
	 * 2 gives null.
	 */
	public static PublishState forValue(Integer value) {
		if (value != null) {
			for (PublishState shareState : values()) {
				if (shareState.value == value) {
					return shareState;
				}
			}
		}
		return null;
	}

	/**
	 * Matches constant names while ignoring case, so "shared" gives SHARED. Unknown or null names
	 * give null.
	 */
	public static PublishState forValue(String value) {
		if (value != null) {
			for (PublishState shareState : values()) {
				if (shareState.name().equalsIgnoreCase(value)) {
					return shareState;
				}
			}
		}
		return null;
	}
}
