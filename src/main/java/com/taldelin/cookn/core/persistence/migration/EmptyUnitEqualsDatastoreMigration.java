/*
 * Repairs units that the DAO reports as having an empty equals value by rewriting each unit's
 * conversion. The count is read once and cached; it decides isMigrated and the number of progress
 * units. migrate loads the unit for each id and calls updateConversion with the unit's own
 * conversion quantity string, a null second value and SYNC.
 */
package com.taldelin.cookn.core.persistence.migration;

import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.persistence.dao.DatastoreMigrationDao;
import com.taldelin.cookn.core.service.DatastoreMigrationService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.UnitsService;

import java.sql.SQLException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class EmptyUnitEqualsDatastoreMigration extends AbstractIbatisDatastoreMigration implements
		DatastoreMigrationService.DatastoreMigration {

	/**
	 * Null until first queried; a null DAO answer is read as 0.
	 */
	private Integer invalidCount = null;
	
	private DatastoreMigrationDao migrationDao;
	
	@Override
	public void setDatastoreMigrationDao(DatastoreMigrationDao migrationDao) {
		this.migrationDao=migrationDao;
	}

	@Override
	public int getTaskCount() {
		return getInvalidCount();
	}

	@Override
	public boolean isMigrated() {
		if(getInvalidCount()<1)
			return true;
		
		return false;
	}

	@Override
	public boolean migrate(IProgressMonitor monitor) {
		
		UnitsService unitService = ServiceFactory.getInstance().getUnitsService();
		
		boolean resolved=true;
		
		try {
			List<Long> ids=migrationDao.getEmptyUnitEquals();
			if(ids.isEmpty())
				return true;
			
			for(long id:ids)
			{
				try
				{
					Unit unit=unitService.findUnit(id);					
					if(unit==null)
						continue;
					
					// The unit's current conversion quantity string is passed back in, and the
					// update is stored with SYNC.
					unitService.updateConversion(unit, unit.getConversionQuantityString(), null, SyncOption.SYNC);
				}
				catch(Exception ex)
				{
					// A failure on one unit marks the run unresolved without stopping the loop.
					// Progress is still counted in finally, also for ids whose unit is not found.
					// A SQLException from the id query ends the run with false.
					resolved=false;
				}
				finally
				{
					if(monitor!=null)
						monitor.worked(1);
				}
		
			}
		} catch (SQLException e) {
			resolved=false;
		}
		
		return resolved;
	}
	
	
	private int getInvalidCount()
	{
		if(invalidCount==null)
			invalidCount=migrationDao.getEmptyUnitEqualsCount();
		return invalidCount==null?0:invalidCount;
	}	

}
