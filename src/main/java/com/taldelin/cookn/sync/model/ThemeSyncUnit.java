package com.taldelin.cookn.sync.model;

import com.taldelin.cookn.core.model.DescriptorType;
import com.taldelin.cookn.core.model.Model;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * The theme assigned to one descriptor, by theme name, in the shape exchanged during sync. The
 * fields are written as they are, so their names are the JSON keys: themeName, contentType (the
 * integer value of the descriptor type) and uuid (the descriptor's uuid).
 */
public class ThemeSyncUnit implements Model {

   /**
    * The descriptor's uuid, sent under the JSON key uuid.
    */
   private String uuid;

   private String themeName;

   /**
    * Kept as the raw integer so it is written as a number; getContentType resolves it to a
    * DescriptorType.
    */
   private Integer contentType;

   public ThemeSyncUnit() {
   }

   public String getUuid() {
      return uuid;
   }

   public void setUuid(String uuid) {
      this.uuid = uuid;
   }

   public String getThemeName() {
      return themeName;
   }

   public void setThemeName(String themeName) {
      this.themeName = themeName;
   }

   /**
    * Returns the raw integer; the name getContentType is taken by the getter that returns the
    * resolved DescriptorType.
    */
   public Integer getType() {
      return contentType;
   }

   public void setType(Integer type) {
      this.contentType = type;
   }

   /**
    * The stored integer value resolved through DescriptorType.forValue.
    */
   public DescriptorType getContentType() {
      return DescriptorType.forValue(contentType);
   }

   @Override
   public String toString() {
      return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)//
            .append("uuid", uuid)//
            .append("themeName", themeName)//
            .append("contentType", contentType)//
            .toString();
   }
}
