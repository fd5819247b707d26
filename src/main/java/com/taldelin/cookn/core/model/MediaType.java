/*
 * Gives each kind of media a lowercase label ("photo", "video", "sound", and an empty one for WEB)
 * and maps labels and constant names back to constants. forValue looks up by label and fromString
 * looks up by constant name. getContentType hands the file name to URLSupport.
 */
package com.taldelin.cookn.core.model;

import com.taldelin.cookn.core.support.URLSupport;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public enum MediaType {
	IMAGE("photo"), VIDEO("video"), AUDIO("sound"), WEB();
	
	private String value;
	
	MediaType() {
		value = "";
	}
	
	MediaType(String mediaType) {
		value = mediaType.toLowerCase(Locale.US);
	}
	
	public String value() {
		return value(false);
	}
	
	/**
	 * With initialCaps, only the first letter is upper-cased, so AUDIO gives "Sound". A blank
	 * label is returned unchanged.
	 */
	public String value(boolean initialCaps) {
		if (initialCaps && StringUtils.isNotBlank(value)) {
			return (new StringBuilder(value.substring(0, 1).toUpperCase(Locale.US))).append(value.substring(1)).toString();
		} else {
			return value;
		}
	}
	
	/**
	 * Matches the label while ignoring case, so "Photo" gives IMAGE but "image" gives null. A null
	 * argument matches nothing.
	 */
	public static MediaType forValue(String mediaType) {
		for(MediaType aMediaType : MediaType.values()) {
			if (aMediaType.value.equalsIgnoreCase(mediaType)) {
				return aMediaType;
			}
		}
		return null;
	}
	
	public static MediaType fromString(String mediaType) {
		if (StringUtils.isBlank(mediaType)) {
			return null;
		}
		for (MediaType aMediaType : values()) {
			if (aMediaType.name().equalsIgnoreCase(mediaType)) {
				return aMediaType;
			}
		}
		return null;
	}
	
	public static String getContentType(String fileName) {
		return URLSupport.getMimeTypeFromFileName(fileName);
	}
}
