/*
 * Deletes groups that the brand service reports as invalid, locally and without syncing, and
 * discards their pending group sync events. getTaskCount and hasIntegrity share one count, fetched
 * on first use and kept afterwards. restoreIntegrity queries the ids again. A failure on one id
 * sets the result to false without stopping the loop.
 */
package com.taldelin.cookn.core.persistence.integrity;

import com.taldelin.cookn.core.model.Group;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.service.BrandService;
import com.taldelin.cookn.core.service.DatastoreIntegrityService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.model.SyncWork;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * DataStore Integrity check for Groups
 * 
 * 
 */
public class InvalidGroupDatastoreIntegrityCheck implements DatastoreIntegrityService.DatastoreIntegrityCheck {

	/**
	 * Null until first fetched. It stays null, and is queried again on the next call, if the
	 * service returns null.
	 */
	private Integer invalidCount = null;

	public InvalidGroupDatastoreIntegrityCheck() {
	}

	/**
	 * Get the number of invalid groups to be processed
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
		BrandService brandService = ServiceFactory.getInstance().getBrandService();
		List<Long> ids = brandService.selectInvalidGroups();
		boolean resolved = true;

		if (ids.isEmpty()) {
			return true;
		}

		// Groups that can't be found are skipped silently, but every id, including one that fails,
		// ticks the monitor once.
		for (long id : ids) {
			try {
				Group grp = brandService.findGroup(id);
				if (grp != null) {
					brandService.removeGroup(grp, SyncOption.NO_SYNC);
					int value = ServiceFactory.getInstance().getSyncService()
							.removeSyncEvents(grp.getId(), SyncModelType.GROUP.value());
					if (syncWork != null) {
						syncWork.worked(SyncModelType.GROUP, value);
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
			BrandService brandService = ServiceFactory.getInstance().getBrandService();
			invalidCount = brandService.getInvalidGroupsCount();
		}

		// Null reads as 0, which hasIntegrity treats as intact.
		return invalidCount == null ? 0 : invalidCount.intValue();
	}

}
