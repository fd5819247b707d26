/*
 * Detects whether the sync schema is in place and, if not, runs one script to create it.
 * isMigrated requires both sync tables to appear in the JDBC table list and a UUID column in each
 * of six core tables, and caches the answer. migrate runs the script and reports its single
 * progress unit.
 */
package com.taldelin.cookn.core.persistence.migration;

import com.taldelin.cookn.core.persistence.dao.DatastoreMigrationDao;
import com.taldelin.cookn.core.service.DatastoreMigrationService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class SyncTableDatastoreMigration extends AbstractIbatisDatastoreMigration 
    implements DatastoreMigrationService.DatastoreMigration {

  // Statics
  private static final String SCRIPTFILE_CREATE_SYNC_SCHEMA = 
      "platform:/plugin/com.taldelin.cookn.core/resources/persistence/migrate_sync.sql";
  private static final String UUID_COLUMN = "UUID";
  
  /**
   * Double-brace initialization builds an anonymous ArrayList subclass holding the table names the
   * metadata scan must find; they are upper case to match the upper-cased metadata names.
   */
  private static final List<String> SYNC_TABLES = new ArrayList<String>() {{  
    add("CLOUD_ACCOUNT");
    add("CLOUD_SYNC_LOG");
  }};
  
  // Members
  private Boolean isMigrated = null;
  
  
  @Override
  public int getTaskCount() {
    return 1;
  }

  @Override
  public boolean isMigrated() {
    if (isMigrated == null) {
      DatastoreMigrationDao migrationDao = getDatastoreMigrationDao();
      
      try {
        final int SYNC_TABLE_COUNT = SYNC_TABLES.size();
        // Counts how many of the sync tables the scan has seen.
        short tableCount = 0;
        
        Connection conn = migrationDao.getConnection();
        ResultSet rs = conn.getMetaData().getTables(null, null, "%", new String[]{"TABLE"});
        
        try {
          while (rs.next()) {
            String tableName = rs.getString(3).toUpperCase();
            // Column 3 of a getTables row is TABLE_NAME; each match adds one.
            if (SYNC_TABLES.contains(tableName)) {
              tableCount += 1;
            }
            
            // For example finding CLOUD_ACCOUNT and then CLOUD_SYNC_LOG makes the count 2 and ends
            // the scan early.
            if (tableCount == SYNC_TABLE_COUNT) {
              break;
            }
          } 
        }
        finally {
          // Closing in finally releases the result set and connection even when reading a row
          // throws.
          rs.close();
          conn.close();
        }
        
        // Missing either sync table decides false without checking any columns.
        if (tableCount != SYNC_TABLE_COUNT) {
          isMigrated = false;
        }
        else {
          // The && chain stops at the first table lacking a UUID column, so later tables are not
          // queried.
          isMigrated = 
            migrationDao.tableContainsColumn("DESCRIPTOR", UUID_COLUMN) &&
            migrationDao.tableContainsColumn("BRAND", UUID_COLUMN) &&
            migrationDao.tableContainsColumn("FOOD", UUID_COLUMN) &&
            migrationDao.tableContainsColumn("FOOD_GROUP", UUID_COLUMN) &&
            migrationDao.tableContainsColumn("UNIT", UUID_COLUMN) &&
            migrationDao.tableContainsColumn("LABEL", UUID_COLUMN); 
        }
      }
      catch (SQLException e) {
        e.printStackTrace(System.out);
        // Any error during the check is reported as not migrated.
        isMigrated = false;
      }
    }
    
    return isMigrated;
  }

  @Override
  public boolean migrate(IProgressMonitor monitor) {
    DatastoreMigrationDao migrationDao = getDatastoreMigrationDao();
    
    boolean success = migrationDao.executeScript(SCRIPTFILE_CREATE_SYNC_SCHEMA);
    // Progress is reported once, whatever the script result.
    monitor.worked(1);
    
    System.out.println("Datastore table migration script completed: " + success);
    return success;
  }

}
