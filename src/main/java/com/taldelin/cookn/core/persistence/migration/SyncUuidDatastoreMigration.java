package com.taldelin.cookn.core.persistence.migration;

import com.taldelin.cookn.core.perfmon.EventTimer;
import com.taldelin.cookn.core.persistence.dao.DatastoreMigrationDao;
import com.taldelin.cookn.core.persistence.ibatis.dao.SyncDaoImpl;
import com.taldelin.cookn.core.service.DatastoreMigrationService;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This class is responsible for migrating the datastore with respect to UUID values for synchronizable
 * data across multiple synchronization partners.
 * 
 */
public class SyncUuidDatastoreMigration extends AbstractIbatisDatastoreMigration implements DatastoreMigrationService.DatastoreMigration {
	
	private static final String COUNT_ALL_DESCRIPTORS   = "sync.select.countAllDescriptors";
	private static final String COUNT_NULL_DESCRIPTORS  = "sync.select.countNullDescriptors";
	private static final String COUNT_ALL_BRANDS        = "sync.select.countAllBrands";
	private static final String COUNT_NULL_BRANDS       = "sync.select.countNullBrands";
	private static final String COUNT_ALL_FOODS         = "sync.select.countAllFoods";
	private static final String COUNT_NULL_FOODS        = "sync.select.countNullFoods";
	private static final String COUNT_ALL_FOOD_GROUPS   = "sync.select.countAllGroups";
	private static final String COUNT_NULL_FOOD_GROUPS  = "sync.select.countNullGroups";
	private static final String COUNT_ALL_UNITS         = "sync.select.countAllUnits";
	private static final String COUNT_NULL_UNITS        = "sync.select.countNullUnits";
	private static final String COUNT_ALL_LABELS        = "sync.select.countAllLabels";
	private static final String COUNT_NULL_LABELS       = "sync.select.countNullLabels";
	
	private static final String FIND_ALL_DESCRIPTOR_IDS   = "sync.select.allDescriptorIds";
	private static final String FIND_NULL_DESCRIPTOR_IDS  = "sync.select.nullDescriptorIds";
	private static final String FIND_ALL_BRAND_IDS        = "sync.select.allBrandIds";
	private static final String FIND_NULL_BRAND_IDS       = "sync.select.nullBrandIds";
	private static final String FIND_ALL_FOOD_IDS         = "sync.select.allFoodIds";
	private static final String FIND_NULL_FOOD_IDS        = "sync.select.nullFoodIds";
	private static final String FIND_ALL_GROUP_IDS        = "sync.select.allGroupIds";
	private static final String FIND_NULL_GROUP_IDS       = "sync.select.nullGroupIds";
	private static final String FIND_ALL_LABEL_IDS        = "sync.select.allLablelIds";		
	private static final String FIND_NULL_LABEL_IDS       = "sync.select.nullLablelIds";		
	private static final String FIND_ALL_UNIT_IDS         = "sync.select.allUnitIds";		
	private static final String FIND_NULL_UNIT_IDS        = "sync.select.nullUnitIds";
	
	private static final String UPDATE_UUID_FOR_DESCRIPTOR_ID = "sync.updateUuidForDescriptorId";
	private static final String UPDATE_UUID_FOR_BRAND_ID      = "sync.updateUuidForBrandId";
	private static final String UPDATE_UUID_FOR_LABEL_ID      = "sync.updateUuidForLabelId";
	private static final String UPDATE_UUID_FOR_FOOD_ID       = "sync.updateUuidForFoodId";
	private static final String UPDATE_UUID_FOR_GROUP_ID      = "sync.updateUuidForGroupId";
	private static final String UPDATE_UUID_FOR_UNIT_ID       = "sync.updateUuidForUnitId";
	
	private static final String DESCRIPTOR_TABLE    = 
		"DESCRIPTOR";
	private static final String BRAND_TABLE         = 
		"BRAND";
	private static final String FOOD_TABLE          = 
		"FOOD";
	private static final String FOOD_GROUP_TABLE    = 
		"FOOD_GROUP";
	private static final String UNIT_TABLE          = 
		"UNIT";
	private static final String LABEL_TABLE         = 
		"LABEL";
	
	private static final String UUID_COLUMN         = 
		"UUID";

