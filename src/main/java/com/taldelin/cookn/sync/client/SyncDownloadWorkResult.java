package com.taldelin.cookn.sync.client;

import com.taldelin.cookn.core.Message;
import com.taldelin.cookn.core.Messages;
import com.taldelin.cookn.core.model.Model;
import com.taldelin.cookn.sync.model.ModelBuilder;
import com.taldelin.cookn.sync.model.SyncWork;

import java.util.Arrays;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * <p>
 * Result of a download that carries the processed {@link SyncWork}
 * together with the response key and message parameters.
 * </p>
 *
 */
public class SyncDownloadWorkResult implements Model, Message {


	private SyncServiceResponseKey key;

	private String[] messageParameters;

	private SyncWork work;


	/**
	 * The private constructor forces construction through the Builder.
	 */
	private SyncDownloadWorkResult() {
	}


	/** @return processed {@link SyncWork} */
	public SyncWork getSyncWork() {
		return this.work;
	}
	
	/** @return e.g. SyncServiceResponseKey.OK or SyncServiceResponseKey.SUCCESS */
	public SyncServiceResponseKey responseKey() {
		return this.key;
	}

	@Override
	public String key() {
		// Throws NullPointerException if the result was built without a key.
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
		// Passing the key constant is expected to resolve the same message as its key() string.
		return Messages.get( this.key, this.messageParameters );
	}

	@Override
	public String toString() {
		return new ToStringBuilder( this, ToStringStyle.SHORT_PREFIX_STYLE )
				.append( "key", this.key )
				.append( "messageParameters", this.messageParameters )
				.append( "work", this.work )
				.toString();
	}


// ===========================================================================


	/**
	 * Builder to create and initialize {@link SyncDownloadWorkResult} models.
	 *
	 */
	public static class Builder implements ModelBuilder<SyncDownloadWorkResult> {

		private SyncDownloadWorkResult value;

		@Override
		public SyncDownloadWorkResult build() {
			init();
			SyncDownloadWorkResult result = value;
			// Build detaches the value, so one builder can produce several independent results.
			value = null;
			return result;
		}

		@Override
		public void reset() {
			value = null;
		}

		// ===============================

		/** @param key of generic type */
		public Builder key(final String key) {
			// A name or key() string is matched case-insensitively; anything else becomes UNKNOWN.
			init().value.key = SyncServiceResponseKey.fromString( key );
			return this;
		}

		/** @param syncServiceResponseKey tied to {@link SyncServiceResponseKey} enumeration */
		public Builder key(final SyncServiceResponseKey syncServiceResponseKey) {
			init().value.key = syncServiceResponseKey;
			return this;
		}

		/** @param messageParameters - message parameter at position i={0,...,n-1} */
		public Builder messageParameters(final String[] messageParameters) {
			// The caller's array is stored without copying, so later appends replace it but do not
			// mutate it.
			init().value.messageParameters = messageParameters;
			return this;
		}

		/** @param messageParameter - message parameter appended to the message parameter array */
		public Builder messageParameter(final String messageParameter) {
			init();
			if ( value.messageParameters == null ) {
				value.messageParameters = new String[] { messageParameter };
			} else {
				// The array is grown by one on every call and the old array is left untouched.
				String[] copy = Arrays.copyOf( value.messageParameters, value.messageParameters.length + 1 );
				copy[copy.length - 1] = messageParameter;
				value.messageParameters = copy;
			}
			return this;
		}

		/**
		 * Accepts the work that was processed.
		 *
		 * @param value
		 * @return pass-through
		 */
		public Builder syncWork(final SyncWork value) {
			// The work object is stored as given, without a copy.
			init().value.work = value;
			return this;
		}


		// ===============================

		private Builder init() {
			if ( value == null ) {
				value = new SyncDownloadWorkResult();
			}
			return this;
		}

	}

}
