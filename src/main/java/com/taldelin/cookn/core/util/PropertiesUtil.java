/*
 * Reads and writes java.util.Properties files on disk, either one key or a whole set of keys at a
 * time. Each write method can first load the existing file so its keys are kept (appendOrEdit
 * true), or start from an empty set so the file is replaced. Either way the full set is then
 * stored back over the file. Every stream opened is closed in a finally block.
 */
package com.taldelin.cookn.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * This class used to handle reading and writing properties files
 *
 */
public class PropertiesUtil {

	/**
	 * Returns a property from the given properties file.
	 * 
	 * @param propertiesFile
	 * @param key
	 * @return null if the file doesn't exist, defaultValue if the key doesn't exist, the associated value otherwise
	 * @throws IOException
	 */
	public static Object getProperty(File propertiesFile, String key,
			Object defaultValue) throws IOException {

		FileInputStream fis = null;
		try {
			// A missing file returns null, not defaultValue, so callers can tell a missing file
			// apart from a missing key.
			if (!propertiesFile.exists()) {
				return null;
			}
			Properties prop = new Properties();
			fis = new FileInputStream(propertiesFile);
			prop.load(fis);
			if (prop.containsKey(key)) {
				return prop.get(key);
			}
			return defaultValue;
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	public static Object getProperty(File propertiesFile, String key)
			throws IOException {
		return getProperty(propertiesFile, key, null);
	}

	public static Properties readProperties(File file) throws IOException {
		FileInputStream fis = null;
		Properties prop = new Properties();

		try {
			// A missing file gives back an empty Properties instead of an error.
			if (file.exists()) {
				fis = FileUtils.openInputStream(file);
				prop.load(fis);
			}
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception ex) {
					// ignore close failures
				}
			}
		}
		return prop;
	}

	public static void writeProperty(File propertiesFile, String key,
			Object value, boolean appendOrEdit) throws IOException {
		Properties prop = new Properties();

		if (appendOrEdit) {

			FileInputStream fis = null;
			try {
				if (!propertiesFile.exists()) {
					propertiesFile.createNewFile();
				}
				fis = new FileInputStream(propertiesFile);
				prop.load(fis);
			} finally {
				if (fis != null) {
					fis.close();
				}
			}
		}

		FileInputStream fis = null;
		try {
			if (!propertiesFile.exists()) {
				propertiesFile.createNewFile();
			}
			fis = new FileInputStream(propertiesFile);
			if (appendOrEdit) {
				prop.load(fis);
			}
		} finally {
			if (fis != null) {
				fis.close();
			}
		}

		FileOutputStream fos = null;
		try {
			// Opening the output stream empties the file, so every read of it must finish before
			// this point.
			fos = new FileOutputStream(propertiesFile);
			// Properties is a Hashtable and rejects null values, so a null value is stored as an
			// empty string.
			prop.put(key, value != null ? value : "");
			prop.store(fos, "");
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	public static void writeProperties(File propertiesFile,
			Properties newProperties, boolean appendOrEdit) throws IOException {
		Properties prop = new Properties();

		if (appendOrEdit) {

			FileInputStream fis = null;
			try {
				if (!propertiesFile.exists()) {
					propertiesFile.createNewFile();
				}
				fis = new FileInputStream(propertiesFile);
				prop.load(fis);
			} finally {
				if (fis != null) {
					fis.close();
				}
			}
		}

		// Keys from newProperties replace loaded keys of the same name. Loaded keys not in
		// newProperties are kept.
		for (Object key : newProperties.keySet()) {
			prop.put(key, newProperties.get(key) != null ? newProperties
					.get(key) : "");
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(propertiesFile);
			prop.store(fos, "");
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}
}
