/*
 * Maps each sync model type to the fixed plural label used for it, such as "Categories" for
 * CATEGORY; there is no shared state and the single static method can be called from anywhere.
 */
package com.taldelin.cookn.core.util;

import com.taldelin.cookn.core.sync.SyncModelType;

public class SyncSupport {

	
	public static String getSyncModelPluralName(final SyncModelType syncModelType) {
		switch (syncModelType) {
		case BRAND:
			return "Brands";
		case LABEL:
			return "Labels";
		case MEDIA:
			return "Media";
		case UNIT:
			return "Units";
		case CATEGORY:
			return "Categories";
		case THEME:
			return "Themes";
		case GROUP:
			return "Groups";
		case FOOD:
			return "Foods";
		case MENU:
			return "Menus";
		case CAPTURED_RECIPE:
			return "Captured Recipes";
		case COOKBOOK:
			return "Cookbooks";
		case CHAPTER:
			return "Chapters";
		case RECIPE:
			return "Recipes";
		case SHOPPING:
			return "Lists";
		case DELETION:
			return "Deletions";
		case CATEGORY_MEBER:
			return "Category Members";
		case THEME_LIST:
			return "Theme List";
		case PINTEREST_BOARD_LIST:
			return "Pinterest Boards";
		default:
			break;
		}
		// Reached only through the default branch, so a constant with no case above fails here
		// with its name in the message.
		throw new RuntimeException(String.format("Unknown model type [%s]", syncModelType.name()));
	}

}
