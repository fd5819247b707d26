/*
 * Adds a PRODUCT_UUID column to the COOKBOOK table with a plugin SQL script. isMigrated scans the
 * column names from the metadata of a select on COOKBOOK and caches whether the column exists.
 * migrate always executes the script and reports one unit of work; it does not consult the cached
 * check.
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

public class CookbookProductUuidDatastoreMigration extends AbstractIbatisDatastoreMigration implements DatastoreMigrationService.DatastoreMigration {

	private final static String SELECT_COOKBOOK = "select * from COOKBOOK"; //$NON-NLS-1$
	private final static String PRODUCT_UUID = "PRODUCT_UUID"; //$NON-NLS-1$
	private final static String SCRIPTFILE_CREATE_COLUMN = "platform:/plugin/com.taldelin.cookn.core/resources/persistence/migrate_cookbook.sql"; //$NON-NLS-1$

	private Boolean isMigrated = null;

	public int getTaskCount() {
		return 1;
	}

	public boolean isMigrated() {
		if (isMigrated == null) {
			boolean productUuidFound = false;

			try {
				Connection conn = getDatastoreMigrationDao().getConnection();
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(SELECT_COOKBOOK);
				ResultSetMetaData rsm = rs.getMetaData();

				for (int i = 1; i <= rsm.getColumnCount(); i++) {
					String columnName = rsm.getColumnName(i);

					if (columnName.equalsIgnoreCase(PRODUCT_UUID)) {
						productUuidFound = true;
					} 
				}
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace(System.out);
				// The assignment after the catch replaces this, so after an error the result is
				// whatever the scan found before the failure, usually false.
				isMigrated = false;
			}

			// True only if some column name equals PRODUCT_UUID, ignoring case.
			isMigrated =productUuidFound;
		}

		return isMigrated;
	}

	public boolean migrate(IProgressMonitor monitor) {
		DatastoreMigrationDao migrationDao = getDatastoreMigrationDao();
		// Runs unconditionally, so calling migrate when the column exists leaves the outcome to
		// the script and the DAO.
		boolean success = migrationDao.executeScript(SCRIPTFILE_CREATE_COLUMN);
		monitor.worked(1);

		System.out.println("Datastore table migration script completed: " + success); //$NON-NLS-1$
		return success;
	}

}
