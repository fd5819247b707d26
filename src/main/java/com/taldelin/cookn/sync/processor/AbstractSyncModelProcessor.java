package com.taldelin.cookn.sync.processor;

import com.taldelin.cookn.core.support.FileSupport;
import com.taldelin.cookn.core.sync.SyncModelType;

import java.io.IOException;
import java.text.MessageFormat;

import org.apache.commons.io.FileUtils;

public abstract class AbstractSyncModelProcessor<M> implements SyncModelProcessor<M> 
{
    protected abstract boolean processModel(final M model);

    
    /**
     * Appends the passed in json string to a sync error file named after its {@link SyncModelType}.
     * @param json A string, even empty - not <code>NULL</code>
     * @param modelType The type of the model.
     */
    protected void logError(final String json, final SyncModelType modelType)
    {
    	try
        {
        	
			// For example, BRAND gives "dnsync_error_brand.json".
			String filename = MessageFormat.format("dnsync_error_{0}.json", modelType.name().toLowerCase());
			// The final true appends, so failed payloads pile up in one file per type. An
			// IOException is ignored, so error logging never hides the original failure.
			FileUtils.write(FileSupport.getSyncFile(filename), json, "UTF-8", true);
        }
        catch (IOException ignore) { }
    }
    
}
