/*
 * Stand-in for the cloud capture library, written from the callers in this plug-in
 * (com.taldelin.cookn.core.capture); it holds only the members they use.
 */
package com.taldelin.cloud.model.capture;

/**
 * The format a captured recipe was recognised in.
 */
public enum RecipeFormat {
	UNKNOWN
}
