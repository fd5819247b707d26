package com.taldelin.cookn.core.service.impl;

import com.taldelin.cookn.core.service.DatastoreMigrationService;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Runs an ordered list of migrations. Only the migrations that are not yet applied are run or
 * counted.
 */
public class DefaultDatastoreMigrationService implements
		DatastoreMigrationService
{
	/**
	 * Must be set before either method runs; a null list throws NullPointerException.
	 */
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
		// True when at least one migration returned true; false when none ran.
		boolean result = false;
		
		// A migration is asked only when its turn comes, after the ones before it have run; its
		// task count splits its share of the monitor.
		SubMonitor progress = SubMonitor.convert(monitor, "Migrating data...", migrations.size());
		
		for (DatastoreMigration migration : migrations)
		{
			// Every migration takes its one unit, even a skipped one, so the bar still reaches the
			// end.
			SubMonitor child = progress.newChild(1);
			if (!migration.isMigrated())
			{
				child.setWorkRemaining(migration.getTaskCount());
				// migrate comes before || so every pending migration runs, even after an earlier
				// one returned true.
				result = migration.migrate(child) || result;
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
