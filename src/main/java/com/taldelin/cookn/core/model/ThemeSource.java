/*
 * Names where a theme's files come from. Each constant has a fixed int (0, 1 or 2) that Theme
 * stores and restores through getThemeSourceValue and setThemeSourceValue.
 */
package com.taldelin.cookn.core.model;

public enum ThemeSource {
	INTERNAL(0), INTERNAL_TEMP(1), USER(2);

	private final int value;

	ThemeSource(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}

	/**
	 * Scans every constant for a matching int and returns null when none matches.
	 */
	public static ThemeSource forValue(int themeSourceValue) {
		for (ThemeSource themeSource : values()) {
			if (themeSource.value == themeSourceValue) {
				return themeSource;
			}
		}
		return null;
	}
}