	/**
	 * Number of ids fetched per query; with 250 rows the blocks hold 100, 100, 50 and then 0,
	 * which ends the loop.
	 */
	private static final int BLOCK_SIZE = 100; 

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isMigrated() {
	    // If the task count is < 1, then either:
	    // 1) There was never a migration necessary, or
	    // 2) We finished the migration and there are no outstanding records to migrate 
		if (getTaskCount() < 1) {
			return true;
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean migrate(IProgressMonitor monitor) {
		
		DatastoreMigrationDao migrationDao = this.getDatastoreMigrationDao();
        EventTimer perfLog = new EventTimer(6, "Generate UUID values");
        try {
            // Perform the updates for each table. We use slightly different semantics depending on whether the
            // 'uuid' column has been created or not.
            if (migrationDao.tableContainsColumn(DESCRIPTOR_TABLE, UUID_COLUMN)) {
                // The table already has the UUID column, so we have to avoid iterating over UUID values that have already been set.
                // Choose the select statement that only returns descriptor ids that do not have a uuid value already assigned. Do
                // not skip rows before filling the block since we are implicitly skipping records as we iterate them (and their value
                // is no longer null). To avoid issues, always get the first BLOCK_SIZE number of records after those whose update failed.
                writeUuidValues(FIND_NULL_DESCRIPTOR_IDS, UPDATE_UUID_FOR_DESCRIPTOR_ID, monitor, false);
            }
            else {
                // The table does not yet have the UUID column, so we select all descriptor ids to be updated. We cannot simply query
                // records of the UUID column that are null since they haven't been created yet.
                // After each block we slide to the next block of rows.
                writeUuidValues(FIND_ALL_DESCRIPTOR_IDS, UPDATE_UUID_FOR_DESCRIPTOR_ID, monitor, true);
            }
            // One elapsed event per table; the six tables match the six events the timer was
            // created with.
            perfLog.eventElapsed();
            
            // Repeat for the brand table rows
            if (migrationDao.tableContainsColumn(BRAND_TABLE, UUID_COLUMN)) {
                writeUuidValues(FIND_NULL_BRAND_IDS, UPDATE_UUID_FOR_BRAND_ID, monitor, false);
            }
            else {
                writeUuidValues(FIND_ALL_BRAND_IDS, UPDATE_UUID_FOR_BRAND_ID, monitor, true);
            }
            perfLog.eventElapsed();
            
            // Repeat for the food table rows
            if (migrationDao.tableContainsColumn(FOOD_TABLE, UUID_COLUMN)) {
                writeUuidValues(FIND_NULL_FOOD_IDS, UPDATE_UUID_FOR_FOOD_ID, monitor, false);
            }
            else {
                writeUuidValues(FIND_ALL_FOOD_IDS, UPDATE_UUID_FOR_FOOD_ID, monitor, true);
            }
            perfLog.eventElapsed();
            
            // Repeat for the food group table rows
            if (migrationDao.tableContainsColumn(FOOD_GROUP_TABLE, UUID_COLUMN)) {
                writeUuidValues(FIND_NULL_GROUP_IDS, UPDATE_UUID_FOR_GROUP_ID, monitor, false);
            }
            else {
                writeUuidValues(FIND_ALL_GROUP_IDS, UPDATE_UUID_FOR_GROUP_ID, monitor, true);
            }
            perfLog.eventElapsed();
            
            // Repeat for the unit table rows
            if (migrationDao.tableContainsColumn(UNIT_TABLE, UUID_COLUMN)) {
                writeUuidValues(FIND_NULL_UNIT_IDS, UPDATE_UUID_FOR_UNIT_ID, monitor, false);
            }
            else {
                writeUuidValues(FIND_ALL_UNIT_IDS, UPDATE_UUID_FOR_UNIT_ID, monitor, true);
            }
            perfLog.eventElapsed();
            
            // Repeat for the label table rows
            if (migrationDao.tableContainsColumn(LABEL_TABLE, UUID_COLUMN)) {
                writeUuidValues(FIND_NULL_LABEL_IDS, UPDATE_UUID_FOR_LABEL_ID, monitor, false);
            }
            else {
                writeUuidValues(FIND_ALL_LABEL_IDS, UPDATE_UUID_FOR_LABEL_ID, monitor, true);
            }
            perfLog.eventElapsed();
        }
        catch (SQLException sqle) {
            sqle.printStackTrace();
            return false;
        } finally {
            System.out.println(perfLog);
        }
		
		return true;
	}

	/**
	 * -1 means not yet computed; the value is calculated once and then reused.
	 */
	private int taskCount = -1;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getTaskCount() {
		
	    // We first calculate the number of outstanding rows to convert between all tables that require
	    // a 'uuid' value. If the uuid column has already been created, we do the operations based on
	    // 'is null', otherwise we do the operation on number of all rows within the table (assuming
	    // none have a uuid value).
	    if (taskCount < 0) {
	        
    		DatastoreMigrationDao migrationDao = this.getDatastoreMigrationDao();
    		
            taskCount = 0;
            // If the DESCRIPTOR table already has the uuid column, count the number of rows
            // with a null uuid value. Otherwise, count all descriptor rows!
            taskCount += (migrationDao.tableContainsColumn(DESCRIPTOR_TABLE, UUID_COLUMN)) ?
	            migrationDao.queryForCount(COUNT_NULL_DESCRIPTORS) :
	            migrationDao.queryForCount(COUNT_ALL_DESCRIPTORS);
            
            // Repeat for the BRAND table
            taskCount += (migrationDao.tableContainsColumn(BRAND_TABLE, UUID_COLUMN)) ?
    	        migrationDao.queryForCount(COUNT_NULL_BRANDS) :
    	        migrationDao.queryForCount(COUNT_ALL_BRANDS);

    	    // Repeat for the FOOD table
            taskCount += (migrationDao.tableContainsColumn(FOOD_TABLE, UUID_COLUMN)) ?
    	        migrationDao.queryForCount(COUNT_NULL_FOODS) :
    	        migrationDao.queryForCount(COUNT_ALL_FOODS);

    	    // Repeat for the FOOD_GROUP table
            taskCount += (migrationDao.tableContainsColumn(FOOD_GROUP_TABLE, UUID_COLUMN)) ?
    	        migrationDao.queryForCount(COUNT_NULL_FOOD_GROUPS) :
    	        migrationDao.queryForCount(COUNT_ALL_FOOD_GROUPS);

    	    // Repeat for the UNIT table
            taskCount += (migrationDao.tableContainsColumn(UNIT_TABLE, UUID_COLUMN)) ?
    	        migrationDao.queryForCount(COUNT_NULL_UNITS) :
    	        migrationDao.queryForCount(COUNT_ALL_UNITS);

    	    // Repeat for the LABEL table
            taskCount += (migrationDao.tableContainsColumn(LABEL_TABLE, UUID_COLUMN)) ?
    	        migrationDao.queryForCount(COUNT_NULL_LABELS) :
    	        migrationDao.queryForCount(COUNT_ALL_LABELS);
	    }
	    return taskCount;
	}
	
	/**
	 * Gives each selected row a random UUID in blocks of BLOCK_SIZE; slideBlockSkip must be true
	 * only when the id query does not shrink as rows are updated.
	 */
	private void writeUuidValues(String idStatementName, String uuidStatementName, IProgressMonitor monitor, boolean slideBlockSkip) throws SQLException {
		DatastoreMigrationDao migrationDao = this.getDatastoreMigrationDao();
		
		int block = 0;
		int blockSize = 0;
		int errors = 0;
		int processed = 0;
		
		do {
		    // When sliding, each iteration skips the blocks already handled. Otherwise the
		    // query result shrinks as rows get a uuid value, so we only skip the rows whose update failed.
		    int skips = (slideBlockSkip) ? BLOCK_SIZE * block++ : errors;
		    
		    // Get the next block of available ids
			List<Long> ids = migrationDao.queryForList(idStatementName, skips, BLOCK_SIZE);
			blockSize = (ids == null) ? 0 : ids.size();
			if (blockSize > 0) {
    		    // A single map is reused for each id; both keys are overwritten before every
    		    // update.
    		    Map<String, Object> params = new HashMap<String, Object>();
				for (Long id : ids) {
				    params.put(SyncDaoImpl.Predicates.ID.value(), id);
				    params.put(SyncDaoImpl.Predicates.UUID.value(), UUID.randomUUID().toString());
				    int rows = migrationDao.update(uuidStatementName, params);
				    if (monitor != null) {
				    	monitor.worked(1);
				    }
				    // An update that changes no row counts as an error; the row's id is still not
				    // retried within this block.
				    if (rows < 1) {
				    	errors++;
				    } else {
				        processed += rows;
				    }
				}
			}
		} while (blockSize > 0);
	    System.out.println(
        	MessageFormat.format("Datastore migration UUIDs generated [processed: {0}, errors: {1}]", processed, errors)
        );
	}
	
}
