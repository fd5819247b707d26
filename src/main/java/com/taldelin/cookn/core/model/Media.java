package com.taldelin.cookn.core.model;

import com.taldelin.cookn.core.support.FileSupport;
import com.taldelin.cookn.core.support.MediaSupport;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * An image, video or sound attached to an entity (a descriptor, identified by id and type). The
 * bytes are kept in the media folder under the media uuid, not in the media row.
 */
public class Media extends AbstractPersistable {
	private static final long serialVersionUID = -1933861726437212857L;

	private Long entityId;
	/**
	 * Together with entityId, names the owning descriptor. The code is not checked here.
	 */
	private Integer entityType;
	/**
	 * Kept apart from mediaType; nothing here keeps the two consistent.
	 */
	private String mediaContentType;
	private byte[] mediaData;
	private MediaType mediaType;

	public Media() {
		super();
	}

	public Long getEntityId() {
		return entityId;
	}

	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	public Integer getEntityType() {
		return entityType;
	}

	public void setEntityType(Integer entityType) {
		this.entityType = entityType;
	}

	public String getMediaContentType() {
		return mediaContentType;
	}

	public void setMediaContentType(String mediaContentType) {
		this.mediaContentType = mediaContentType;
	}

	/**
	 * Data not set on this object is read from the media file of its uuid on first access; null
	 * when there is no such file or it cannot be read.
	 */
	public byte[] getMediaData() {
		// Skipped for a null or empty uuid. A read that leaves the data null is tried again on the
		// next call.
		if ((mediaData == null) && (uuid != null) && !uuid.isEmpty()) {
			MediaSupport.getInstance().readMediaDataFromFile(FileSupport.getMediaFile(uuid), this);
		}
		return mediaData;
	}

	public void setMediaData(byte[] mediaData) {
		// Any non-null value, even an empty array, stops the file lookup; setting null enables it
		// again.
		this.mediaData = mediaData;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public void setMediaType(MediaType mediaType) {
		this.mediaType = mediaType;
	}

	/**
	 * @see Object#toString()
	 */
	public String toString() {
		// Only the size of the data is shown, and only of data already loaded.
		return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
			.append("id", this.id)
			.append("uuid", this.uuid)
			.append("entityId", this.entityId)
			.append("entityType", this.entityType)
			.append("mediaType", this.mediaType)
			.append("mediaContentType", this.mediaContentType)
			.append("mediaDataLength", (mediaData == null) ? null : Integer.valueOf(mediaData.length))
			.toString();
	}
}
