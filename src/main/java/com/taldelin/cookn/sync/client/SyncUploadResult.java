package com.taldelin.cookn.sync.client;

import com.taldelin.cookn.core.Message;
import com.taldelin.cookn.core.Messages;
import com.taldelin.cookn.core.model.Model;
import com.taldelin.cookn.sync.model.ModelBuilder;

import java.util.Arrays;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * <p>
 * Result of all data synchronization operations from device to server
 * (i.e. upload). Should be built via {@link Builder}.
 * </p>
 *
 */
public class SyncUploadResult implements Model, Message {
	
	private Object result;

	private SyncServiceResponseKey key;
	private Object[] messageParameters;


// ===========================================================================

	private int itemCount = 0;

	private SyncUploadResult() {
	}
	
	/**
	 * Creates an upload error result carrying the exception's
	 * simple class name and message as message parameters.
	 *
	 * @param e cause of the failure
	 */
	public SyncUploadResult( final Exception e ) {
		// This public constructor bypasses the Builder and always produces the error-with-cause
		// key.
		this.key = SyncServiceResponseKey.SYNC_UPLOAD_ERROR_WITH_CAUSE;
		// e.getMessage() may be null, which is then stored as the second parameter.
		messageParameters = new Object[] { e.getClass().getSimpleName(), e.getMessage() };
		itemCount = 0;
	}

	
	/** @return count of items sync'ed (could be all operations) */
	public int getItemCount() {
		return itemCount;
	}

	/** @return result of processing. Could be string, could be work, could be a pojo. */
	public Object getResult() {
		return result;
	}

	/** @return e.g. SyncServiceResponseKey.SUCCESS */
	public SyncServiceResponseKey responseKey() {
		return this.key;
	}
	
	@Override
	public String key() {
		// Throws NullPointerException when no key has been set.
		return this.key.key();
	}
	
	@Override
	public Object[] messageParameters() {
		return this.messageParameters;
	}
	
	@Override
	public String defaultMessage() {
		return this.key.defaultMessage();
	}
	
	@Override
	public String normalizedMessage(Object[] messages) {
		return Messages.get( key, messages );
	}

	@Override
	public String normalizedMessage() {
		return Messages.get( key, messageParameters );
	}

	@Override
	public String toString() {
		return new ToStringBuilder( this, ToStringStyle.SHORT_PREFIX_STYLE )
				.append( "itemCount", this.itemCount )
				.append( "key", this.key )
				.append( "messageParameters", this.messageParameters )
				.append( "result", this.result )
				.toString();
	}
	

	
	/**
	 * Builder to create and initialize {@link SyncUploadResult}
	 * models which are returned on upload operations.
	 *
	 */
	public static class Builder implements ModelBuilder<SyncUploadResult> {

		private SyncUploadResult value;

		@Override
		public SyncUploadResult build() {
			init();
			final SyncUploadResult result = value;
			// The value is cleared so that the returned result cannot be changed through this
			// builder.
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

		/** @param key of generic type */
		public Builder key(final String key) {
			// Unrecognised strings become UNKNOWN, which is an error key.
			init().value.key = SyncServiceResponseKey.fromString( key );
			return this;
		}

		/** @param key tied to {@link SyncServiceResponseKey} enumeration */
		public Builder key(final SyncServiceResponseKey key) {
			init().value.key = key;
			return this;
		}

		/** @param messageParameters - message parameter at position i={0,...,n-1} */
		public Builder messageParameters(final String[] messageParameters) {
			// The array is stored by reference; messageParameter later replaces it with a copy
			// rather than writing into it.
			init().value.messageParameters = messageParameters;
			return this;
		}

		/** @param messageParameter - message parameter appended to the message parameter array */
		public Builder messageParameter(final String messageParameter) {
			init();
			if ( value.messageParameters == null ) {
				value.messageParameters = new Object[] { messageParameter };
			} else {
				// The new parameter goes at the end, so the order of calls sets the order of the
				// placeholders.
				Object[] copy = Arrays.copyOf( value.messageParameters, value.messageParameters.length + 1 );
				copy[copy.length - 1] = messageParameter;
				value.messageParameters = copy;
			}
			return this;
		}


		/**
		 * @param itemCount count of items sync'ed
		 * @return pass-through
		 */
		public Builder itemCount(final int itemCount) {
			init().value.itemCount = itemCount;
			return this;
		}

		/**
		 * Accepts the result of upload processing.
		 *
		 * @param result
		 * @return pass-through
		 */
		public Builder result(final Object result) {
			// Any object type is accepted; callers must know what was stored in order to cast it
			// back.
			init().value.result = result;
			return this;
		}

		// ===============================

		private Builder init() {
			if ( value == null ) {
				value = new SyncUploadResult();
			}
			return this;
		}

	}

}
