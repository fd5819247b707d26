package com.taldelin.cookn.sync.client;

import com.taldelin.cookn.sync.model.ModelBuilder;

import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * Builder to create and initialize {@link SyncDownloadResult}
 * models which are returned on download operations.
 * </p>
 *
 */
public class SyncDownloadResultBuilder implements ModelBuilder<SyncDownloadResult> {

	private SyncDownloadResult value;
	

	@Override
	public SyncDownloadResult build() {
		init();
		SyncDownloadResult result = value;
		// The value is detached so that the next setter call starts a new result.
		value = null;
		return result;
	}

	
	/**
	 * Clears up builder's current value.
	 */
	@Override
	public void reset() {
		value = null;
	}
	

	// ===============================


	/**
	 * Holds the server response as a single JSON string until content
	 * is extracted from it by {@link SyncDownloadResult#getContent()}.
	 * @param json
	 * @return pass-through
	 */
	public SyncDownloadResultBuilder rawData(final String json) {
		// Setting raw data without content defers parsing until getContent is called.
		init().value.rawData = json;
		return this;
	}
	
	/** @param key of generic type */
	public SyncDownloadResultBuilder key(final String key) {
		// Unrecognised codes become UNKNOWN rather than null.
		init().value.key = SyncServiceResponseKey.fromString( key );
		return this;
	}

	/** @param key tied to {@link SyncServiceResponseKey} enumeration */
	public SyncDownloadResultBuilder key(final SyncServiceResponseKey key) {
		init().value.key = key;
		return this;
	}

	/** @param messageParameters - message parameter at position i={0,...,n-1} */
	public SyncDownloadResultBuilder messageParameters(final String[] messageParameters) {
		init().value.messageParameters = messageParameters;
		return this;
	}

	/** @param messageParameter - message parameter appended to the message parameter array */
	public SyncDownloadResultBuilder messageParameter(final String messageParameter) {
		init();
		if ( value.messageParameters == null ) {
			value.messageParameters = new Object[] { messageParameter };
		} else {
			// Each append copies the array, which costs O(n) per parameter.
			Object[] copy = Arrays.copyOf( value.messageParameters, value.messageParameters.length + 1 );
			copy[copy.length - 1] = messageParameter;
			value.messageParameters = copy;
		}
		return this;
	}


	/**
	 * Accepts already extracted text content.
	 *
	 * @param jsonStringArray - string collection representing json serialized sync resources
	 * @return pass-through
	 */
	public SyncDownloadResultBuilder content(final List<String> jsonStringArray) {
		// Content set here is returned directly, and rawData() then throws if no raw data was also
		// set.
		init().value.content = jsonStringArray;
		return this;
	}

	/**
	 * @param count of items sync'ed
	 * @return pass-through
	 */
	public SyncDownloadResultBuilder itemCount(final int count) {
		init().value.itemCount = count;
		return this;
	}


	// ===============================

	private SyncDownloadResultBuilder init() {
		if ( value == null ) {
			value = new SyncDownloadResult();
		}
		return this;
	}

}
