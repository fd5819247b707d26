/*
 * Persistable descriptor for a document or directory entry. It holds title, description, display
 * position, theme and parent links, an integer type code, share and publish states and an external
 * id. The content-type and descriptor-type accessors both read and write the same type field
 * through DescriptorType. Display position exists as an integer order and a double ordinal, and
 * each fills in for the other when it is missing.
 */
package com.taldelin.cookn.core.model;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Entity identifying, categorizing, and providing a description for the content element of a document or directory.
 * 
 */
public class Descriptor extends AbstractPersistable implements Content {
	private static final long serialVersionUID = 6860242172394666379L;
	
	protected String title;
	protected String description;
	protected Integer displayOrder;
	protected Double displayOrdinal;
	protected Long themeId;
	protected Long parentId;
	/**
	 * Kept beside parentId, but each has its own setter and neither updates the other.
	 */
	protected Descriptor parentDescriptor;
	/**
	 * Raw code behind both getContentType and getDescriptorType. A code with no matching
	 * DescriptorType makes both return null, while getType still returns the number.
	 */
	protected Integer type;
	protected ShareState shareState;
	protected PublishState publishState;
	protected String externalId;
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getDisplayOrder() {
		return (displayOrder == null) ? null : Integer.valueOf(Math.round(displayOrder));
	}

	public void setDisplayOrder(Integer displayOrder) {
		this.displayOrder = displayOrder;
	}
	
	public DescriptorType getContentType() {
		// Reads the same field as getDescriptorType, so the two always agree.
		return DescriptorType.forValue(type);
	}
	
	public void setContentType(DescriptorType contentType) {
		// Writes the same field as setDescriptorType, so the last call wins. A null argument
		// throws NullPointerException.
		type = contentType.value();
	}
	
	public DescriptorType getDescriptorType() {
		return DescriptorType.forValue(type);
	}
	
	public void setDescriptorType(DescriptorType descriptorType) {
		type = descriptorType.value();
	}
	
	public Integer getType() {
		return type;
	}
	
	public void setType(Integer type) {
		this.type = type;
	}

	public Long getThemeId() {
		return themeId;
	}
	
	public void setThemeId(Long themeId) {
		this.themeId = themeId;
	}
	
	public Long getParentId() {
		return parentId;
	}
	
	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}
	
	public Descriptor getParentDescriptor() {
		return parentDescriptor;
	}

	public void setParentDescriptor(Descriptor parentDescriptor) {
		this.parentDescriptor = parentDescriptor;
	}

	public Double getDisplayOrdinal() {
		// With no ordinal, the order is used: order 3 and ordinal null give 3.0.
		if ((displayOrdinal == null) && (displayOrder != null)) {
			return Double.valueOf(displayOrder);
		} else {
			return displayOrdinal;
		}
	}

	public void setDisplayOrdinal(Double displayOrdinal) {
		this.displayOrdinal = displayOrdinal;
		// The order is derived only if none is set yet. Ordinal 2.6 with order null stores 3; with
		// order already 5, the order stays 5.
		if ((displayOrder == null) && (displayOrdinal != null)) {
			this.displayOrder = (int) Math.round(displayOrdinal);
		}
	}

	public ShareState getShareState() {
		return shareState;
	}

	public void setShareState(ShareState shareState) {
		this.shareState = shareState;
	}

	public PublishState getPublishState() {
		return publishState;
	}

	public void setPublishState(PublishState publishState) {
		this.publishState = publishState;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	/**
	 * @see Object#toString()
	 */
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
			.append("id", this.id)
			.append("uuid", this.uuid)
			.append("title", this.title)
			.append("description", this.description)
			.append("displayOrder", this.displayOrder)
			.append("displayOrdinal", this.displayOrdinal)
			.append("descriptorType", (type == null) ? null : ((DescriptorType.forValue(type) == null) ? null : DescriptorType.forValue(type).name()))
			.append("themeId", this.themeId)
			.append("parentId", this.parentId)
			.append("type", this.type)
			.append("parentDescriptor", this.parentDescriptor)
			.append("shareState", this.shareState)
			.append("publishState", this.publishState)
			.append("externalId", this.externalId)
			.toString();
	}
}
