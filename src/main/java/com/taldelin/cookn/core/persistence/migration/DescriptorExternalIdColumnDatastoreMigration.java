/*
 * Adds an external_id column to the DESCRIPTOR table with a plugin SQL script. isMigrated and
 * migrate share one helper that scans the column names of a select on DESCRIPTOR. isMigrated
 * caches the helper's answer. migrate runs the script and, if the script fails, calls the helper
 * again and counts an existing column as success.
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

/**
 * Adds the external_id column to the DESCRIPTOR table during an upgrade.
 */
public class DescriptorExternalIdColumnDatastoreMigration extends AbstractIbatisDatastoreMigration implements DatastoreMigrationService.DatastoreMigration {

	private final static String SELECT_DESCRIPTOR = "select * from DESCRIPTOR"; //$NON-NLS-1$
	private final static String EXTERNAL_ID = "external_id"; //$NON-NLS-1$
	private final static String SCRIPTFILE_CREATE_PUBLISHED_SCHEMA = "platform:/plugin/com.taldelin.cookn.core/resources/persistence/migrate_descriptor_external_id.sql"; //$NON-NLS-1$

	private Boolean isMigrated = null;

	public int getTaskCount() {
		return 1;
	}

	public boolean isMigrated() {
		if (isMigrated == null) {
			// Starts false, so an error inside the helper leaves it false.
			boolean externalIdFound = false;

			try {
				externalIdFound = getExternalIdFound(externalIdFound);
			} catch (SQLException e) {
				e.printStackTrace(System.out);
				isMigrated = false;
			}

			// Replaces the false set in the catch; both give false after an error, because
			// externalIdFound was never set to true.
			isMigrated = externalIdFound;
		}

		return isMigrated;
	}

	/**
	 * @param externalIdFound
	 * @return external id found state
	 * @throws SQLException
	 */
	private boolean getExternalIdFound(boolean externalIdFound) throws SQLException {
		// The passed-in value is returned unchanged unless a column named external_id, in any
		// case, is found.
		boolean value = externalIdFound;
		Connection conn = getDatastoreMigrationDao().getConnection();
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery(SELECT_DESCRIPTOR);
		ResultSetMetaData rsm = rs.getMetaData();

		// JDBC column indexes start at 1.
		for (int i = 1; i <= rsm.getColumnCount(); i++) {
			String columnName = rsm.getColumnName(i);

			if (columnName.toLowerCase().equals(EXTERNAL_ID)) {
				value = true;
			}
		}
		conn.close();
		return value;
	}

	public boolean migrate(IProgressMonitor monitor) {
		DatastoreMigrationDao migrationDao = getDatastoreMigrationDao();
		boolean success = migrationDao.executeScript(SCRIPTFILE_CREATE_PUBLISHED_SCHEMA);

		if (!success) {
			// Check if the migration was already executed.
			try {
				boolean externalIdFound = this.getExternalIdFound(false);
				success = externalIdFound;
			} catch (SQLException e) {
				// An error while rechecking leaves success false.
				e.printStackTrace();
			}
		}

		// Work is reported whether the script succeeded or not.
		monitor.worked(1);

		System.out.println("Datastore table migration script completed: " + success);
		
		return success;
	}

}
