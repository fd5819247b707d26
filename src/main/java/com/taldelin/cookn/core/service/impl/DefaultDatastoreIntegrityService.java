/*
 * Combines a configured list of integrity checks into one service. hasIntegrity is true only when
 * every check passes, and getTaskCount adds up the task counts of failing checks to size the
 * progress monitor. restoreIntegrity restores only failing checks and stops at the first one that
 * cannot be restored. The list must be set before any call.
 */
package com.taldelin.cookn.core.service.impl;

import com.taldelin.cookn.core.service.DatastoreIntegrityService;
import com.taldelin.cookn.sync.model.SyncWork;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class DefaultDatastoreIntegrityService implements
		DatastoreIntegrityService
{
	private List<DatastoreIntegrityCheck> integrityChecks;
	
	/**
	 * @param integrityChecks the integrityChecks to set
	 */
	public void setIntegrityChecks(List<DatastoreIntegrityCheck> integrityChecks)
	{
		this.integrityChecks = integrityChecks;
	}

	/**
	 * The monitor may be null. Any exception, including one from a check, is printed and turned
	 * into a false result. Each check's hasIntegrity runs twice here: once while counting tasks
	 * and once in the loop.
	 */
	@Override
	public boolean restoreIntegrity(IProgressMonitor monitor, SyncWork syncWork)
	{

		boolean result = false;
		
		try
		{
			int taskCount = getTaskCount();
			if (monitor != null) monitor.beginTask("Restoring data integrity...", taskCount); 
			
			for (DatastoreIntegrityCheck check : integrityChecks)
			{
				if (!check.hasIntegrity())
				{
					result = check.restoreIntegrity(monitor, syncWork);
					if (!result)
						return false;
				}
			}
			
			result = true;
			
		}
		catch (Exception e)
		{
			result = false;
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	public boolean hasIntegrity()
	{

		for (DatastoreIntegrityCheck check : integrityChecks)
			if (!check.hasIntegrity())
				return false;

		return true;
	}

	/**
	 * Example: with checks needing 3 and 2 tasks where only the second fails, the total is 2.
	 */
	@Override
	public int getTaskCount()
	{
		int taskCount = 0;
		
		for (DatastoreIntegrityCheck check : integrityChecks)
			if (!check.hasIntegrity())
				taskCount = taskCount + check.getTaskCount();
		
		return taskCount;
	}

}
