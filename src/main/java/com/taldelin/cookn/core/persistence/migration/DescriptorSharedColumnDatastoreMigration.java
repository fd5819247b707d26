/*
 * Decides whether the DESCRIPTOR table already has a column named "shared" and, if it does not,
 * runs a SQL script to add it. isMigrated runs a full-table query once, scans the result's column
 * metadata and caches the answer in a field, so later calls skip the database. migrate runs the
 * script through the DAO and reports one unit of progress.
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

public class DescriptorSharedColumnDatastoreMigration extends AbstractIbatisDatastoreMigration implements
		DatastoreMigrationService.DatastoreMigration {

	private static final String SELECT_DESCRIPTOR = "select * from DESCRIPTOR";
	private static final String SHARED = "shared";
	private static final String SCRIPTFILE_CREATE_SHARED_SCHEMA = "platform:/plugin/com.taldelin.cookn.core/resources/persistence/migrate_descriptor_shared.sql";
	/**
	 * Null until isMigrated first runs; after that it holds the cached answer for every later
	 * call.
	 */
	private Boolean isMigrated = null;

	@Override
	public int getTaskCount() {
		// The migration is a single script run, so it is reported to the monitor as one unit of
		// work.
		return 1;
	}

	@Override
	public boolean isMigrated() {
		if (isMigrated == null)
		{
			boolean sharedFound = false;
			try {
				Connection conn = getDatastoreMigrationDao().getConnection();
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(SELECT_DESCRIPTOR);
				ResultSetMetaData rsm = rs.getMetaData();
				int numcols = rsm.getColumnCount();
				// JDBC column indexes start at 1, so the loop runs from 1 through numcols
				// inclusive. Names are lower-cased before comparing, so "SHARED" or "Shared" also
				// count as found.
				for (int i = 1; i <= numcols; i++) {
					String columnName = rsm.getColumnName(i);
					if (columnName.toLowerCase().equals(SHARED)) {
						sharedFound = true;
					}
				}
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace(System.out);
				isMigrated = false;
			}
			isMigrated = sharedFound;
		}
		
		return isMigrated;
	}

	@Override
	public boolean migrate(IProgressMonitor monitor) {
		DatastoreMigrationDao migrationDao = getDatastoreMigrationDao();
		// The script is located by the platform plugin path in the constant, and the DAO's boolean
		// result becomes the migration's outcome.
		boolean success = migrationDao.executeScript(SCRIPTFILE_CREATE_SHARED_SCHEMA);
		monitor.worked(getTaskCount());
		System.out.println("Datastore table migration script completed: " + success);
		return success;
	}

}
