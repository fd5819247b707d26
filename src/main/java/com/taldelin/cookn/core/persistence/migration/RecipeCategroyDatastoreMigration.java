/*
 * Checks whether RECIPE_CATEGORY already has all six columns the migration adds and, if not, runs
 * the column script and then sets a UUID on rows through the DAO. isMigrated reads column names
 * from the metadata of a select-all query and caches the combined result in a Boolean field.
 * migrate reports a single unit of progress whether or not the script or the UUID loop succeeded.
 */
package com.taldelin.cookn.core.persistence.migration;

import com.taldelin.cookn.core.persistence.dao.DatastoreMigrationDao;
import com.taldelin.cookn.core.service.DatastoreMigrationService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Adds the ordering, counting, timestamp and uuid columns to RECIPE_CATEGORY by script, then
 * gives every row a uuid.
 */
public class RecipeCategroyDatastoreMigration extends AbstractIbatisDatastoreMigration 
    implements DatastoreMigrationService.DatastoreMigration {

  // Statics
  private static final String SELECT_RECIPE_CATEGORY = "select * from RECIPE_CATEGORY";
  /**
   * These names are lower case because isMigrated lower-cases each metadata column name before
   * comparing.
   */
  private static final String _UUID = "uuid";
  private static final String DISPLAY_ORDER = "display_order";
  private static final String VIEW_COUNT = "view_count";
  private static final String CREATED_DATE_TIME = "created_datetime";
  private static final String MOEDIFIED_DATE_TIME = "modified_datetime";
  private static final String VIEWED_DATE_TIME = "viewed_datetime";
  private static final String SCRIPTFILE_CREATE_COLUMNS = 
      "platform:/plugin/com.taldelin.cookn.core/resources/persistence/migrate_recipe_category.sql";
  
  // Members
  private Boolean isMigrated = null;
  
  
  @Override
  public int getTaskCount() {
    return 1;
  }

  @Override
  public boolean isMigrated() {
    // The check runs once; after that the cached Boolean is returned.
    if (isMigrated == null) {
      boolean displayOrderFound = false;
      boolean uuidFound = false;
      boolean viewCountFound = false;
      boolean createdDateTimeFound = false;
      boolean moedifiedDateTimeFound = false;
      boolean viewDateTimeFound = false;
      
      try {
        Connection conn = getDatastoreMigrationDao().getConnection();
        Statement stmt = conn.createStatement();
        
        // The query is run only for its ResultSetMetaData; no rows are read, so an empty table
        // still yields the full column list.
        ResultSet rs = stmt.executeQuery(SELECT_RECIPE_CATEGORY);
        ResultSetMetaData rsm = rs.getMetaData();
        
        // JDBC column indexes start at 1, hence the 1 to getColumnCount range. Each name matches
        // at most one branch, and columns not listed are ignored.
        for (int i = 1; i <= rsm.getColumnCount(); i++) {
          String columnName = rsm.getColumnName(i);
          
          if (columnName.toLowerCase().equals(DISPLAY_ORDER)) {
            displayOrderFound = true;
          }
          else if (columnName.toLowerCase().equals(VIEW_COUNT)) {
            viewCountFound = true;
          }
          else if (columnName.toLowerCase().equals(CREATED_DATE_TIME)) {
            createdDateTimeFound = true;
          }
          else if (columnName.toLowerCase().equals(MOEDIFIED_DATE_TIME)) {
            moedifiedDateTimeFound = true;
          }
          else if (columnName.toLowerCase().equals(VIEWED_DATE_TIME)) {
            viewDateTimeFound = true;
          }
          else if (columnName.toLowerCase().equals(_UUID)) {
            uuidFound = true;
          }
        }
        conn.close();
        
        // All six must be present; for example a table with uuid but no view_count gives false.
        isMigrated = (displayOrderFound && 
                      viewCountFound &&
                      createdDateTimeFound &&
                      moedifiedDateTimeFound &&
                      viewDateTimeFound &&
                      uuidFound);
      }
      catch (SQLException e) {
        e.printStackTrace(System.out);
        // A failed query, for example because RECIPE_CATEGORY does not exist, counts as not
        // migrated.
        isMigrated = false;
      }
    }
    
    return isMigrated;
  }

  @Override
  public boolean migrate(IProgressMonitor monitor) {
    DatastoreMigrationDao migrationDao = getDatastoreMigrationDao();
    
    // A false script result is kept, but the UUID loop still runs; an SQLException in the loop
    // also turns success to false.
    boolean success = migrationDao.executeScript(SCRIPTFILE_CREATE_COLUMNS);
    try {
      // Each membership gets a uuid; the rows read are the ones still without one, so the next
      // is always the first.
      for (int count = migrationDao.getRecipeCategoriesCount(); count > 0; count--) {
        // The first map returned for argument 0 is reused as the update parameters, with a fresh
        // random UUID under the key UUID. The count taken before the loop fixes the number of
        // updates, e.g. 3 rows give 3 update calls.
        Map params = migrationDao.getRecipeCategory(0).get(0);
        params.put("UUID", UUID.randomUUID().toString());
        migrationDao.updateRecipeCategoryUuid(params);
      }
    }
    catch (SQLException e) {
      e.printStackTrace(System.out);
      success = false;
    }
    // Progress is reported once, whatever the outcome.
    monitor.worked(1);
    
    System.out.println("Datastore table migration script completed: " + success);
    return success;
  }

}
