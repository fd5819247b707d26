/*
 * Moves media bytes between Media objects and disk. It can read from a URL (staged through a temp
 * file), from a local path or from a File, write to the media file for a Media's uuid, and delete
 * one media file or the whole media folder. Reads fill the Media passed in rather than returning
 * data. I/O errors are printed and swallowed, so callers only see a Media that was not updated.
 * One lazily created instance is shared through getInstance.
 */
package com.taldelin.cookn.core.support;

import com.taldelin.cookn.core.model.Media;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.FileUtils;

public class MediaSupport {
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static MediaSupport INSTANCE = null;
	
	private static final String USER_AGENT_HEADER_VALUE = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:46.0) Gecko/20100101 Firefox/46.0";
	private static final String USER_AGENT_HEADER_KEY   = "User-Agent";
	
	private MediaSupport() { }
	
	public static MediaSupport getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new MediaSupport();
		}
		return INSTANCE;
	}
	
	public void readMediaDataFromUrl(String url, final Media media) {
		InputStream stream = null;
		try {
			URL mediaUrl = new URL(url);
			URLConnection urlConnection = mediaUrl.openConnection();
			
			// Sends a fixed browser-style User-Agent with the request.
			urlConnection.setRequestProperty(USER_AGENT_HEADER_KEY, USER_AGENT_HEADER_VALUE);
			// Timeouts are in milliseconds: 5 s to connect and 10 s for each read.
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(10000);
			
			// The content type is set before the download, so if the download then fails, media
			// keeps the new type alongside its old data.
			media.setMediaContentType(urlConnection.getContentType());
			
			// The body is copied to a random temp file and then read fully into memory; the temp
			// file is only deleted if every step succeeds.
			File tempMediaFile = FileSupport.getTempFile(FileSupport.randomTempFileName());
			stream = urlConnection.getInputStream();
			FileUtils.copyInputStreamToFile(stream, tempMediaFile);
			
			byte[] mediaData = FileUtils.readFileToByteArray(tempMediaFile);
			media.setMediaData(mediaData);
			
			FileUtils.deleteQuietly(tempMediaFile);
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				// Errors while closing are ignored so they cannot hide an earlier outcome.
				try {stream.close(); } catch (IOException e) {}
			}
		}
	}
	
	public void readMediaDataFromFilepath(String filepath, final Media media) {
		File mediaFile = new File(filepath);
		readMediaDataFromFile(mediaFile, media);
	}
	
	/**
	 * A missing file leaves media's data untouched.
	 */
	public void readMediaDataFromFile(File file, final Media media) {
		try {
			if (file.exists()) {
				byte[] mediaData = FileUtils.readFileToByteArray(file);
				media.setMediaData(mediaData);
			}			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void writeMediaData(final Media media) {
		writeMediaData(media.getUuid(), media.getMediaData());
	}
	
	private void writeMediaData(String uuid, byte[] data) {
		File mediaFile;
		try {
			mediaFile = FileSupport.getMediaFile(uuid);
			// An existing file is renamed to "~<nanoTime>.del" in the same folder and then
			// deleted, and it is deleted in place if the rename fails.
			if (mediaFile.exists()) {
				//move the old file aside before deleting it
				File temp = new File(mediaFile.getParentFile(), "~" + System.nanoTime() + ".del");
				boolean worked = mediaFile.renameTo(temp);
				if (worked) {
					worked = FileUtils.deleteQuietly(temp);
				}
				else {
					//couldn't rename, delete the old file directly
					worked = FileUtils.deleteQuietly(mediaFile);
				}
			}
			// Writes the bytes to the media file, replacing any previous content.
			FileUtils.writeByteArrayToFile(mediaFile, data);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	public void deleteMediaData(String uuid) {
		File mediaFile = FileSupport.getMediaFile(uuid);
		if (mediaFile.exists()) {
			FileUtils.deleteQuietly(mediaFile);
		}
	}
	
	public void deleteAllMediaData() {
		// Deleting this folder removes the stored media for every uuid at once.
		File mediaFolder = FileSupport.getMediaFile();
		if (mediaFolder.exists()) {
			FileUtils.deleteQuietly(mediaFolder);
		}
	}
}
