/*
 * Holds the migration DAO for subclasses, which read it through the protected getter; the setter
 * must run before any subclass method that reads the DAO.
 */
package com.taldelin.cookn.core.persistence.migration;

import com.taldelin.cookn.core.persistence.dao.DatastoreMigrationDao;
import com.taldelin.cookn.core.service.DatastoreMigrationService;

public abstract class AbstractIbatisDatastoreMigration implements DatastoreMigrationService.DatastoreMigration {
	
	/**
	 * Null until the setter is called.
	 */
	private DatastoreMigrationDao migrationDao;
	/**
	 * @param migrationDao the migrationDao to set
	 */
	public void setDatastoreMigrationDao(DatastoreMigrationDao migrationDao) {
		this.migrationDao = migrationDao;
	}
	/**
	 * @return the migrationDao
	 */
	protected DatastoreMigrationDao getDatastoreMigrationDao() {
		return migrationDao;
	}
	
	
}
