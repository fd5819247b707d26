/*
 * Maps a file name to a MIME type using the text after its last dot, compared case-insensitively
 * against a fixed table. Names without a dot fall back to the JDK's MimetypesFileTypeMap.
 * Extensions not in the table give an empty string.
 */
package com.taldelin.cookn.core.support;

import java.io.File;

import javax.activation.MimetypesFileTypeMap;

public class URLSupport {
	public static String getMimeTypeFromFileName(String fileName) {
		// Stays empty when no extension branch matches.
		String contentType = "";
	    // A null fileName throws NullPointerException here.
	    if (!fileName.contains(".")) {
	    	//get the java provided content type
	    	return new MimetypesFileTypeMap().getContentType(new File(fileName));
	    }
	    // Example: "photo.backup.JPG" gives extension "JPG", which maps to image/jpeg; "file."
	    // gives an empty extension and so returns "".
	    int extIndex = fileName.lastIndexOf(".") + 1;
	    String extension = fileName.substring(extIndex);
	    if (extension.equalsIgnoreCase("css")) {
	      contentType = "text/css";
	    } else if (extension.equalsIgnoreCase("js") || extension.equalsIgnoreCase("javascript")) {
	      contentType = "text/javascript";
	    } else if (extension.equalsIgnoreCase("htm") || extension.equalsIgnoreCase("html")) {
	      contentType = "text/html";
	    } else if (extension.equalsIgnoreCase("bmp")) {
	      contentType = "image/bmp";
	    } else if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")) {
	      contentType = "image/jpeg";
	    } else if (extension.equalsIgnoreCase("gif")) {
	      contentType = "image/gif";
	    } else if (extension.equalsIgnoreCase("png")) {
	      contentType = "image/png";
	    } else if (extension.equalsIgnoreCase("wav")) {
	      contentType = "audio/wav";
	    } else if (extension.equalsIgnoreCase("mpg") ) {
	      contentType = "video/mpeg";
	    } else if (extension.equalsIgnoreCase("wmv")) {
	      contentType = "video/x-ms-wmv";
	    } else if (extension.equalsIgnoreCase("mp4")) {
	      contentType = "video/mp4";
	    } else if (extension.equalsIgnoreCase("m4v")) {
	      contentType = "video/x-m4v";
	    } else if (extension.equalsIgnoreCase("mov")) {
	      contentType = "video/quicktime";
	    } else if (extension.equalsIgnoreCase("xml")) { 
	      contentType = "text/xml";  
	    } else if (extension.equalsIgnoreCase("json")) { 
		  contentType = "application/json";        
	    } else if (extension.equalsIgnoreCase("avi")) {
		  contentType = "video/msvideo";
	    }
	    
	    return contentType;
	}
}
