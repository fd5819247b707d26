/*
 * Checks whether the CLOUD_ACCOUNT table has first, middle and last name columns and, if it does
 * not, runs a migration SQL script from the core plugin. isMigrated reads the column names from
 * the metadata of a select on the table and caches the answer. migrate executes the script through
 * the DAO and reports one unit of work.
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

public class CloudAccountDatastoreMigration extends AbstractIbatisDatastoreMigration implements DatastoreMigrationService.DatastoreMigration {

	private static final String SELECT_CLOUD_ACCOUNT = "select * from CLOUD_ACCOUNT";
	private static final String FIRST_NAME = "first_name";
	private static final String MIDDLE_NAME = "middle_name";
	private static final String LAST_NAME = "last_name";
	private final static String SCRIPTFILE_CREATE_SYNC_SCHEMA = "platform:/plugin/com.taldelin.cookn.core/resources/persistence/migrate_cloud_account.sql";

	/**
	 * Null until isMigrated first runs; after that the cached answer is returned without touching
	 * the database.
	 */
	private Boolean isMigrated = null;

	public int getTaskCount() {
		// The script runs as one unit, so the task count is fixed at 1.
		return 1;
	}

	public boolean isMigrated() {
		if (isMigrated == null) {
			boolean firstNameFound = false;
			boolean lastNameFound = false;
			boolean middleNameFound = false;

			try {
				Connection conn = getDatastoreMigrationDao().getConnection();
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(SELECT_CLOUD_ACCOUNT);
				ResultSetMetaData rsm = rs.getMetaData();

				// JDBC column indexes start at 1; names are lowercased before comparing, so
				// "FIRST_NAME" also matches.
				for (int i = 1; i <= rsm.getColumnCount(); i++) {
					String columnName = rsm.getColumnName(i);

					if (columnName.toLowerCase().equals(FIRST_NAME)) {
						firstNameFound = true;
					} else if (columnName.toLowerCase().equals(MIDDLE_NAME)) {
						middleNameFound = true;
					} else if (columnName.toLowerCase().equals(LAST_NAME)) {
						lastNameFound = true;
					}
				}
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace(System.out);
				// The assignment after the catch replaces this value, so after an error the result
				// is true only if all three columns were seen before the failure.
				isMigrated = false;
			}

			// All three columns must exist; a table with only first and last name still counts as
			// unmigrated.
			isMigrated =firstNameFound && lastNameFound && middleNameFound;
		}

		return isMigrated;
	}

	public boolean migrate(IProgressMonitor monitor) {
		DatastoreMigrationDao migrationDao = getDatastoreMigrationDao();
		// The result is whatever the DAO reports for the script; the columns are not checked again
		// afterwards.
		boolean success = migrationDao.executeScript(SCRIPTFILE_CREATE_SYNC_SCHEMA);
		monitor.worked(1);

		System.out.println("Datastore table migration script completed: " + success);
		return success;
	}

}
