/*
 * Checks whether DISPLAY_ORDER in the DESCRIPTOR table has the SQL DOUBLE type and, if not, runs a
 * plugin script to migrate the table. isMigrated reads the column's type from the metadata of a
 * query that selects only that column, then caches the answer. migrate executes the script through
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
import java.sql.Types;

import org.eclipse.core.runtime.IProgressMonitor;

public class DescriptorDisplayOrderDatastoreMigration extends AbstractIbatisDatastoreMigration implements DatastoreMigrationService.DatastoreMigration {

	/**
	 * Selecting only this column means a missing column makes the query fail, and the catch then
	 * reports not migrated.
	 */
	private final static String SELECT_DISPLAY_ORDER = "select DISPLAY_ORDER from DESCRIPTOR"; //$NON-NLS-1$
	private final static String DISPLAY_ORDER = "display_order"; //$NON-NLS-1$
	private final static String SCRIPTFILE_CREATE_SYNC_SCHEMA = "platform:/plugin/com.taldelin.cookn.core/resources/persistence/migrate_descriptor.sql"; //$NON-NLS-1$

	private Boolean isMigrated = null;

	public int getTaskCount() {
		return 1;
	}

	public boolean isMigrated() {
		if (isMigrated == null) {
			try {
				Connection conn = getDatastoreMigrationDao().getConnection();
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(SELECT_DISPLAY_ORDER);
				ResultSetMetaData rsm = rs.getMetaData();

				for (int i = 1; i <= rsm.getColumnCount(); i++) {
					String columnName = rsm.getColumnName(i);

					// Names are lowercased before comparing, so "DISPLAY_ORDER" matches.
					if (columnName.toLowerCase().equals(DISPLAY_ORDER)) {
						int type = rsm.getColumnType(i);

						// Any other type, such as INTEGER, means the script still has to run.
						if (type == Types.DOUBLE) {
							isMigrated = true;
						} else {
							isMigrated = false;
						}
					}
				}
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace(System.out);
				// An SQL error counts as not migrated, and the cached false makes migrate run the
				// script.
				isMigrated = false;
			}
		}

		return isMigrated;
	}

	public boolean migrate(IProgressMonitor monitor) {
		DatastoreMigrationDao migrationDao = getDatastoreMigrationDao();
		// The result is whatever the DAO reports for the script; the column type is not checked
		// again.
		boolean success = migrationDao.executeScript(SCRIPTFILE_CREATE_SYNC_SCHEMA);
		monitor.worked(1);

		System.out.println("Datastore table migration script completed: " + success); //$NON-NLS-1$
		return success;
	}

}
