package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.sync.model.SyncEvent;

/**
 * Turns model JSON received from the sync service into a SyncEvent, or returns
 * null when no event is produced.
 */
public interface Eventizer {
	
	/**
	 * Returns null when the JSON yields no event; callers must handle that result.
	 */
	public SyncEvent eventize(String modelJson);

}
