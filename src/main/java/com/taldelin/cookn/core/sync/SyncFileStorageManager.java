/*
 * The file operations a sync needs: text cache files, properties files, log files that can be
 * appended to, and removal of the cache and log directories.
 */
package com.taldelin.cookn.core.sync;

import java.util.Properties;

public interface SyncFileStorageManager {

	boolean createOrReplaceCacheFile(String fileName, CharSequence content);
	String readCacheFile(String fileName);

	boolean createOrReplacePropertiesFile(Properties properties, String fileName);
	Properties readPropertiesFile(String fileName);

	void writeLogFile(String fileName, CharSequence content, boolean append);

	boolean deleteCacheDir();
	boolean deleteLogDir();
}
