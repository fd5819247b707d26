/*
 * Looks for brands that hold more nutrient rows than expected and asks the migration DAO to delete
 * the surplus. getInvalidCount loads the list of brand ids once and caches both the list and its
 * size. restoreIntegrity walks only that cached list, so hasIntegrity or getTaskCount must run
 * first; otherwise the repair returns true without doing anything.
 */
package com.taldelin.cookn.core.persistence.integrity;

import com.taldelin.cookn.core.persistence.dao.DatastoreMigrationDao;
import com.taldelin.cookn.core.service.DatastoreIntegrityService;
import com.taldelin.cookn.sync.model.SyncWork;

import java.sql.SQLException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class DuplicateNutrientDatastoreIntegrityCheck  implements DatastoreIntegrityService.DatastoreIntegrityCheck {

	private DatastoreMigrationDao migrationDao;
	
	private Integer invalidCount = null;
	
	/**
	 * Brand ids filled by getInvalidCount. The list stays null if that query throws, and the count
	 * then becomes 0.
	 */
	private List<Long> invalid_brand_ids = null;
	public DuplicateNutrientDatastoreIntegrityCheck() {
		
	}

	public void setDatastoreMigrationDao(DatastoreMigrationDao migrationDao) {
		this.migrationDao = migrationDao;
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
		boolean resolved = true;
		try {		
			if (invalid_brand_ids == null || invalid_brand_ids.isEmpty()) {
				return true;
			}
			for (long id: invalid_brand_ids) {
				try {
					List<Long> nut_ids = migrationDao.getBrandNutrients(id);
					if (nut_ids == null || nut_ids.isEmpty()) {
						continue;
					}
					// Only brands with more than 15 nutrient ids are touched. For 20 ids the call
					// passes the id at index 14, the fifteenth, then prints the total size and the
					// number of rows deleted.
					if( nut_ids.size() > 15 ) {
						int count = migrationDao.deleteNutrient(id, nut_ids.get(14));
						System.out.println("Total Size: " + nut_ids.size() + 
								", Deleted: " + count);
					}
				} catch (Exception e) {
					resolved = false;
				} finally {
					if (monitor != null) {
						monitor.worked(1);
					}
				}
			}			
		} catch (Exception e) {
			resolved = false;
		}
		return resolved;
	}
	
	private int getInvalidCount() {
		
		if (invalidCount == null) {
			try {
				invalid_brand_ids = migrationDao.getNutrientBrandsCount();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			invalidCount = invalid_brand_ids == null ? 0 : invalid_brand_ids.size();
		}
		return invalidCount == null ? 0 : invalidCount;
	}
}
