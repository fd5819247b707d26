/*
 * Stand-in for the cloud capture library, written from the callers in this plug-in
 * (com.taldelin.cookn.core.capture); it holds only the members they use.
 */
package com.taldelin.cloud.persistence.capture;

import com.taldelin.cloud.model.capture.Recipe;

import java.util.Map;

/**
 * Lookups and result storage used while capturing recipes.
 */
public interface CapturePersistenceService {

	Map<String, Object> loadFoodsDictionary();

	Map<String, Object> loadUnitsDictionary();

	String findFixedCaptureResult(String key);

	void storeCaptureResult(String url, String jsonResult, Recipe recipe);

	void storeFixedCaptureResult(String key, String json);
}
