/*
 * Adds a published column to the DESCRIPTOR table with a plugin SQL script. isMigrated scans the
 * column names from the metadata of a select on DESCRIPTOR and caches whether the column exists.
 * migrate always executes the script, reports one unit of work and returns the DAO's result.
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
 * Adds the published column to the DESCRIPTOR table during an upgrade.
 */
public class DescriptorPublishedColumnDatastoreMigration extends AbstractIbatisDatastoreMigration implements DatastoreMigrationService.DatastoreMigration {

	private final static String SELECT_DESCRIPTOR = "select * from DESCRIPTOR"; //$NON-NLS-1$
	private final static String PUBLISHED = "published"; //$NON-NLS-1$
	private final static String SCRIPTFILE_CREATE_PUBLISHED_SCHEMA = "platform:/plugin/com.taldelin.cookn.core/resources/persistence/migrate_descriptor_published.sql"; //$NON-NLS-1$

	/**
	 * Null until isMigrated first runs; later calls return the cached answer.
	 */
	private Boolean isMigrated = null;

	public int getTaskCount() {
		return 1;
	}

	public boolean isMigrated() {
		if (isMigrated == null) {
			boolean publishedFound = false;

			try {
				Connection conn = getDatastoreMigrationDao().getConnection();
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(SELECT_DESCRIPTOR);
				ResultSetMetaData rsm = rs.getMetaData();

				for (int i = 1; i <= rsm.getColumnCount(); i++) {
					String columnName = rsm.getColumnName(i);

					// Names are lowercased before comparing, so "PUBLISHED" also matches.
					if (columnName.toLowerCase().equals(PUBLISHED)) {
						publishedFound = true;
					} 
				}
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace(System.out);
				// The assignment after the catch replaces this, so after an error the result is
				// whatever the scan found before the failure.
				isMigrated = false;
			}

			// True only if some column is named published, in any case.
			isMigrated =publishedFound;
		}

		return isMigrated;
	}

	public boolean migrate(IProgressMonitor monitor) {
		DatastoreMigrationDao migrationDao = getDatastoreMigrationDao();
		// Runs whether or not the column exists, and the result is not rechecked against the
		// table.
		boolean success = migrationDao.executeScript(SCRIPTFILE_CREATE_PUBLISHED_SCHEMA);
		monitor.worked(1);

		System.out.println("Datastore table migration script completed: " + success); //$NON-NLS-1$
		
		return success;
	}

}
