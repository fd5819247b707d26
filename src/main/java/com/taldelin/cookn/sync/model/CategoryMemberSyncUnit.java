/*
 * Holds one category membership as it moves through sync. It carries the member's uuid, the uuids
 * of the category and descriptor it links, the descriptor's type, a display order, a view count
 * and three timestamps. The type is kept as a DescriptorType, but it can also be set or read as
 * its Integer code, so the object can be filled from enum values or from stored numbers. The
 * Metadata names label each field in the toString output.
 */
package com.taldelin.cookn.sync.model;

import com.taldelin.cookn.core.model.DescriptorType;
import com.taldelin.cookn.core.model.Model;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CategoryMemberSyncUnit implements Model {

   private String uuid;

   private String categoryUuid;

   private String descriptorUuid;

   /**
    * This is the only typed field; every Integer path in goes through DescriptorType.forValue, and
    * the Integer path out goes through value().
    */
   private DescriptorType descriptorType;

   private Double displayOrder;

   private Integer viewCount;

   private Long createdDateTime;

   private Long modifiedDateTime;

   private Long viewedDateTime;

   public CategoryMemberSyncUnit() {
   }

   /**
    * Takes the descriptor type already resolved and stores every argument as given, nulls
    * included.
    */
   public CategoryMemberSyncUnit(String uuid, String categoryUuid, String descriptorUuid, DescriptorType descriptorType,
         Double displayOrder, Integer viewCount, Long createdDateTime, Long modifiedDateTime, Long viewedDateTime) {

      this.uuid = uuid;
      this.categoryUuid = categoryUuid;
      this.descriptorUuid = descriptorUuid;
      this.descriptorType = descriptorType;
      this.displayOrder = displayOrder;
      this.viewCount = viewCount;
      this.createdDateTime = createdDateTime;
      this.modifiedDateTime = modifiedDateTime;
      this.viewedDateTime = viewedDateTime;
   }

   /**
    * Works like the other full constructor, but takes the type as its Integer code and passes that
    * code straight to DescriptorType.forValue.
    */
   public CategoryMemberSyncUnit(String uuid, String categoryUuid, String descriptorUuid, Integer descriptorTypeValue,
         Double displayOrder, Integer viewCount, Long createdDateTime, Long modifiedDateTime, Long viewedDateTime) {

      this.uuid = uuid;
      this.categoryUuid = categoryUuid;
      this.descriptorUuid = descriptorUuid;
      this.descriptorType = DescriptorType.forValue(descriptorTypeValue);
      this.displayOrder = displayOrder;
      this.viewCount = viewCount;
      this.createdDateTime = createdDateTime;
      this.modifiedDateTime = modifiedDateTime;
      this.viewedDateTime = viewedDateTime;
   }

   /**
    * Field-name keys, each spelled like the Java field it names; toString uses them as labels, so
    * output names follow these constants.
    */
   public interface Metadata {
      public static final String UUID = "uuid";
      public static final String CATEGORY_UUID = "categoryUuid";
      public static final String DESCRIPTOR_UUID = "descriptorUuid";
      public static final String DESCRIPTOR_TYPE = "descriptorType";
      public static final String DISPLAY_ORDER = "displayOrder";
      public static final String VIEW_COUNT = "viewCount";
      public static final String CREATED_DATE_TIME = "createdDateTime";
      public static final String MODIFIED_DATE_TIME = "modifiedDateTime";
      public static final String VIEWED_DATE_TIME = "viewedDateTime";
   }

   public String getUuid() {
      return uuid;
   }

   public void setUuid(String uuid) {
      this.uuid = uuid;
   }

   public String getCategoryUuid() {
      return categoryUuid;
   }

   public void setCategoryUuid(String categoryUuid) {
      this.categoryUuid = categoryUuid;
   }

   public String getDescriptorUuid() {
      return descriptorUuid;
   }

   public void setDescriptorUuid(String descriptorUuid) {
      this.descriptorUuid = descriptorUuid;
   }

   public Double getDisplayOrder() {
      return displayOrder;
   }

   public void setDisplayOrder(Double displayOrder) {
      this.displayOrder = displayOrder;
   }

   /**
    * A null code is ignored and the current type is kept, so passing null never clears a type
    * already set; to clear it, pass a null DescriptorType to setDescriptorType.
    */
   public final void setDescriptorTypeValue(Integer descriptorTypeValue) {
      if (descriptorTypeValue != null) {
         this.descriptorType = DescriptorType.forValue(descriptorTypeValue);
      }
   }

   /**
    * Returns descriptorType's Integer code via value(), or null when no type is set.
    */
   public Integer getSyncModelTypeValue() {
      return descriptorType == null ? null : descriptorType.value();
   }

   public final void setDescriptorType(DescriptorType descriptorType) {
      this.descriptorType = descriptorType;
   }

   /**
    * Unlike setDescriptorTypeValue, this passes the code, null included, straight to
    * DescriptorType.forValue and stores whatever comes back.
    */
   public final void setDescriptorType(Integer descriptorType) {
      this.descriptorType = DescriptorType.forValue(descriptorType);
   }

   public DescriptorType getDescriptorType() {
      return descriptorType;
   }

   public Integer getViewCount() {
      return viewCount;
   }

   public void setViewCount(Integer viewCount) {
      this.viewCount = viewCount;
   }

   public Long getCreatedDateTime() {
      return createdDateTime;
   }

   public void setCreatedDateTime(Long createdDateTime) {
      this.createdDateTime = createdDateTime;
   }

   public Long getModifiedDateTime() {
      return modifiedDateTime;
   }

   public void setModifiedDateTime(Long modifiedDateTime) {
      this.modifiedDateTime = modifiedDateTime;
   }

   public Long getViewedDateTime() {
      return viewedDateTime;
   }

   public void setViewedDateTime(Long viewedDateTime) {
      this.viewedDateTime = viewedDateTime;
   }

   /**
    * Prints the type by enum name rather than by code, and null for an unset type, all in
    * SHORT_PREFIX_STYLE.
    */
   @Override
   public String toString() {
      return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)//
            .append(Metadata.UUID, uuid)//
            .append(Metadata.CATEGORY_UUID, categoryUuid)//
            .append(Metadata.DESCRIPTOR_UUID, descriptorUuid)//
            .append(Metadata.DESCRIPTOR_TYPE, descriptorType == null ? null : descriptorType.name())//
            .append(Metadata.DISPLAY_ORDER, displayOrder)//
            .append(Metadata.VIEW_COUNT, viewCount)//
            .append(Metadata.CREATED_DATE_TIME, createdDateTime)//
            .append(Metadata.MODIFIED_DATE_TIME, modifiedDateTime)//
            .append(Metadata.VIEWED_DATE_TIME, viewedDateTime)//
            .toString();
   }
}
