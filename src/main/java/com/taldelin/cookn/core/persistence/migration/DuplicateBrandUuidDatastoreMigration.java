/*
 * Gives every brand that shares its UUID with another brand a fresh random UUID and queues sync
 * events so the change is sent on. The number of such brands is read once from the DAO and cached;
 * it decides both isMigrated (done when zero) and the number of progress units. migrate fetches
 * the brand ids, then for each brand queues a DELETE event under the old UUID, stores the new UUID
 * without sync, and queues CREATE_UPDATE events for the brand, for each descriptor of each of its
 * foods, and for each food.
 */
package com.taldelin.cookn.core.persistence.migration;

import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.persistence.dao.DatastoreMigrationDao;
import com.taldelin.cookn.core.service.BrandService;
import com.taldelin.cookn.core.service.DatastoreMigrationService;
import com.taldelin.cookn.core.service.IngredientService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.sync.SyncAction;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;

public class DuplicateBrandUuidDatastoreMigration extends AbstractIbatisDatastoreMigration implements
		DatastoreMigrationService.DatastoreMigration {

	/**
	 * Cached count; null means the DAO has not been asked yet.
	 */
	private Integer invalidCount = null;
	
	/**
	 * Must be set through setDatastoreMigrationDao before any other method runs, because every
	 * count and id query goes through this field.
	 */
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
		
		BrandService brandService = ServiceFactory.getInstance().getBrandService();
		SyncService syncService=ServiceFactory.getInstance().getSyncService();
		IngredientService ingredientService=ServiceFactory.getInstance().getIngredientService();
		
		boolean resolved=true;
		
		try {
			List<Long> ids=migrationDao.getDuplicateUuidBrands();
			if(ids.isEmpty())
				return true;
			
			for(long id:ids)
			{
				try
				{
					Brand brand=brandService.findBrand(id);					
					if(brand==null)
						continue;
					
					// The DELETE event is queued while the brand still carries its old UUID, so it
					// refers to the shared identifier before that identifier is replaced.
					syncService.createUpSyncEvent(brand, SyncAction.DELETE);
					brand.setUuid(UUID.randomUUID().toString());
					// Stored with NO_SYNC; the sync events for this change are queued explicitly
					// just before and just after.
					brandService.storeBrandToDatastore(brand, SyncOption.NO_SYNC);
					syncService.createUpSyncEvent(brand, SyncAction.CREATE_UPDATE);
					
					// Foods are looked up by the brand's database id, which does not change, and
					// each food and its descriptors get CREATE_UPDATE events after the brand's new
					// UUID is stored.
					List<Food> foods=brandService.getAllFoodsByBrand(id);
					for(Food f:foods)
					{
						List<Descriptor> descs =ingredientService.findDescriptorsByFoodId(f.getId());
						for(Descriptor d:descs)
						{
							if(d.getType().intValue()==4)
							{
								syncService.createUpSyncEvent(d, SyncAction.CREATE_UPDATE);								
							}
							else
								syncService.createUpSyncEvent(d, SyncAction.CREATE_UPDATE);
						}
						syncService.createUpSyncEvent(f, SyncAction.CREATE_UPDATE);
					}
				}
				catch(Exception ex)
				{
					// A failure on one brand marks the run unresolved but does not stop the loop.
					// The finally block still counts one progress unit per id, including ids
					// skipped because no brand was found.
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
			invalidCount=migrationDao.getDuplicateUuidBrandsCount();
		// A null answer from the DAO reads as 0, which makes isMigrated true and getTaskCount
		// zero.
		return invalidCount==null?0:invalidCount;
	}	

}
