package com.taldelin.cookn.sync.preprocessor;

/**
 *
 * Interface for preprocessing individual json strings before model
 * specific processing.  Not all down-sync models will have an
 * implementation of this interface.
 * <br/>PROJECT:  Cookn</br>
 * 
 */
public interface DownSyncPreprocessor
{
	/**
	 * Perform implementation-specific preprocessing of the given json string.
	 * @param json String to preprocess
	 * @return <code>TRUE</code> if successful, <code>FALSE</code> otherwise
	 * @throws PreprocessingException Should be thrown in the event of an error during processing
	 */
	boolean preprocess(final String json) throws PreprocessingException;

}
