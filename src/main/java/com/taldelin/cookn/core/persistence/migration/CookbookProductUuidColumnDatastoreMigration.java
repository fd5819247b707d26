/*
 * Adds a PRODUCT_UUID column to the COOKBOOK table with a plugin SQL script when the column is
 * missing. isMigrated inspects the column names of a select on COOKBOOK, keeps the result in
 * productUuidFound and caches its answer. migrate runs the script only when that flag says the
 * column is missing. isMigrated must therefore run first: until it does, the flag is null and
 * unboxing it in migrate throws a NullPointerException.
 */
package com.taldelin.cookn.core.persistence.migration;

import com.taldelin.cookn.core.persistence.dao.DatastoreMigrationDao;
import com.taldelin.cookn.core.service.DatastoreMigrationService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.eclipse.core.runtime.IProgressMonitor;

public class CookbookProductUuidColumnDatastoreMigration extends AbstractIbatisDatastoreMigration implements DatastoreMigrationService.DatastoreMigration {

	private final static String SELECT_COOKBOOK = "select * from COOKBOOK"; //$NON-NLS-1$
	private final static String PRODUCT_UUID = "PRODUCT_UUID"; //$NON-NLS-1$
	private final static String SCRIPTFILE_CREATE_COLUMN = "platform:/plugin/com.taldelin.cookn.core/resources/persistence/migrate_cookbook.sql"; //$NON-NLS-1$

	private Boolean isMigrated = null;
	/**
	 * Written by isMigrated and read by migrate; null until isMigrated has run.
	 */
	private Boolean productUuidFound = null;

	public int getTaskCount() {
		return 1;
	}

	public boolean isMigrated() {
		if (isMigrated == null) {
			
			try {
				productUuidFound = false;

				Connection conn = getDatastoreMigrationDao().getConnection();
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(SELECT_COOKBOOK);
				ResultSetMetaData rsm = rs.getMetaData();

				for (int i = 1; i <= rsm.getColumnCount(); i++) {
					String columnName = rsm.getColumnName(i);

					// The match ignores case, so "product_uuid" also counts.
					if (columnName.equalsIgnoreCase(PRODUCT_UUID)) {
						productUuidFound = true;
					} 
				}
				conn.close();
				
				isMigrated = productUuidFound;
				
			} catch (SQLException e) {
				e.printStackTrace(System.out);
				// productUuidFound was set to false before the query, so a later migrate call runs
				// the script.
				isMigrated = false;
			}
		}

		return isMigrated;
	}

	public boolean migrate(IProgressMonitor monitor) {
		boolean success = false;
		
		// When the column already exists, the script is skipped and the method returns false
		// without reporting work.
		if (!productUuidFound) {
			DatastoreMigrationDao migrationDao = getDatastoreMigrationDao();
			success = migrationDao.executeScript(SCRIPTFILE_CREATE_COLUMN);
			monitor.worked(1);
		}

		System.out.println("Datastore table migration script completed: " + success); //$NON-NLS-1$
		
		return success;
	}

}
