package com.taldelin.cookn.sync.client;

import com.taldelin.cookn.core.Message;
import com.taldelin.cookn.core.Messages;
import com.taldelin.cookn.core.json.JsonArray;
import com.taldelin.cookn.core.json.JsonException;
import com.taldelin.cookn.core.json.JsonObject;
import com.taldelin.cookn.core.model.Model;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * <p>
 * Result of all data synchronization operations from server to device
 * (i.e. download). Should be built via {@link SyncDownloadResultBuilder}.
 * </p>
 * <p>
 * Content is extracted from the raw JSON lazily the first time it is
 * requested, and only then (which may never happen). Beware, once
 * content is extracted, you lose access to the original JSON string
 * through {@link #rawData()}.
 * </p>
 *
 */
public class SyncDownloadResult implements Model, Message {

	/*package*/ SyncServiceResponseKey key;

	/*package*/ Object[] messageParameters;

	/*package*/ int itemCount;

	/*package*/ String rawData;

	/*package*/ List<String> content;		// JSON


	/*package*/ SyncDownloadResult() {
	}

	/** @return count of items sync'ed (could be all operations) */
	public int getItemCount() {
		return this.itemCount;
	}

	/** @return text of resources sync'ed (could be empty - e.g. operational requests) */
	public List<String> getContent() {
		if ( this.content == null ) {
			// The first call parses rawData and caches the result, so later calls return the same
			// list.
			this.content = extractContent();
		}
		return this.content;
	}

	/** @return e.g. SyncServiceResponseKey.SUCCESS */
	public SyncServiceResponseKey responseKey() {
		return this.key;
	}

	/** @return server response data */
	public String rawData() {
		// Content supplied directly through the builder with no rawData also lands here and
		// throws.
		if ( this.content != null && this.rawData == null ) {
			throw new IllegalStateException( "Once content has been accessed raw JSON data is no longer available." );
		}
		return this.rawData;
	}

	@Override
	public String key() {
		return key.key();
	}

	@Override
	public Object[] messageParameters() {
		return messageParameters;
	}

	@Override
	public String defaultMessage() {
		return key.defaultMessage();
	}

	@Override
	public String normalizedMessage(Object[] messages) {
		return Messages.get( this.key, messages );
	}

	@Override
	public String normalizedMessage() {
		return Messages.get( this.key, this.messageParameters );
	}

	@Override
	public String toString() {
		return new ToStringBuilder( this, ToStringStyle.SHORT_PREFIX_STYLE )
				.append( "key", this.key )
				.append( "messageParameters", this.messageParameters )
				.append( "itemCount", this.itemCount )
				.append( "content", this.content )
				.toString();
	}

	private List<String> extractContent() {
		JsonArray array;
		JsonObject objectJO;
		JsonObject json;
		String jsonObject;
		try {
			if ( this.rawData != null ) {

				json = new JsonObject( rawData );
				array = json.getAsJsonArray( "content" );

				if ( array != null && array.length() > 0 ) {
					// The raw JSON is dropped only when a non-empty array was found; otherwise
					// rawData stays readable.
					this.rawData = null;
					this.content = new LinkedList<String>();
					for ( int i = 0; i < array.length(); i++ ) {
						objectJO = array.getAsJsonObject( i );
						// Non-object array elements are skipped, so the list can be shorter than
						// the array.
						if ( objectJO != null ) {
							jsonObject = objectJO.toString();
							this.content.add( jsonObject );
						}
					}
				}

			}
		} catch ( JsonException e ) {
			// On malformed JSON, content stays null and each getContent call parses again,
			// returning an empty list.
			this.content = null;
		}

		// A missing or empty "content" array yields an empty list, which is not cached.
		return ( this.content == null ? Collections.<String>emptyList() : this.content );
	}

}
