/*
 * Adds an ID column to CLOUD_SYNC_LOG and numbers the existing log rows from 1. getTaskCount
 * probes for the ID column once and caches the size of the job: zero when the column exists,
 * otherwise two for the pre and post scripts plus one per log row. isMigrated only tests that
 * count. migrate runs the pre script, rewrites each event with its sequence number, then runs the
 * post script, reporting progress per step.
 */
package com.taldelin.cookn.core.persistence.migration;

import com.taldelin.cookn.core.persistence.dao.DatastoreMigrationDao;
import com.taldelin.cookn.core.service.DatastoreMigrationService;
import com.taldelin.cookn.sync.model.SyncEvent;

import java.sql.SQLException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class SyncLogDatastoreMigration extends AbstractIbatisDatastoreMigration 
    implements DatastoreMigrationService.DatastoreMigration {

  // Statics
  private static final String SYNC_LOG_TABLE = "CLOUD_SYNC_LOG";
  private static final String ID_COLUMN = "ID";
  
  private static final String SCRIPTFILE_CREATE_ID_SYNC_LOG_PRE_SCHEMA = 
      "platform:/plugin/com.taldelin.cookn.core/resources/persistence/migrate_cloud_sync_log_pre.sql";
  
  private static final String SCRIPTFILE_CREATE_ID_SYNC_LOG_POST_SCHEMA = 
      "platform:/plugin/com.taldelin.cookn.core/resources/persistence/migrate_cloud_sync_log_post.sql";
  
  private static final String COUNT_ALL_SYNC_LOG = "migrate.select.countAllSyncLog";
  
  /**
   * -1 means not yet computed; getTaskCount fills it on its first call and never recomputes it.
   */
  private int taskCount = -1;

  @Override
  public boolean isMigrated() {
    // A count below 1 means the ID column was found; otherwise the count is 2 plus the row count.
    if (getTaskCount() < 1) {
      return true;
    }
    
    return false;
  }

  @Override
  public boolean migrate(IProgressMonitor monitor) {
    DatastoreMigrationDao migrationDao = getDatastoreMigrationDao();
    
    // 1) Execute pre-migration script
    boolean success = migrationDao.executeScript(SCRIPTFILE_CREATE_ID_SYNC_LOG_PRE_SCHEMA);
    // A failed pre script stops the migration before any row is touched.
    if (!success) {
      return false;
    }
    
    monitor.worked(1);
    
    // 2) Assign sequential log IDs, starting with 1
    int count = migrationDao.queryForCount(COUNT_ALL_SYNC_LOG);
    
    // Rows are fetched one at a time with selectSyncEventByOffset(i, 1), and the event at offset i
    // gets ID i+1, e.g. offset 2 gets ID 3.
    for (int i = 0; i < count; i++) {
      try {
        List<SyncEvent> events = migrationDao.selectSyncEventByOffset(i, 1);
        
        if (!events.isEmpty()) {
          SyncEvent event = events.get(0);
          event.setId(new Long(i + 1));
          
          migrationDao.writeSyncEvent(event);
          monitor.worked(1);
        }
      }
      catch (SQLException e) {
        // A SQLException on any row ends the migration with false, so the post script does not
        // run.
        return false;
      }
    }
    
    // 3) Execute post-migration script
    success = migrationDao.executeScript(SCRIPTFILE_CREATE_ID_SYNC_LOG_POST_SCHEMA);
    // The post script's result is returned; progress is reported either way.
    monitor.worked(1);
    
    System.out.println("Datastore Cloud Sync Log table migration script completed: " + success);
    return success;
  }

  @Override
  public int getTaskCount() {
    
    if (taskCount < 0) {
      DatastoreMigrationDao migrationDao = getDatastoreMigrationDao();

      
      boolean value = migrationDao.tableContainsColumn(SYNC_LOG_TABLE, ID_COLUMN);
      
      if (value) {
        taskCount = 0;
      }
      else {
        taskCount = 2; // for pre and post SQL files
        // For example 10 log rows give 12: the pre and post steps plus one worked(1) per row
        // written in migrate.
        taskCount += migrationDao.queryForCount(COUNT_ALL_SYNC_LOG);
      }
    }
    
    return taskCount;
  }

}
