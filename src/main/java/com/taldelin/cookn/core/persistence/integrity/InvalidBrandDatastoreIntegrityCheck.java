/*
 * Deletes brands that the brand service reports as invalid and withdraws their sync events. Both
 * the count and the id list come straight from BrandService through the service factory. The count
 * is cached on first use for getTaskCount and hasIntegrity, while restoreIntegrity asks for the
 * ids afresh.
 */
package com.taldelin.cookn.core.persistence.integrity;

import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.service.BrandService;
import com.taldelin.cookn.core.service.DatastoreIntegrityService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.model.SyncWork;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class InvalidBrandDatastoreIntegrityCheck  implements DatastoreIntegrityService.DatastoreIntegrityCheck {

	/**
	 * Null until the brand service is first asked; a null answer is reported as 0.
	 */
	private Integer invalidCount = null;
	
	public InvalidBrandDatastoreIntegrityCheck() {
		
	}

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
		SyncService syncService = ServiceFactory.getInstance().getSyncService();
		List<Long> ids = brandService.selectInvalidBrands();
		if (ids.isEmpty()) {
			return true;
		}
		boolean resolved = true;
		for (long id: ids) {
			try {
				Brand brand = brandService.findBrand(id);
				if (brand == null) {
					continue;
				}
				// The brand row is removed with NO_SYNC, then every sync event for its id and the
				// brand model type is removed. The number removed, which may be zero, is added to
				// the sync work tally.
				brandService.deleteBrandInDb(brand, SyncOption.NO_SYNC);
				int value = syncService.removeSyncEvents(brand.getId(), SyncModelType.BRAND.value());
				if (syncWork != null) {
					syncWork.worked(SyncModelType.BRAND, value);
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
			invalidCount = brandService.getInvalidBrandsCount();
		}
		return invalidCount == null ? 0 : invalidCount;
	}
}
