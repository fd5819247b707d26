/*
 * The kinds of model data that sync handles, each with a fixed integer code. Codes run from 1 to
 * 18 but do not follow declaration order, so ordinal() is not the code; store value() instead.
 */
package com.taldelin.cookn.core.sync;

public enum SyncModelType {
	BRAND(4),
	CATEGORY(1),
	CHAPTER(8),
	COOKBOOK(7),
    DELETION(12),
	FOOD(5),
	GROUP(2),
	LABEL(10),
	MEDIA(13),
	MENU(11),
	RECIPE(6),
	SHOPPING(14),
	THEME(9),
	UNIT(3),
	CATEGORY_MEBER(15),
	THEME_LIST(16),
	CAPTURED_RECIPE(17),
	PINTEREST_BOARD_LIST(18);
	
	private final int value;

	private SyncModelType(final int value) {
		this.value = value;
	}
	
	public int value() {
		return value;
	}

	/**
	 * For example, 6 gives RECIPE and 12 gives DELETION; a code not listed, such as 0, gives null.
	 */
	public static SyncModelType forValue(int modelTypeValue) {
		for(SyncModelType modelType: values()) {
			if(modelType.value == modelTypeValue) {
				return modelType;
			}
		}
		return null;
	}
}
