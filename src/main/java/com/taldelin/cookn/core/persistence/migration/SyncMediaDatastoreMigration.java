/*
 * Moves media rows into a new table keyed by the entity that uses them, then swaps the new table
 * in by script. isMigrated inspects the MEDIA columns once and caches whether the new layout is in
 * place: ENTITY_ID and ENTITY_TYPE present, MEDIA_DATA absent. migrate runs the pre script, walks
 * every old media ID from 1 up to the DAO's maximum ID, copies each used row with a new UUID into
 * the temporary table and deletes the old row, then runs the rename script. getTaskCount caches
 * that maximum ID as the amount of progress work.
 */
package com.taldelin.cookn.core.persistence.migration;

import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.Media;
import com.taldelin.cookn.core.persistence.dao.DatastoreMigrationDao;
import com.taldelin.cookn.core.persistence.exception.PersistenceException;
import com.taldelin.cookn.core.service.DatastoreMigrationService;
import com.taldelin.cookn.core.support.FileSupport;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;

public class SyncMediaDatastoreMigration extends AbstractIbatisDatastoreMigration implements
    DatastoreMigrationService.DatastoreMigration {

  // Statics
  public static final String SCRIPTFILE_CREATE_MEDIA_TMP = 
      "platform:/plugin/com.taldelin.cookn.core/resources/persistence/migrate_media_pre.sql";
  public static final String SCRIPTFILE_RENAME_MEDIA =
      "platform:/plugin/com.taldelin.cookn.core/resources/persistence/migrate_media_post.sql";
  
  // Members
  private Boolean isMigrated = null;
  /**
   * Cached maximum media ID for getTaskCount, null until first asked; separate from the local
   * maxId in migrate.
   */
  private Integer maxId = null;
  
  
  @Override
  public boolean isMigrated() {
    if (isMigrated == null) {
      boolean entity_id = false;
      boolean entity_type = false;
      boolean media_data = false;
      
      try {
        Connection conn = getDatastoreMigrationDao().getConnection();
        ResultSet resultSet = conn.getMetaData().getColumns(null, null, "MEDIA", null);
        String name;
        
        while (resultSet.next()) {
            name = resultSet.getString("COLUMN_NAME");
            
            if (name.equalsIgnoreCase("ENTITY_ID")) {
              entity_id = true;
              continue;
            }
            
            if (name.equalsIgnoreCase("ENTITY_TYPE")) {
              entity_type = true;
              continue;
            }
            
            if (name.equalsIgnoreCase("MEDIA_DATA")) {
              media_data = true;
            }
        }
        conn.close();
      
        // For example a table with ENTITY_ID, ENTITY_TYPE and MEDIA_DATA still gives false,
        // because MEDIA_DATA must be gone.
        isMigrated = (entity_id && entity_type) && !media_data;
      }
      catch (SQLException e) {
        e.printStackTrace();
        isMigrated = false;
      }
    }
    
    return isMigrated;
  }

  @Override
  public boolean migrate(IProgressMonitor monitor) {
    DatastoreMigrationDao migrationDao = getDatastoreMigrationDao();
    
    // Step 1: create media tmp table
    boolean success = migrationDao.executeScript(SCRIPTFILE_CREATE_MEDIA_TMP);
    
    // A failed pre script returns false before any media row is read.
    if (!success) {
      return success;
    }
    
    // Step 2: copy all data from media to tmp
    
    FileSupport.getMediaFile();
    
    long maxId = 0;
    
    try {
      Long count = migrationDao.getMediaMaxId();
      // A null maximum ID is treated as 0, which skips the copy loop and goes straight to the
      // rename script.
      maxId = count == null ? 0 : count.longValue();
      System.out.println("Datastore media migration count: " + maxId);
      
      if (maxId > 0) {
        int processedCount = 0;
        int noUsageCount = 0;
        int badIdCount = 0;
        int errorCount = 0;
        
        // IDs are probed one by one from 1 to the maximum, so gaps in the sequence are counted as
        // invalid IDs and the loop goes on.
        for (long id = 1; id <= maxId; id++) {
          Media media = migrationDao.getOldMedia(id);
          
          // Covers IDs with no row and rows that carry no data.
          if (media == null || media.getId() == null || media.getMediaData() == null) {
            badIdCount++;
          }
          else {
            try {
              Map usage = migrationDao.findMediaUsageByMediaId(media.getId());
              
              // Media with no usage record is deleted from the old table without being copied.
              if (usage == null) {
                media.setMediaData(null);
                migrationDao.deleteOldMedia(media.getId());
                noUsageCount++;
              }
              else {
                long entityId = Long.parseLong(usage.get("ENTITY_ID").toString());
                // The usage's ENTITY_ID is looked up as a descriptor; when none is found the media
                // is deleted without being copied.
                Descriptor folder = migrationDao.findDescriptorById(entityId);
                
                if (folder == null || folder.getId() == null) {
                  // The folder does not exist anymore...
                  media.setMediaData(null);
                  migrationDao.deleteOldMedia(media.getId());
                  // continue skips both the counters and the progress update for this ID.
                  continue;
                }
                else {
                  int entityType = Integer.parseInt(usage.get("ENTITY_TYPE").toString());
                  byte[] data = media.getMediaData();
                  
                  Media newMedia = new Media();
                  // Only the content type, media type and the entity link are carried over; the
                  // new row gets a random UUID instead of the old ID.
                  newMedia.setUuid(UUID.randomUUID().toString());
                  newMedia.setMediaContentType(media.getMediaContentType());
                  newMedia.setMediaType(media.getMediaType());
                  newMedia.setEntityId(entityId);
                  newMedia.setEntityType(entityType);
                  
                  // The bytes are passed beside the Media object; only after this call is the old
                  // row's data reference cleared and the row deleted.
                  migrationDao.createMediaTmp(newMedia, data);
                  
                  media.setMediaData(null);
                  migrationDao.deleteOldMedia(media.getId());
                  processedCount++;
                }
              }
            }
            catch (SQLException e) {
              errorCount++;
              
              // Errors are counted and the loop goes on; a failed row stays in the old table, and
              // the rename script is then not run.
              System.gc();
            }
          }

          if (monitor != null) {
            monitor.worked(1);
          }
        }
        
        System.out.println(MessageFormat.format("Media migration completed [success: {0}, " +
                                                "no usage: {1}, " +
                                                "invalid ID: {2}, "+
                                                "errors: {3}]", 
                                                processedCount, noUsageCount, badIdCount, errorCount));

        // For example 2 errors among 100 IDs still make migrate return false, after the summary
        // has been printed.
        if (errorCount > 0) {
          return false;
        }
      }
    }
    catch (SQLException e) {
      // Raised by the maximum ID query or a row lookup outside the inner try; the migration
      // returns false without running the rename script.
      e.printStackTrace();
      
      return false;
    }
    
    // Step 4: rename media tmp table
    
    try {
      // The rename script's boolean result is returned; a PersistenceException also gives false.
      return migrationDao.executeScript(SCRIPTFILE_RENAME_MEDIA);
    }
    catch (PersistenceException e) {
      e.printStackTrace();
      return false;
    }
  }

  @Override
  public int getTaskCount() {
    // Computed once; intValue narrows the long maximum ID to the int progress count.
    if (maxId == null) {
      try {
        Long count = getDatastoreMigrationDao().getMediaMaxId();
        
        if (count == null) {
          maxId = 0;
        }
        else {
          maxId = count.intValue();
        }
      }
      catch (SQLException e) {
        // A failed query gives a task count of 0.
        maxId = 0;
      }
    }
    
    return maxId;
  }

}
