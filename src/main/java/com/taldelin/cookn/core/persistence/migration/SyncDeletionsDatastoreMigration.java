/*
 * Creates the SYNC_DELETIONS table when the database does not already list it. isMigrated scans
 * the JDBC table list once and caches the result. migrate runs one script through the DAO and
 * reports its single progress unit only when the script succeeds.
 */
package com.taldelin.cookn.core.persistence.migration;

import com.taldelin.cookn.core.persistence.dao.DatastoreMigrationDao;
import com.taldelin.cookn.core.service.DatastoreMigrationService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.eclipse.core.runtime.IProgressMonitor;

public class SyncDeletionsDatastoreMigration extends AbstractIbatisDatastoreMigration
    implements DatastoreMigrationService.DatastoreMigration {

  // Statics
  private static final String SYNC_DELETIONS_TABLE = "SYNC_DELETIONS";
  
  private static final String SCRIPTFILE_CREATE_SYNC_DELETIONS_SCHEMA = 
      "platform:/plugin/com.taldelin.cookn.core/resources/persistence/migrate_cloud_sync_deletions.sql";
  
  // Members
  private Boolean isMigrated = null;

  @Override
  public boolean isMigrated() {
    if (isMigrated == null) {
      DatastoreMigrationDao migrationDao = getDatastoreMigrationDao();
      
      // Starts as false before the scan, so a table list without SYNC_DELETIONS leaves it false.
      isMigrated = false;
      
      try {
        Connection conn = migrationDao.getConnection();
        ResultSet rs = conn.getMetaData().getTables(null, null, "%", new String[]{"TABLE"});
        
        try {
          while (rs.next()) {
            // Column 3 of a getTables row is TABLE_NAME. The loop has no break, so every table row
            // is read even after a match.
            String tableName = rs.getString(3).toUpperCase();
            if (SYNC_DELETIONS_TABLE.equalsIgnoreCase(tableName)) {
              isMigrated = true;
            }
          } 
        }
        finally {
          // Closing in finally releases the result set and connection even when reading a row
          // throws.
          rs.close();
          conn.close();
        }
      }
      catch (SQLException e) {
        e.printStackTrace(System.out);
        // Any metadata error is reported as not migrated.
        isMigrated = false;
      }
    }
    
    return isMigrated;
  }

  @Override
  public boolean migrate(IProgressMonitor monitor) {
    DatastoreMigrationDao migrationDao = getDatastoreMigrationDao();
    
    boolean success = migrationDao.executeScript(SCRIPTFILE_CREATE_SYNC_DELETIONS_SCHEMA);
    // On a failed script it returns before monitor.worked, so no progress is reported.
    if (!success) {
      return false;
    }
    
    monitor.worked(1);
    
    System.out.println("Datastore Sync Deletions table script completed: " + success);
    return success;
  }

  @Override
  public int getTaskCount() {
    // One unit, matching the single worked(1) in migrate.
    return 1;
  }

}
