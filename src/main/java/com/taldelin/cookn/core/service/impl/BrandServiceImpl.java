/*
 * Puts the brand, group, nutrient and food DAOs behind one service. Each SQLException becomes a
 * PersistenceException, and after a write it queues up-sync events through SyncService. Most write
 * methods treat a null SyncOption as SYNC, so events are skipped only when a non-SYNC option is
 * passed. The composite methods storeBrandToDatastore, insertBrandToDb, insertBrandToDbForImport
 * and deleteBrandInDb chain the writes for a brand, its nutrients and its volume-weight
 * conversions, then reload the cached brand list unless batch mode is on. The static lastModified
 * stamp is moved by brand writes and read by wasModifiedSince, and unit and group names are turned
 * into string arrays for pick lists.
 */
package com.taldelin.cookn.core.service.impl;

import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.Group;
import com.taldelin.cookn.core.model.Nutrient;
import com.taldelin.cookn.core.model.NutrientType;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.model.VolumeWeightConversion;
import com.taldelin.cookn.core.persistence.dao.BrandsDao;
import com.taldelin.cookn.core.persistence.dao.FoodDao;
import com.taldelin.cookn.core.persistence.dao.GroupDao;
import com.taldelin.cookn.core.persistence.dao.NutrientDao;
import com.taldelin.cookn.core.persistence.dao.NutrientTypeDao;
import com.taldelin.cookn.core.persistence.exception.PersistenceException;
import com.taldelin.cookn.core.service.BrandService;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.service.UnitsService;
import com.taldelin.cookn.core.service.VolumeWeightService;
import com.taldelin.cookn.core.sync.SyncAction;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements BrandService, a class responsible for Crud operations on brands, use for access around datastore.
 *
 */
public class BrandServiceImpl implements BrandService {
    /**
     * Map key replaceFoodId reads for the id being switched to; its value is turned into a string
     * and parsed as a long.
     */
    private static final String NEW_ID = "NEW_ID";

    /**
     * Map key for the id being replaced. A missing entry fails with a NullPointerException at
     * toString, and a non-numeric one with a NumberFormatException from Long.parseLong.
     */
    private static final String OLD_ID = "OLD_ID";

    /**
     * Placeholder put at index zero of most group and unit pick lists, so the real names start at
     * index one.
     */
    private static final String SELECT = "<None>";

    /**
     * Wall-clock millis of the last brand change seen here. Being static, it is shared by all
     * instances, so a write through any of them counts in wasModifiedSince.
     */
    private static long lastModified;

    /**
     * Cached brand list behind getContents. It stays null until initialize, setBatchMode(true) or
     * a composite brand write loads it.
     */
    private List<Brand> brands = null;

    /**
     * While true, the composite brand writes skip reloading brands and stamping lastModified, so a
     * run of inserts does not reload the full list after each one.
     */
    private Boolean batchModeEnabled = Boolean.FALSE;

    /**
     * Receives every up-sync event. It must be set before any write runs with SYNC, or the call
     * fails after the DAO write has already happened.
     */
    private SyncService syncService;

    public SyncService getSyncService() {
        return syncService;
    }

    public void setSyncService(final SyncService syncService) {
        this.syncService = syncService;
    }

    public void setNutrientDao(final NutrientDao nutrientDao) {
        this.nutrientDao = nutrientDao;
    }

    public void setNutrientTypeDao(final NutrientTypeDao nutrientTypeDao) {
        this.nutrientTypeDao = nutrientTypeDao;
    }

    public void setBrandDao(final BrandsDao brandDao) {
        this.brandDao = brandDao;
    }

    public void setFoodDao(final FoodDao foodDao) {
        this.foodDao = foodDao;
    }

    @Override
    public void setBatchMode(final boolean isEnabled) {
        // Setting the flag, stamping lastModified and reloading happen under the same lock
        // isBatchModeEnabled reads through. Turning batch mode off only clears the flag and does
        // not reload the cache.
        synchronized (this) {
            batchModeEnabled = Boolean.valueOf(isEnabled);
            if (isEnabled) {
                lastModified = System.currentTimeMillis();
                brands = findAllBrands();
            }
        }
    }

    /**
     * Reads under the instance lock so the flag written by setBatchMode on another thread is seen
     * here.
     */
    private boolean isBatchModeEnabled() {
        synchronized (this) {
            return batchModeEnabled.booleanValue();
        }
    }

