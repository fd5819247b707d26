/*
 * The device platforms, parsed from a name ignoring case.
 */
package com.taldelin.cookn.core.sync;

public enum DeviceType {
	DESKTOP_WIN,
	DESKTOP_OSX,
	MOBILE_ANDROID,
	MOBILE_IOS,
	TABLET_ANDROID,
	TABLET_IOS,
	UNKNOWN_TYPE;
	
	/**
	 * An unknown non-empty name gives UNKNOWN_TYPE, but null or empty input gives null.
	 */
	public static DeviceType fromString(String typeName) {
		if(typeName != null && !typeName.isEmpty()) {
			for(DeviceType result : DeviceType.values()) {
				if(typeName.equalsIgnoreCase(result.name())) {
					return result;
				}
			}
			return DeviceType.UNKNOWN_TYPE;
		}
		return null;
	}
}
