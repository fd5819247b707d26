package com.taldelin.cookn.sync.preprocessor;

import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.processor.Provider;

import java.util.Map;

/**
 *
 * For a given {@link SyncModelType} will return the implementation
 * of {@link DownSyncPreprocessor} as defined in the passed in
 * <CODE>Map&lt;SyncModelType, DownSyncPreprocessor&gt;</CODE>.
 * 
 * <br/>PROJECT:  Cookn</br>
 * 
 */
public class DownSyncPreprocessorProvider implements Provider<DownSyncPreprocessor, SyncModelType>
{
    /**
     * Must be set through setPreprocessorMap before provideFor is called, or provideFor throws a
     * NullPointerException.
     */
    private  Map<SyncModelType, DownSyncPreprocessor> preprocessorMap;

    /**
     * @param preprocessorMap the preprocessorMap to set
     */
    public void setPreprocessorMap(Map<SyncModelType, DownSyncPreprocessor> preprocessorMap)
    {
        this.preprocessorMap = preprocessorMap;
    }

    /* (non-Javadoc)
     * @see com.taldelin.cookn.sync.processor.Provider#provideFor(java.lang.Object)
     */
    @Override
    public DownSyncPreprocessor provideFor(SyncModelType subject)
    {
        // Returns null when the map holds no entry for the key, because not every model type has a
        // preprocessor.
        return preprocessorMap.get(subject);
    }

}
