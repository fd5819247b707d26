/*
 * Deletes units that the units service reports as invalid, locally and without syncing, and
 * discards their pending unit sync events. getTaskCount and hasIntegrity share one count, fetched
 * on first use and kept afterwards. restoreIntegrity queries the ids again. A failure on one id
 * sets the result to false without stopping the loop.
 */
package com.taldelin.cookn.core.persistence.integrity;

import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.service.DatastoreIntegrityService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.UnitsService;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.model.SyncWork;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * DataStore Integrity check for invalid Units
 * 
 * 
 */
public class InvalidUnitDatastoreIntegrityCheck implements DatastoreIntegrityService.DatastoreIntegrityCheck {

	/**
	 * Null until first fetched. It stays null, and is queried again on the next call, if the
	 * service returns null.
	 */
	private Integer invalidCount = null;

	public InvalidUnitDatastoreIntegrityCheck() {
	}

	/**
	 * Get the number of invalid units to be processed
	 */
	@Override
	public int getTaskCount() {
		return getInvalidCount();
	}

	@Override
	public boolean hasIntegrity() {
		if (getInvalidCount() < 1) {
			return true;
		}
		return false;
	}

	@Override
	public boolean restoreIntegrity(IProgressMonitor monitor, SyncWork syncWork) {
		UnitsService unitService = ServiceFactory.getInstance().getUnitsService();
		List<Long> ids = unitService.selectInvalidUnits();
		boolean resolved = true;

		if (ids.isEmpty()) {
			return true;
		}

		// Units that can't be found are skipped, but every id, including one that fails, ticks the
		// monitor once.
		for (long id : ids) {
			try {
				Unit unit = unitService.findUnit(id);
				if (unit != null) {
					unitService.deleteUnit(unit, SyncOption.NO_SYNC);
					int value = ServiceFactory.getInstance().getSyncService()
							.removeSyncEvents(unit.getId(), SyncModelType.UNIT.value());
					if (syncWork != null) {
						syncWork.worked(SyncModelType.UNIT, value);
					}
				}
			} catch (Exception e) {
				resolved = false;
			} finally {
				if (monitor != null) {
					monitor.worked(1);
				}
			}
		}
		return resolved;
	}

	private int getInvalidCount() {
		if (invalidCount == null) {
			UnitsService unitService = ServiceFactory.getInstance().getUnitsService();
			invalidCount = unitService.getInvalidUnitsCount();
		}

		// Null reads as 0, which hasIntegrity treats as intact.
		return invalidCount == null ? 0 : invalidCount.intValue();
	}

}