    @Override
    public void addBrandToIngredient(final long brandId, final Food food, final SyncOption syncOption) {
        try {
            SyncOption optionToUse = syncOption == null ? SyncOption.SYNC : syncOption;
            brandDao.addBrandToIngredient(brandId, food.getId());
            if (SyncOption.SYNC == optionToUse) {
                syncService.createUpSyncEvent(food, SyncAction.CREATE_UPDATE);
            }
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public long createBrand(final Brand brand, final SyncOption syncOption) {
        SyncOption optionToUse = syncOption == null ? SyncOption.SYNC : syncOption;
        try {
            long brandId = brandDao.insertBrand(brand);
            lastModified = System.currentTimeMillis();
            if (SyncOption.SYNC == optionToUse) {
                syncService.createUpSyncEvent(findBrand(brandId), SyncAction.CREATE_UPDATE);
            }
            return brandId;
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public long createGroup(final Group group, final SyncOption syncOption) {
        try {
            long id = groupDao.insertGroup(group);
            if (syncOption == null || SyncOption.SYNC == syncOption) {
                Group groupFromDb = findGroup(id);
                syncService.createUpSyncEvent(groupFromDb, SyncAction.CREATE_UPDATE);
            }
            return id;
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public int removeBrand(final Brand brand, final SyncOption syncOption) {
        try {
            lastModified = System.currentTimeMillis();
            List<Food> foods = foodDao.getAllFoodsByBrand(brand.getId());

            int result = brandDao.deleteBrand(brand.getId());
            if (syncOption == null || SyncOption.SYNC == syncOption) {
                syncService.createUpSyncEvent(brand, SyncAction.DELETE);
                for (Food food : foods) {
                    syncService.createUpSyncEvent(food, SyncAction.CREATE_UPDATE);
                }
            }
            return result;
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public int removeBrandNutrient(final Brand brand, final SyncOption syncOption) {
        try {
            int result = nutrientDao.deleteNutrient(brand.getId());
            if (SyncOption.SYNC == syncOption && result > 0) {
                syncService.createUpSyncEvent(brand, SyncAction.DELETE);
            }
            return result;
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public int removeGroup(final Group group, final SyncOption syncOption) {
        try {
            SyncOption optionToUse = syncOption == null ? SyncOption.SYNC : syncOption;
            List<Brand> brands = brandDao.selectBrandsByFoodGroup(group.getId());
            int result = groupDao.deleteGroup(group.getId());
            if (SyncOption.SYNC == optionToUse) {
                syncService.createUpSyncEvent(group, SyncAction.DELETE);
                for (Brand brand : brands) {
                    syncService.createUpSyncEvent(brand, SyncAction.CREATE_UPDATE);
                }
            }
            return result;
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Set<Brand> findAllBrandsByName(final String filter) {
        try {
            return new HashSet<Brand>(brandDao.selectAllBrandByName(filter));
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Set<Brand> findAllBrandsByNameRemoveDup(final String filter, final String id) {
        try {
            return new HashSet<Brand>(brandDao.selectAllBrandsByNameDistinct(filter, id));
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Set<Brand> findAllBrandsByNameAndIngredient(final String filter, final long ingredientId) {
        try {
            return new HashSet<Brand>(brandDao.selectAllBrandByNameAndIngredient(filter, ingredientId));
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public List<Brand> findAllBrands() {
        try {
            return brandDao.selectAllBrands();
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public List<Group> findAllGroups() {
        try {
            return groupDao.selectAllGroups();
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Set<Brand> findAllIngredientBrands(final long ingredientId) {
        try {
            return new HashSet<Brand>(brandDao.selectAllIngredientBrands(ingredientId));
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Brand findBrand(final long id) {
        try {
            return brandDao.selectBrand(id);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Brand findTempBrand(final long id) {
        try {
            return brandDao.selectTempBrand(id);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Group findGroup(final long id) {
        try {
            return groupDao.selectGroup(id);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Group findGroupByUuid(final String uuid) {
        try {
            return groupDao.selectGroupByUuid(uuid);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public int storeBrand(final Brand brand, final SyncOption syncOption) {
        try {
            lastModified = System.currentTimeMillis();
            int result = brandDao.updateBrand(brand);
            if (syncOption == null || SyncOption.SYNC == syncOption) {
                if (result > 0) {
                    syncService.createUpSyncEvent(brand, SyncAction.CREATE_UPDATE);
                }
            }
            return result;
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public int replaceFoodGroup(final Map map, final SyncOption syncOption) {
        try {
            lastModified = System.currentTimeMillis();
            // The brands are looked up by OLD_ID before the replace runs, since afterwards they
            // are no longer attached to the old id. Each is read back after the replace, so the
            // event carries its new group.
            List<Brand> brands = null;
            if (syncOption == null || SyncOption.SYNC == syncOption) {
                brands = brandDao.selectBrandsByFoodGroup(Long.parseLong(map.get(OLD_ID).toString()));
            }
            int result = brandDao.replaceFoodGroup(map);
            // brands stays null when sync is off, which also makes it the flag to skip events.
            if (brands != null) {
                if (result > 0) {
                    for (Brand brand : brands) {
                        syncService.createUpSyncEvent(findBrand(brand.getId()), SyncAction.CREATE_UPDATE);
                    }
                }
            }
            return result;
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public int replaceFoodId(final Map map, final SyncOption syncOption) {
        try {
            SyncOption optionToUse = syncOption == null ? SyncOption.SYNC : syncOption;
            lastModified = System.currentTimeMillis();
            int result = brandDao.replaceFoodId(map);
            if (SyncOption.SYNC == optionToUse) {
                Food food = foodDao.getFoodItem(Long.parseLong(map.get(OLD_ID).toString()));
                syncService.createUpSyncEvent(food, SyncAction.CREATE_UPDATE);
                food = foodDao.getFoodItem(Long.parseLong(map.get(NEW_ID).toString()));
                syncService.createUpSyncEvent(food, SyncAction.CREATE_UPDATE);
            }
            return result;
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public int storeGroup(final Group group, final SyncOption syncOption) {
        try {
            int result = groupDao.updateGroup(group);
            if (syncOption == null || SyncOption.SYNC == syncOption) {
                if (result > 0) {
                    syncService.createUpSyncEvent(group, SyncAction.CREATE_UPDATE);
                }
            }
            return result;
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public int findMaxOrder() {
        try {
            return groupDao.selectMaxOrder();
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void storeOrder(final Group group, final SyncOption syncOption) {
        try {
            Map map = new HashMap();
            map.put("GROUP_ORDER", group.getOrder());
            map.put("GROUP_ID", group.getId());
            groupDao.updateOrder(map);
            if (syncOption == null || SyncOption.SYNC == syncOption) {
                syncService.createUpSyncEvent(group, SyncAction.CREATE_UPDATE);
            }
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public NutrientType findNutrientTypeByID(final long nutrientTypeId) {
        try {
            return nutrientTypeDao.findNutrientType(nutrientTypeId);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * The nutrient row is keyed by parentBrand.getId(), so the brand must already carry its
     * database id. The event is for the brand, which takes in its nutrients.
     */
    private void createNutrientForBrand(final Nutrient nutrient, final Brand parentBrand, final SyncOption syncOption) {
        try {
            nutrientDao.addNutrient(nutrient, parentBrand.getId());
            if (syncOption == null || SyncOption.SYNC == syncOption) {
                syncService.createUpSyncEvent(parentBrand, SyncAction.CREATE_UPDATE);
            }
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void createNutrient(final Nutrient nutrient, final Brand parentBrand, final SyncOption syncOption) {
        // Public entry point. It adds no logic of its own to the private helper it calls.
        createNutrientForBrand(nutrient, parentBrand, syncOption);
    }

    public void createNutrientForImport(final Nutrient nutrient, final Brand parentBrand, final SyncOption syncOption) {
        // Import path: delegates to createNutrientForBrandImport.
        createNutrientForBrandImport(nutrient, parentBrand, syncOption);
    }

    /**
     * Same flow as createNutrientForBrand, but the row goes through the DAO's import insert.
     */
    public void createNutrientForBrandImport(final Nutrient nutrient, final Brand parentBrand, final SyncOption syncOption) {
        try {
            nutrientDao.addNutrientForImport(nutrient, parentBrand.getId());
            if (syncOption == null || SyncOption.SYNC == syncOption) {
                syncService.createUpSyncEvent(parentBrand, SyncAction.CREATE_UPDATE);
            }
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void storeNutrient(final Nutrient nutrient, final Brand parentBrand, final SyncOption syncOption) {
        try {
            nutrientDao.updateNutrient(nutrient, parentBrand.getId());
            if (syncOption == null || SyncOption.SYNC == syncOption) {
                syncService.createUpSyncEvent(parentBrand, SyncAction.CREATE_UPDATE);
            }
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public List<Brand> findBrandsByFoodId(final long id) {
        try {
            return brandDao.selectBrandsByFoodId(id);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public List<Brand> findBrandsByFoodIdOrdered(final long id) {
        try {
            return brandDao.selectBrandsByFoodIdOrdered(id);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Brand findBrandByFoodIdBrandId(final long foodId, final long brandId) {
        try {
            return brandDao.selectBrandByFoodIdBrandId(foodId, brandId);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public List<Brand> findBrandByFoodIdBrandName(final long foodId, final String brandName) {
        try {
            return brandDao.selectBrandByFoodIdBrandName(foodId, brandName);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void addBrandToFood(final Food food, final long brandId, final SyncOption syncOption) {
        try {
            brandDao.addBrandToFood(food.getId(), brandId);
            if (syncOption == null || SyncOption.SYNC == syncOption) {
                syncService.createUpSyncEvent(food, SyncAction.CREATE_UPDATE);
            }
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public int removeBrandFromFood(final Food parentFood, final long brandId, final SyncOption syncOption) {
        try {
            int count = brandDao.deleteBrandFromFood(parentFood.getId(), brandId);
            if (syncOption == null || SyncOption.SYNC == syncOption) {
                syncService.createUpSyncEvent(parentFood, SyncAction.CREATE_UPDATE);
            }
            return count;
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * The DAOs and services below are injected through setters and never created here. Each must
     * be set before the methods that use it are called.
     */
    private BrandsDao brandDao;

    private FoodDao foodDao;

    private GroupDao groupDao;

    private NutrientDao nutrientDao;

    private NutrientTypeDao nutrientTypeDao;

    /**
     * Null until injected. The unit pick-list and unit lookup methods call it.
     */
    private UnitsService unitsService = null;

    /**
     * Handles the volume-weight conversions that the composite brand writes delete and recreate.
     */
    private VolumeWeightService equivalentService = null;

    public void setGroupDao(final GroupDao groupDao) {
        this.groupDao = groupDao;
    }

    public void setUnitsService(final UnitsService unitsService) {
        this.unitsService = unitsService;
    }

    public void setEquivalentService(final VolumeWeightService equivalentService) {
        this.equivalentService = equivalentService;
    }

    @Override
    public Object[] getContents() {
        if (brands == null) {
            initialize();
        }
        return brands.toArray();
    }

    @Override
    public void initialize() {
        lastModified = System.currentTimeMillis();
        brands = findAllBrands();
    }

    @Override
    public String[] getFoodGroups() {
        List<Group> groups = findAllGroups();
        Group[] groupsAsArray = groups.toArray(new Group[0]);

        String[] s = new String[groupsAsArray.length + 1];
        s[0] = SELECT;
        for (int i=0; i<groupsAsArray.length; i++) {
            s[i+1] = groupsAsArray[i].getName();
        }
        return s;
    }

    @Override
    public String[] getAllUnits() {
        List<Unit> unitsList = unitsService.findAllUnitsSorted();
        String[] units = new String[unitsList.size() + 1];
        int i = 1;

        units[0] = SELECT;
        for (final Unit unit : unitsList) {
            units[i] = unit.getName();
            i++;
        }
        return units;
    }

    @Override
    public String[] getAllUnitAbbreviations() {
        List<Unit> unitsList = unitsService.findAllUnitsSorted();
        String[] units = new String[unitsList.size() + 1];
        int i = 1;

        units[0] = SELECT;
        for (final Unit unit : unitsList) {
            units[i] = unit.getAbbreviation();
            i++;
        }
        return units;
    }

    @Override
    public String[] getAllUnitsOrdered(final String filter) {
        List<Unit> unitsList = unitsService.findAllUnitsOrderedByFrequency(filter);
        int i = 0;
        String[] units = new String[unitsList.size()];
        for (final Unit unit : unitsList) {
            units[i] = unit.getName();
            i++;
        }
        return units;
    }

    @Override
    public String[] getAllUnitsAbbreviationOrdered(final String filter) {
        List<Unit> unitsList = unitsService.findAllUnitsOrderedByFrequency(filter);
        int i = 0;
        String[] units = new String[unitsList.size()];
        for (final Unit unit : unitsList) {
            units[i] = unit.getAbbreviation();
            i++;
        }
        return units;
    }

    @Override
    public Group findFoodGroupByName(final String name) {
        List<Group> groups = findAllGroups();
        Group[] groupsAsArray = groups.toArray(new Group[0]);

        Group selectedGroup = null;
        for (int i=0; i<groupsAsArray.length; i++) {
            if (groupsAsArray[i].getName().equalsIgnoreCase(name)) {
                selectedGroup = groupsAsArray[i];
            }
        }
        return selectedGroup;
    }

    @Override
    public Unit findUnitByName(final String name) {
        List<Unit> units = unitsService.findUnitByName(name);
        if (units.size() > 0) {
            return units.get(0);
        }
        return null;
    }

    @Override
    public Unit findUnitByAbbreviation(final String name) {
        List<Unit> units = unitsService.findUnitByAbbrvName(name);
        if (units.size() > 0) {
            return units.get(0);
        }
        return null;
    }

    @Override
    public void storeBrandToDatastore(final Brand input, final SyncOption syncOption) {
        storeBrand(input, syncOption);
        Iterator<Nutrient> nutrients = input.getNutrients().iterator();
        while (nutrients.hasNext()) {
            Nutrient n = nutrients.next();
            if (n.getId() == null) {
                createNutrientForBrand(n, input, syncOption);
            } else {
                storeNutrient(n, input, syncOption);
            }
        }

        // Conversions are replaced as a whole. All stored ones for the brand are deleted first, so
        // one dropped from the brand's list disappears and the rest are not written twice.
        deleteAllConversionsByIdInDb(input, syncOption);
        Iterator<VolumeWeightConversion> conversions = input.getVolumeWeightConversions().iterator();
        while (conversions.hasNext()) {
            equivalentService.createConversionEntry(conversions.next(), input, syncOption);
        }
        // In batch mode the cache is left as is. storeBrand has already stamped lastModified
        // either way.
        if (!isBatchModeEnabled()) {
            brands = findAllBrands();
            lastModified = System.currentTimeMillis();
        }
    }

    @Override
    public long insertBrandToDb(final Brand input, final SyncOption syncOption) {
        long brandId = createBrand(input, syncOption);
        Iterator<Nutrient> nutrients = input.getNutrients().iterator();
        // The id is set before the nutrient loop so each nutrient row is keyed to the new brand.
        // The iterator taken just before is not affected.
        input.setId(brandId);
        while (nutrients.hasNext()) {
            createNutrientForBrand(nutrients.next(), input, syncOption);
        }
        // Clears any conversions stored under the new id before the brand's own list is written.
        deleteAllConversionsByIdInDb(input, syncOption);
        Iterator<VolumeWeightConversion> conversions = input.getVolumeWeightConversions().iterator();
        while (conversions.hasNext()) {
            equivalentService.createConversionEntry(conversions.next(), input, syncOption);
        }
        if (!isBatchModeEnabled()) {
            brands = findAllBrands();
            lastModified = System.currentTimeMillis();
        }
        return brandId;
    }

    @Override
    public long insertBrandToDbForImport(final Brand input, final SyncOption syncOption) {
        long brandId = createBrand(input, syncOption);
        input.setId(brandId);
        Iterator<Nutrient> nutrients = input.getNutrients().iterator();
        while (nutrients.hasNext()) {
            createNutrientForImport(nutrients.next(), input, syncOption);
        }
        deleteAllConversionsByIdInDb(input, syncOption);
        Iterator<VolumeWeightConversion> conversions = input.getVolumeWeightConversions().iterator();
        while (conversions.hasNext()) {
            equivalentService.createConversionEntry(conversions.next(),
                                                    findBrand(brandId),
                                                    syncOption);
        }
        if (!isBatchModeEnabled()) {
            brands = findAllBrands();
            lastModified = System.currentTimeMillis();
        }
        return brandId;
    }

    @Override
    public NutrientType getNutrientTypeByIDFromDb(final long id) {
        return findNutrientTypeByID(id);
    }

    /**
     * Deletes every stored conversion for the brand through the equivalent service in one call.
     */
    private void deleteAllConversionsByIdInDb(final Brand brand, final SyncOption syncOption) {

        equivalentService.deleteConversionEntry(brand, syncOption);
    }

    @Override
    public void addAllConversionsById(long brandId, final SyncOption syncOption) {

        if (brandId == -1) {
            brandId = findMaxOrder();
        }
        equivalentService.deleteConversionEntry(findBrand(brandId), syncOption);
    }

    @Override
    public void deleteBrandInDb(final Brand brand, final SyncOption syncOption) {
        SyncOption optionToUse = syncOption == null ? SyncOption.SYNC : syncOption;
        equivalentService.deleteConversionEntry(brand, optionToUse);
        removeBrandNutrient(brand, optionToUse);
        removeBrand(brand, optionToUse);
        if (SyncOption.SYNC == optionToUse) {
            syncService.createUpSyncEvent(brand, SyncAction.DELETE);
        }
        // Outside batch mode the cache is reloaded and lastModified stamped, as in the other
        // composite writes.
        if (!isBatchModeEnabled()) {
            brands = findAllBrands();
            lastModified = System.currentTimeMillis();
        }
    }

    @Override
    public List<Group> findGroupByName(final String name) {
        try {
            return groupDao.selectGroupByName(name);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public String[] getAllVolumeUnits() {
        List<Unit> unitsList = unitsService.findAllVolumeUnits();
        String[] units = new String[unitsList.size() + 1];
        int i = 1;

        units[0] = SELECT;
        for (final Unit unit : unitsList) {
            units[i] = unit.getName();
            i++;
        }
        return units;
    }

    @Override
    public String[] getAllVolumeUnitAbbreviations() {
        List<Unit> unitsList = unitsService.findAllVolumeUnits();
        String[] units = new String[unitsList.size() + 1];
        int i = 1;

        units[0] = SELECT;
        for (final Unit unit : unitsList) {
            units[i] = unit.getAbbreviation();
            i++;
        }
        return units;
    }

    @Override
    public String[] getAllWeightUnits() {
        List<Unit> unitsList = unitsService.findAllWeightUnits();
        String[] units = new String[unitsList.size() + 1];
        int i = 1;

        units[0] = SELECT;
        for (final Unit unit : unitsList) {
            units[i] = unit.getName();
            i++;
        }
        return units;
    }

    @Override
    public String[] getAllWeightUnitAbbreviations() {
        List<Unit> unitsList = unitsService.findAllWeightUnits();
        String[] units = new String[unitsList.size() + 1];
        int i = 1;

        units[0] = SELECT;
        for (final Unit unit : unitsList) {
            units[i] = unit.getAbbreviation();
            i++;
        }
        return units;
    }

    @Override
    public List<Brand> filterBrandByName(final String filter) {
        try {
            return brandDao.selectBrandByName(filter);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public boolean wasModifiedSince(final long time) {
        if (time <= lastModified) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public List<Brand> searchBrandByName(final String filter) {
        try {
            return brandDao.searchBrandByName(filter);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public List<Brand> searchBrandByNameFromId(final String filter, final long brandId) {
        try {
            return brandDao.selectBrandByNameFromId(filter, brandId);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public List<Brand> searchBrandNameFromId(final String filter, final String id) {
        try {
            return brandDao.selectBrandNameFromId(filter, id);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Long findBrandIdByUuid(final String uuid) {
        try {
            return brandDao.selectBrandIdByUuid(uuid);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Brand findBrandByUuid(final String uuid) {
        try {
            return brandDao.selectBrandByUuid(uuid);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public int selectBrandsCount() {
        try {
            return brandDao.selectBrandsCount();
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public int getInvalidBrandsCount() {
        try {
            return brandDao.getInvalidBrandsCount();
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public List<Long> selectInvalidBrands() {
        try {
            return brandDao.selectInvalidBrands();
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public int getInvalidGroupsCount() {
        try {
            return groupDao.getInvalidGroupsCount();
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public List<Long> selectInvalidGroups() {
        try {
            return groupDao.selectInvalidGroups();
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public List<Food> getAllFoodsByBrand(final long id) {
        try {
            return foodDao.getAllFoodsByBrand(id);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }
}
