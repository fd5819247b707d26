package com.taldelin.cookn.sync.preprocessor;

import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.sync.model.SyncEvent;

/**
 *
 * An abstract implementation of {@link DownSyncPreprocessor} that deserializes
 * a json string to a {@link SyncEvent} instance before storing it through the sync service.
 * <br/>PROJECT:  Cookn</br>
 * 
 */
public abstract class AbstractDownSyncPreprocessor implements DownSyncPreprocessor
{

    /* (non-Javadoc)
     * @see com.taldelin.cookn.sync.preprocessor.DownSyncPreprocessor#preprocess(java.lang.String)
     */
	@Override
	public boolean preprocess(String json)
	{
		// A deserialize result of null counts as failure, and nothing is stored in that case.
		boolean result = false;
		
		SyncEvent event = deserialize(json);
		if(event != null)
		{
			result = logEvent(event);
		}
		else
		{
			result = false;
		}
		
		return result;
	}

	/**
	 * Deserialize the passed in json string into a {@link SyncEvent} instance
	 * for storing.
	 * 
	 * @param json The JSON String to be deserialized
	 * @return An instance of {@link SyncEvent}, or <CODE>NULL</CODE> if it could not be deserialized.
	 */
	protected abstract SyncEvent deserialize(final String json);	


	/**
	 * Stores the passed event through the sync service.
	 * @param event Null not allowed - returns false, without storing anything.
	 * @return True if the sync service returned a stored event; false otherwise.
	 */
	protected boolean logEvent(final SyncEvent event)
    {
        if(event == null)
        {
            return false;
        }
        
        // The sync service is looked up on each call, so subclasses need no wiring for storage.
        SyncService syncService = ServiceFactory.getInstance().getSyncService();
        
        // Success depends only on storeSyncEvent returning a non-null event.
        SyncEvent _event = syncService.storeSyncEvent(event);
        
        if(_event != null)
        {
        	return true;
        }
        else
        {
        	return false;
        }
    }
}
