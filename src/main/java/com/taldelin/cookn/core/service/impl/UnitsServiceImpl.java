/*
 * Service layer over UnitsDao, with BrandsDao for brands whose sizes use a unit: reads forward to
 * the DAO, and any SQLException is rethrown as a PersistenceException with the same message and
 * cause. Writes take a SyncOption in which null counts as SYNC, and on SYNC they queue
 * CREATE_UPDATE or DELETE up-sync events through SyncService. A static lastModified timestamp is
 * bumped by add, update, delete and replace, and wasUpdatedSince reads it. replaceUnit moves
 * references from one unit to another and then queues events for every affected brand and
 * descriptor.
 */
package com.taldelin.cookn.core.service.impl;

import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.persistence.dao.BrandsDao;
import com.taldelin.cookn.core.persistence.dao.UnitsDao;
import com.taldelin.cookn.core.persistence.exception.PersistenceException;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.service.UnitsService;
import com.taldelin.cookn.core.sync.SyncAction;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnitsServiceImpl implements UnitsService {

	private UnitsDao unitDao;
	private BrandsDao brandDao;
	/**
	 * Static, so one timestamp is shared by every instance. It starts at 0 and holds
	 * System.currentTimeMillis() from the latest add, delete, update or replace; updateConversion
	 * leaves it alone.
	 */
	private static long lastModified;
	
	private static final boolean isSyncable = false;

	private SyncService syncService;

	public final SyncService getSyncService() {
		return syncService;
	}

	public final void setSyncService(SyncService syncService) {
		this.syncService = syncService;
	}
	
	public void setUnitDao (UnitsDao unitDao) {
		this.unitDao = unitDao;
	}

	public void setBrandDao(BrandsDao brandDao) {
		this.brandDao = brandDao;
	}

	/**
	 * Inserts the unit, then reads it back by the new id, so the sync event is built from the
	 * stored row rather than the caller's object. The timestamp is set only after both calls
	 * succeed.
	 */
	public long addUnit(Unit unit, SyncOption syncOption) 
			throws PersistenceException {

		try {
			// A null option is treated as SYNC, so a caller must pass an explicit other value to
			// skip the event.
			if (syncOption == null) {
				syncOption = SyncOption.SYNC;
			}
			long id = unitDao.addUnit(unit);
			unit = this.findUnit(id);
			lastModified = System.currentTimeMillis();
			if (SyncOption.SYNC == syncOption) {			
				syncService.createUpSyncEvent(unit, SyncAction.CREATE_UPDATE);
			}
			return id;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}

	public int deleteUnit(Unit unit, SyncOption syncOption) 
			throws PersistenceException {
		try {
			if (syncOption == null) {
				syncOption = SyncOption.SYNC;
			}
			// The timestamp is set before the DAO delete, so it moves even if the delete then
			// throws. The DELETE event is built from the caller's unit object, not from a re-read.
			lastModified = System.currentTimeMillis();
			int updateCount = unitDao.deleteUnit(unit.getId());
			if (SyncOption.SYNC == syncOption) {
				this.syncService.createUpSyncEvent(unit, SyncAction.DELETE);
			}
			return updateCount;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}

	public List<Unit> findAllUnits() 
			throws PersistenceException {
		try {

			return unitDao.getAllUnits();
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}
	
	public List<Unit> findAllTempUnits () 
	throws PersistenceException {
		try {
			
			return this.unitDao.getAllTempUnits();
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}

	public List<Unit> findAllUnitsSorted() 
			throws PersistenceException {
		try {

			return unitDao.getAllUnitsSorted();
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}

	public List<Unit> findAllUnitsOrderedByFrequency() 
			throws PersistenceException {
		try {

			return unitDao.getAllUnitsOrderedByFrequency();
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}

	/**
	 * Takes a boxed Long; addUnit and replaceUnit pass primitive longs that autobox here.
	 */
	public Unit findUnit(Long id) 
			throws PersistenceException {
		try {

			return unitDao.findUnit(id);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}
	
	public Unit findTempUnit (Long id) 
	throws PersistenceException {
		try {

			return unitDao.findTempUnit(id);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}

	public List<Unit> findUnitByName(String filter) 
			throws PersistenceException {
		try {

			return unitDao.findUnitByName(filter);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}

	public List<Unit> findUnitEndingWith(String filter) 
			throws PersistenceException {
		try {

			return unitDao.findUnitEndingWith(filter);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}

	public List<Unit> findUnitByPluralName(String filter) 
			throws PersistenceException {

		try {

			return unitDao.findUnitByPluralName(filter);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}

	public int updateUnit(Unit unit, SyncOption syncOption) 
			throws PersistenceException {
		try {
			if (syncOption == null) {
				syncOption = SyncOption.SYNC;
			}
			// As in deleteUnit, the timestamp is set before the DAO write runs.
			lastModified = System.currentTimeMillis();
			int updateCount = unitDao.updateUnit(unit);
			if (SyncOption.SYNC == syncOption) {
				this.syncService.createUpSyncEvent(unit, SyncAction.CREATE_UPDATE);
			}
			return updateCount;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}

	/**
	 * originalUnit must hold OLD_ID and NEW_ID whose toString() parses as a long. A missing key
	 * throws NullPointerException and a non-numeric one throws NumberFormatException, both before
	 * any DAO write. The whole map then goes to the DAO's replaceUnit, and its result is returned
	 * whether or not syncing runs.
	 */
	public int replaceUnit(Map originalUnit, SyncOption syncOption)
		throws PersistenceException {
		try {
			if (syncOption == null) {
				syncOption = SyncOption.SYNC;
			}
			lastModified = System.currentTimeMillis();
			long unitId = Long.parseLong(originalUnit.get("OLD_ID").toString());
			long newUnitId = Long.parseLong(originalUnit.get("NEW_ID").toString());
			// The replacement unit is loaded once and the same object is set on every brand that
			// needs it.
			Unit unit = this.findUnit(newUnitId);
			
			// Related brands and descriptors are gathered before the DAO replace, so the lists
			// show the links to OLD_ID as they stood before it ran. They are gathered even when
			// syncOption is not SYNC.
			List<Long> brands = this.findRelatedBrands(unitId);
			List<Descriptor> parent = this.findRelatedDescriptorsByBrand(unitId);
			List<Descriptor> parentByIngredient = this.findRelatedDescriptorsByIngredient(unitId);
			
			int result = unitDao.replaceUnit(originalUnit);   
			
			if (SyncOption.SYNC == syncOption) {
				// Sync brands if unit for packaged size or serving changed...
				for(long id : brands){					
					// Each brand is reloaded, and its package-size and serving-size units are each
					// swapped for the new unit when their id equals OLD_ID; the null checks let a
					// brand with no size or no unit pass. For example, with OLD_ID 7, a package
					// unit of 7 and a serving unit of 3, only the package unit changes, changed
					// becomes true, and the brand is saved.
					Brand brand = brandDao.selectBrand(id);		
					boolean changed = false;
					// If the unit for packaged size is what is changing..
					if(brand.getPackageSize()!=null && brand.getPackageSize().getUnit()!=null && brand.getPackageSize().getUnit().getId().longValue() == unitId){
						changed = true;
						brand.getPackageSize().setUnit(unit);
					}	
					
					if(brand.getServingSize()!=null && brand.getServingSize().getUnit()!=null && brand.getServingSize().getUnit().getId().longValue() == unitId){
						changed = true;
						brand.getServingSize().setUnit(unit);
					}
					
					// The brand is written only when a size changed, but the CREATE_UPDATE event
					// below is queued for every related brand.
					if(changed){
						brandDao.updateBrand(brand);
					}
					// Sync brand.. 
					syncService.createUpSyncEvent(brand, SyncAction.CREATE_UPDATE);
				}
				
				// Sync descriptors related through brands
				for(Descriptor d : parent){				
					// Every descriptor reached through brands gets a CREATE_UPDATE event, whatever
					// its type.
					if(d.getType().intValue() == 4){
						syncService.createUpSyncEvent(d, SyncAction.CREATE_UPDATE);
					}else{
						syncService.createUpSyncEvent(d, SyncAction.CREATE_UPDATE);
					}
				}
				// Sync descriptors related through ingredients
				for(Descriptor d : parentByIngredient){				
					// createUpSyncEvent is called once per list entry, so a descriptor found both
					// through brands and through ingredients is passed to it twice.
					if(d.getType().intValue() == 4){
						syncService.createUpSyncEvent(d, SyncAction.CREATE_UPDATE);
					}else{
						syncService.createUpSyncEvent(d, SyncAction.CREATE_UPDATE);
					}
				}
				
			}
			return result;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}

	public List<Unit> findAllUnitsOrderedByFrequency(String topLevel) 
			throws PersistenceException {
		try {

			return unitDao.getAllUnitsOrderedByFrequency(topLevel);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}

	public List<Unit> findAllWeightUnits() 
			throws PersistenceException {
		try {

			return unitDao.findAllWeightUnits();
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}

	public List<Unit> findAllVolumeUnits() 
			throws PersistenceException {
		try {
			return unitDao.findAllVolumeUnits();
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}

	public List<Unit> findUnitByAbbrvName(String filter) 
			throws PersistenceException {
		try {
			return unitDao.findUnitByAbbrvName(filter);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}

	public List<Unit> findUnitByAbbrv(String filter) 
			throws PersistenceException {
		try {
			return unitDao.findUnitByAbbrv(filter);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}

	/**
	 * True when revisionNumber is at or before the last recorded change. For example, with
	 * lastModified at 5000, a revision of 4000 or 5000 gives true and 6000 gives false. Before any
	 * change lastModified is 0, so only revisions of 0 or less return true.
	 */
	public boolean wasUpdatedSince(long revisionNumber) {
		if (revisionNumber <= lastModified) {
			return true;
		} else {
			return false;
		}
	}

	public List<Unit> searchUnitByName(String filter) 
			throws PersistenceException {
		try {
			return unitDao.searchUnitByName(filter);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}

	public List<Unit> findVolumeUnitByAbbrvName(String filter) 
			throws PersistenceException {
		try {
			return unitDao.findVolumeUnitByAbbrvName(filter);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}

	public List<Unit> findVolumeUnitByName(String filter) 
			throws PersistenceException {
		try {
			return unitDao.findVolumeUnitByName(filter);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}

	public List<Unit> findWeightUnitByAbbrvName(String filter) 
			throws PersistenceException {
		try {
			return unitDao.findWeightUnitByAbbrvName(filter);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}

	public List<Unit> findWeightUnitByName(String filter) 
			throws PersistenceException {
		try {
			return unitDao.findWeightUnitByName(filter);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}

	public Unit findUnitByUuid (String uuid) {
		try {
			return unitDao.findUnitByUuid(uuid);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}

	/**
	 * Takes the unit id. replaceUnit uses the returned brand ids to reload each brand through
	 * BrandsDao.
	 */
	public List<Long> findRelatedBrands (Long id) {
		try {
			return unitDao.findRelatedBrands(id);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}
	
	public List<Long> findRelatedBrandsByConversion (Long id) {
		try {
			return unitDao.findRelatedBrandsByConversion(id);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}
	
	public List<Descriptor> findRelatedDescriptorsByBrand (Long id) {
		try {
			return unitDao.findRelatedDescriptorsByBrand(id);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}

	public List<Descriptor> findRelatedDescriptorsByIngredient (Long id) {
		try {
			return unitDao.findRelatedDescriptorsByIngredient(id);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}
	
	public int getInvalidUnitsCount() {
		try {
			return unitDao.getInvalidUnitsCount();
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}
	
	public List<Long> selectInvalidUnits () {
		try {
			return unitDao.selectInvalidUnits();
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
		
	}

	public List<Unit> findUnitsWithConversion(Long id) {
		try {
			return unitDao.findUnitsWithConversion(id);					
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}

	/**
	 * Packs the unit id as ID, the quantity string as AMOUNT and convId as CONVID into one map for
	 * the DAO's clearConversion, and returns its count. The null-to-SYNC default is applied only
	 * after the DAO call, and with SYNC the event is built from newUnit as passed in. lastModified
	 * is not touched here.
	 */
	public int updateConversion(Unit newUnit, String quantity, Long convId, SyncOption syncOption) 
		throws PersistenceException {
		try {
			
			Map map = new HashMap();
			map.put("ID", newUnit.getId());
			map.put("AMOUNT", quantity);
			map.put("CONVID", convId);
	
			int updateCount = unitDao.clearConversion(map);
			
			if (syncOption == null) {
				syncOption = SyncOption.SYNC;
			}
			if (SyncOption.SYNC == syncOption) {
				this.syncService.createUpSyncEvent(newUnit, SyncAction.CREATE_UPDATE); 
			}
			
			return updateCount;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}

}
