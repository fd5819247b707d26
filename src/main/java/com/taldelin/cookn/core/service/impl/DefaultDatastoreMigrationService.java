package com.taldelin.cookn.core.service.impl;

import com.taldelin.cookn.core.service.DatastoreMigrationService;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs an ordered list of migrations. Only the migrations that are not yet applied are run or
 * counted.
 */
public class DefaultDatastoreMigrationService implements
		DatastoreMigrationService
{
	private List<DatastoreMigration> migrations;
	
	/**
	 * @param migrations the migrations to set
	 */
	public void setMigrations(List<DatastoreMigration> migrations)
	{
		this.migrations = migrations;
	}

	/**
	 * Runs each pending migration in list order. The monitor may be null.
	 */
	@Override
	public boolean performMigration(IProgressMonitor monitor)
	{
		boolean result = false;
		
		int taskCount = 0;
		for (DatastoreMigration migration : migrations)
			if (!migration.isMigrated())
				taskCount = taskCount + migration.getTaskCount();
		
		if (monitor != null) monitor.beginTask("Migrating data...", taskCount); 
		
		for (DatastoreMigration migration : migrations)
		{
			if (!migration.isMigrated())
			{
				result = migration.migrate(monitor) || result;
			}
		}
		
		return result;
	}

	@Override
	public boolean isMigrated()
	{
		// With an empty list the result is true.
		for (DatastoreMigration migration : migrations)
			if (!migration.isMigrated())
				return false;

		return true;
	}

}
