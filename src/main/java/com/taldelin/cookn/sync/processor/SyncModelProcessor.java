/*
 * Handles one sync payload given as JSON and returns whether it succeeded.
 */
package com.taldelin.cookn.sync.processor;

public interface SyncModelProcessor<M> {
	boolean processJson(String json);
}
