package com.taldelin.cookn.sync.preprocessor;

import com.taldelin.cookn.sync.json.JsonSerialization;
import com.taldelin.cookn.sync.model.SyncEvent;

/**
 *
 * Receives the json string for the passed in <CODE>Media</CODE>
 * object from the sync server and attempts to deserialize it
 * into an instance of <CODE>SyncEvent</CODE>.<br/>
 * <br/>PROJECT:  Cookn</br>
 * 
 */
public class MediaDownSyncPreprocessor extends AbstractDownSyncPreprocessor
{

	private JsonSerialization<?> serialization;

	/**
	 * Must be set before deserialize receives non-empty input.
	 */
	public void setSerialization(final JsonSerialization<?> serialization)
	{
		this.serialization = serialization;
	}
	
	@Override
	protected SyncEvent deserialize(final String json)
	{
		// Null and empty input return null without touching serialization, so preprocess returns
		// false and nothing is stored.
		if(json==null || json.isEmpty())
		{
			return null;
		}
		
		return serialization.eventize(json);
	}

}
