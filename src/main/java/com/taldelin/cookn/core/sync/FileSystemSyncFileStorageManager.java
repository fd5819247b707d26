/*
 * Keeps sync files on the local disk. Cache files and properties files are resolved under the sync
 * cache location through FileSupport, and log files under the sync location. Each directory can be
 * deleted as a whole. Reads and writes go to FileSupport helpers, and the cache-file write is the
 * only write that can report failure through its result.
 */
package com.taldelin.cookn.core.sync;

import com.taldelin.cookn.core.support.FileSupport;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

public class FileSystemSyncFileStorageManager implements SyncFileStorageManager {

	private static final boolean DEBUG_ENABLED = false;

	@Override
	public boolean createOrReplaceCacheFile(String fileName, CharSequence content) {

		File dataFile = FileSupport.getSyncCacheFile(fileName);

		// Null content writes nothing, leaves any existing file as it is, and still returns true.
		if(content != null) {
			dataFile = FileSupport.createOrReplaceFile(dataFile, content.toString());

			// A null result from createOrReplaceFile counts as a failed write.
			if(dataFile != null) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public String readCacheFile(final String fileName) {

		File dataFile = FileSupport.getSyncCacheFile(fileName);
		return FileSupport.readTextFileContent(dataFile);
	}

	@Override
	public boolean createOrReplacePropertiesFile(Properties properties, final String fileName) {

		final File workFile = FileSupport.getSyncCacheFile(fileName);

		// Returns true whenever writeProperties returns without throwing.
		FileSupport.writeProperties(properties, workFile);
		return true;
	}

	@Override
	public Properties readPropertiesFile(final String workFileName) {

		final File workFile = FileSupport.getSyncCacheFile(workFileName);

		final Properties properties = FileSupport.readProperties(workFile);
		return properties;
	}

	@Override
	public void writeLogFile(String fileName, CharSequence content, boolean append) {
		final File logFile = FileSupport.getSyncFile(fileName);

		try {
			// Append true adds to the end of the file and false replaces it. An IOException is
			// swallowed, so the caller gets no signal.
			FileUtils.write(logFile, content, "UTF-8", append);
		}catch (IOException ex) {
			// do nothing
		}
	}

	@Override
	public boolean deleteCacheDir() {
		return FileSupport.deleteDirectory(FileSupport.getSyncCacheFile());
	}

	@Override
	public boolean deleteLogDir() {
		return FileSupport.deleteDirectory(FileSupport.getSyncFile());
	}
}
