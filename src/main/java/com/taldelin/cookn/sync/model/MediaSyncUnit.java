package com.taldelin.cookn.sync.model;

import com.taldelin.cookn.core.model.AbstractPersistable;
import com.taldelin.cookn.core.model.DescriptorType;
import com.taldelin.cookn.core.model.MediaType;
import com.taldelin.cookn.core.model.Model;
import com.taldelin.cookn.core.support.FileSupport;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * One media item in the shape exchanged during sync: the media itself (its uuid, type, content
 * type and bytes) and the uuid and content type of the model it belongs to.
 */
public class MediaSyncUnit extends AbstractPersistable implements Model {
   private static final long serialVersionUID = 6217593065384211970L;

   private MediaType mediaType;

   private String mediaContentType;

   private String modelUuid;

   /**
    * Kept as the stored integer; the getter converts it, while the setter takes the raw value.
    */
   private Integer modelContentType;

   private String deviceId;

   private String servingUrl;

   private byte[] mediaData;

   private String jsonData;

   public MediaSyncUnit() {
      super();
   }

   public MediaType getMediaType() {
      return mediaType;
   }

   public void setMediaType(MediaType mediaType) {
      this.mediaType = mediaType;
   }

   public String getMediaContentType() {
      return mediaContentType;
   }

   public void setMediaContentType(String mediaContentType) {
      this.mediaContentType = mediaContentType;
   }

   public String getModelUuid() {
      return modelUuid;
   }

   public void setModelUuid(String modelUuid) {
      this.modelUuid = modelUuid;
   }

   /**
    * The stored integer value resolved through DescriptorType.forValue.
    */
   public DescriptorType getModelContentType() {
      return DescriptorType.forValue(modelContentType);
   }

   public void setModelContentType(Integer modelContentType) {
      this.modelContentType = modelContentType;
   }

   public String getDeviceId() {
      return deviceId;
   }

   public void setDeviceId(String deviceId) {
      this.deviceId = deviceId;
   }

   public String getServingUrl() {
      return servingUrl;
   }

   public void setServingUrl(String servingUrl) {
      this.servingUrl = servingUrl;
   }

   /**
    * Path of the local media file, which is named after the media uuid.
    */
   public String getFilePath() {
      // uuid comes from AbstractPersistable. The path is built even when no file exists.
      return FileSupport.getMediaFile(uuid).getAbsolutePath();
   }

   /**
    * Data not set on this unit is read from the local media file on first access; null when
    * there is no such file or it cannot be read.
    */
   public byte[] getMediaData() {
      // Loads at most once: a successful read sets mediaData. A missing or unreadable file leaves
      // it null, so the next call tries again. An empty or null uuid never reads a file.
      if ((mediaData == null) && (uuid != null) && !uuid.isEmpty()) {
         File mediaFile = FileSupport.getMediaFile(uuid);
         // isFile keeps a directory of that name from being read.
         if (mediaFile.isFile()) {
            try {
               // Reads the whole file into memory.
               mediaData = FileUtils.readFileToByteArray(mediaFile);
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }
      return mediaData;
   }

   public void setMediaData(byte[] mediaData) {
      // Setting null makes the next getMediaData read the file again.
      this.mediaData = mediaData;
   }

   /**
    * The raw JSON this unit was read from, if any.
    */
   public String getJsonData() {
      return jsonData;
   }

   public void setJsonData(String jsonData) {
      this.jsonData = jsonData;
   }

   /**
    * Reads the field directly instead of calling getMediaData, so printing never triggers a file
    * read.
    */
   @Override
   public String toString() {
      // Only the size of data already loaded is shown.
      return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)//
            .append("id", id)//
            .append("uuid", uuid)//
            .append("mediaType", mediaType)//
            .append("mediaContentType", mediaContentType)//
            .append("modelUuid", modelUuid)//
            .append("modelContentType", modelContentType)//
            .append("deviceId", deviceId)//
            .append("servingUrl", servingUrl)//
            .append("mediaDataLength", mediaData == null ? null : Integer.valueOf(mediaData.length))//
            .toString();
   }
}
