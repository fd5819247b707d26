package com.taldelin.cookn.core.support;

/**
 * Works out the content type of a theme file, and whether it is stored as bytes or as text, from
 * its file name.
 */
public class ThemeFileSupport {

	/**
	 * Images, audio, video and other octet-stream files are binary. Text types (css, html, js,
	 * xml, json) and names with an unknown extension (ftl, txt, properties) are text.
	 */
	public static boolean isBinary(String fileName) {
		String contentType = getContentType(fileName);
		// getContentType must not return null, or startsWith throws. A type matching none of
		// these, as for an unknown extension, counts as text.
		return contentType.startsWith("image/") || contentType.startsWith("audio/")
				|| contentType.startsWith("video/") || contentType.equals("application/octet-stream");
	}

	/**
	 * Gives "" for an unknown extension.
	 */
	public static String getContentType(String fileName) {
		return URLSupport.getMimeTypeFromFileName(fileName);
	}
}
