/*
 * Identifies one deleted item for sync by its uuid and SyncModelType. The type is kept as an enum
 * but can be set and read as its Integer code through SyncModelType.forValue and value().
 */
package com.taldelin.cookn.sync.model;

import com.taldelin.cookn.core.model.Model;
import com.taldelin.cookn.core.sync.SyncModelType;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class DeletionSyncUnit implements Model {

   private String uuid;

   private SyncModelType syncModelType;

   public DeletionSyncUnit() {
   }

   /**
    * The int parameter cannot be null, so a code always reaches forValue.
    */
   public DeletionSyncUnit(String uuid, int modelTypeValue) {
      this.uuid = uuid;
      this.syncModelType = SyncModelType.forValue(modelTypeValue);
   }

   public DeletionSyncUnit(String uuid, SyncModelType modelType) {
      this.uuid = uuid;
      this.syncModelType = modelType;
   }

   public interface Metadata {
      public static final String UUID = "uuid";
      public static final String SYNC_MODEL_TYPE = "syncModelType";
   }

   public String getUuid() {
      return uuid;
   }

   public void setUuid(String uuid) {
      this.uuid = uuid;
   }

   /**
    * A null code is ignored and the current type is kept; calling setSyncModelType(null) is the
    * way to clear it.
    */
   public final void setSyncModelTypeValue(Integer modelTypeValue) {
      if (modelTypeValue != null) {
         this.syncModelType = SyncModelType.forValue(modelTypeValue);
      }
   }

   /**
    * Returns the type's code, or null when no type is set.
    */
   public Integer getSyncModelTypeValue() {
      return syncModelType == null ? null : syncModelType.value();
   }

   public final void setSyncModelType(SyncModelType syncModelType) {
      this.syncModelType = syncModelType;
   }

   public SyncModelType getSyncModelType() {
      return syncModelType;
   }

   /**
    * Prints the type by enum name, not by code.
    */
   @Override
   public String toString() {
      return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)//
            .append(Metadata.UUID, uuid)//
            .append(Metadata.SYNC_MODEL_TYPE, syncModelType == null ? null : syncModelType.name())//
            .toString();
   }
}
