package com.taldelin.cookn.sync.json;

import com.google.gson.FieldAttributes;

/**
 * The default GSON model exclusion strategy.  May be extended to customize.
 */
public class DefaultExclusionStrategy extends BasicExclusionStrategy {

	/**
	 * Extends the base skip rules by also skipping the themeId and parentId fields of every class.
	 */
	public DefaultExclusionStrategy() {
	}

	@Override
	public boolean shouldSkipClass(Class<?> cls) {
		return false;
	}

	@Override
	public boolean shouldSkipField(FieldAttributes f) {
		
		// force base level check
		if (super.shouldSkipField(f)) {
			return true;
		}
		
		Class<?> classDeclaringField = f.getDeclaringClass();
		String fieldName = f.getName();
		
		// Matches the field name regardless of the declaring class.
		return ("themeId".equals(fieldName) || "parentId".equals(fieldName))
			? true 
			: false;		
	}
}
