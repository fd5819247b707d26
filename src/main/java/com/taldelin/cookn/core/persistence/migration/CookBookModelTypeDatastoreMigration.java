/*
 * Corrects cookbook model types in the sync event log. The count of incorrect rows comes from a
 * named DAO query, fetched once, and decides both isMigrated and the task count. migrate runs the
 * DAO update and reports that same count as the work done.
 */
package com.taldelin.cookn.core.persistence.migration;

import com.taldelin.cookn.core.persistence.dao.DatastoreMigrationDao;
import com.taldelin.cookn.core.service.DatastoreMigrationService;

import java.sql.SQLException;

import org.eclipse.core.runtime.IProgressMonitor;

public class CookBookModelTypeDatastoreMigration extends AbstractIbatisDatastoreMigration implements DatastoreMigrationService.DatastoreMigration {

	/**
	 * The overriding setter stores the DAO here and not in the parent, so this class must use this
	 * field; the inherited getter would return null.
	 */
	private DatastoreMigrationDao migrationDao;

	/**
	 * Null until getCount first queries the DAO.
	 */
	private Integer count = null;
	private String GET_INCORRECT_COOKBOOK_SYNC_EVENT_LOG_COUNT = "migrate.integrityCheck.getIncorrectCookbookSyncEventLogCount"; 

	/* (non-Javadoc)
	 * @see com.taldelin.cookn.core.persistence.migration.AbstractIbatisDatastoreMigration#setDatastoreMigrationDao(com.taldelin.cookn.core.persistence.dao.DatastoreMigrationDao)
	 */
	@Override
	public void setDatastoreMigrationDao(DatastoreMigrationDao migrationDao) {
		this.migrationDao = migrationDao;
	}
	
	public boolean isMigrated() {
		if (getCount() < 1) {
			return true;
		}
		return false;
	}

	public int getTaskCount() {
		return getCount();
	}

	public boolean migrate(IProgressMonitor monitor) {
		try {
			int result = migrationDao.updateCookbookSyncModelType();
			// Success needs at least one updated row; an update touching zero rows returns false.
			return (result > 0);
		}
		catch (SQLException e) {
			return false;
		} 
		finally {
			// The monitor may be null here; work is reported in finally, so it is counted even
			// after an SQL error.
			if (monitor != null)
				monitor.worked(getCount());
		}
	}
	
	private int getCount() {
		if (count == null) {
			count = migrationDao.queryForCount(GET_INCORRECT_COOKBOOK_SYNC_EVENT_LOG_COUNT);
		}
		
		// A null count from the DAO is read as zero, which makes isMigrated true and the task
		// count 0.
		return count == null? 0: count.intValue();
	}
}
