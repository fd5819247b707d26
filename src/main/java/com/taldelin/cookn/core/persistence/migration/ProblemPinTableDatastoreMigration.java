/*
 * Decides whether the PROBLEM_PIN table exists and, if not, creates it by running one migration
 * script. isMigrated scans the JDBC table list once and caches the answer in the isMigrated field,
 * so later calls do not touch the database. migrate runs the script through the datastore
 * migration DAO and reports one unit of progress, matching the count from getTaskCount.
 */
package com.taldelin.cookn.core.persistence.migration;

import com.taldelin.cookn.core.persistence.dao.DatastoreMigrationDao;
import com.taldelin.cookn.core.service.DatastoreMigrationService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.eclipse.core.runtime.IProgressMonitor;

public class ProblemPinTableDatastoreMigration extends AbstractIbatisDatastoreMigration 
    implements DatastoreMigrationService.DatastoreMigration {

  // Statics
  private static final String SCRIPTFILE_CREATE_SYNC_SCHEMA = 
      "platform:/plugin/com.taldelin.cookn.core/resources/persistence/migrate_problem_pin.sql";
  private static final String UUID_COLUMN = "UUID";
  private static final String PROBLEM_PIN_TABLE_NAME = "PROBLEM_PIN";
  
  // Members
  private Boolean isMigrated = null;
  
  
  @Override
  public int getTaskCount() {
    // One unit, matching the single monitor.worked(1) in migrate.
    return 1;
  }

  @Override
  public boolean isMigrated() {
    // null means not yet checked; the shown code never resets it, so a migrate call afterwards
    // does not refresh the cached answer.
    if (isMigrated == null) {
      DatastoreMigrationDao migrationDao = getDatastoreMigrationDao();
      
      try {
        Connection conn = migrationDao.getConnection();
        ResultSet rs = conn.getMetaData().getTables(null, null, "%", new String[]{"TABLE"});
        
        try {
          isMigrated = false;
          
          while (rs.next()) {
            // Column 3 of a getTables row is TABLE_NAME; upper-casing lets a name stored as
            // problem_pin match.
            String tableName = rs.getString(3).toUpperCase();
            if (PROBLEM_PIN_TABLE_NAME.equals(tableName)) {
              isMigrated = true;
              break;
            }
          } 
        }
        finally {
          // Closing in finally releases the result set and connection even when reading a row
          // throws; the SQLException still reaches the catch below.
          rs.close();
          conn.close();
        }
      }
      catch (SQLException e) {
        e.printStackTrace(System.out);
        // Any metadata error is reported as the table being absent.
        isMigrated = false;
      }
    }
    
    return isMigrated;
  }

  @Override
  public boolean migrate(IProgressMonitor monitor) {
    DatastoreMigrationDao migrationDao = getDatastoreMigrationDao();
    
    boolean success = migrationDao.executeScript(SCRIPTFILE_CREATE_SYNC_SCHEMA);
    monitor.worked(1);
    
    System.out.println("Datastore table migration script completed: " + success);
    return success;
  }

}
