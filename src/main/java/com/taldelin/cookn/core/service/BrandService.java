package com.taldelin.cookn.core.service;

import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.Group;
import com.taldelin.cookn.core.model.Nutrient;
import com.taldelin.cookn.core.model.NutrientType;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Unit;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Persistence operations for brands, food groups, units and nutrients; each mutating call takes a
 * SyncOption.
 */
public interface BrandService {

    /**
     * Switches the service into or out of batch mode.
     */
    void setBatchMode(boolean flag);
    
    /**
     * Return a list of the brands, sorted by brand name.
     *
     * @return a non-null list of brands.
     */
    public List<Brand> findAllBrands();
    
    /**
     * Looks up a single brand by its id.
     */
    public Brand findBrand(long brandId);

    /**
     * Return a list of all the brands associated with an ingredient.
     *
     * @param ingredientId the id number of the ingredient for which brands are being sought.
     * @return a non-null set of brands.
     */
    public Set<Brand> findAllIngredientBrands(long ingredientId);

    /**
     * Finds brands by name.
     */
    public Set<Brand> findAllBrandsByName(String brandlessName);

    /**
     * Finds brands by full name and ingredient name, without duplicates.
     */
    public Set<Brand> findAllBrandsByNameRemoveDup(String brandlessFullName, String ingredientName);

    /**
     * Finds brands with the given name for the given id.
     */
    public Set<Brand> findAllBrandsByNameAndIngredient(String brand, long id);

    void addBrandToIngredient(long brandId, Food ingredient, SyncOption syncOption);

    /**
     * Creates a brand and returns its new id.
     */
    public long createBrand(Brand brand, SyncOption syncOption);

    /**
     * Stores brand changes; returns an int count.
     */
    public int storeBrand(Brand brand, SyncOption syncOption);

    /**
     * Removes a brand; returns an int count.
     */
    public int removeBrand(Brand brand, SyncOption syncOption);

    List<Brand> findBrandsByFoodId(long id);

    List<Brand> findBrandsByFoodIdOrdered(long id);

    /**
     * Finds one brand by food id and brand id.
     */
    Brand findBrandByFoodIdBrandId(long id, long brandId);

    /**
     * Return a list of the brand with given name,
     * for given food name, which should be only one.
     */
    List<Brand> findBrandByFoodIdBrandName(long id, String brandName);

    /**
     * Links a food to a brand.
     */
    void addBrandToFood(Food food, long brandId, SyncOption syncOption);

    /**
     * Unlinks a food from a brand; returns an int count.
     */
    int removeBrandFromFood(Food food, long brandId, SyncOption syncOption);

    /**
     * Check whether there are food brands modified since this date.
     * 
     * @param modifiedDate
     */
    public boolean wasModifiedSince(long modifiedDate);

    /**
     * Searches brands by name.
     */
    public List<Brand> searchBrandByName(String name);
    
    List<Brand> searchBrandByNameFromId(String name, long id);
    
    List<Brand> searchBrandNameFromId(String name, String id);

    /**
     * Removes the nutrients of a brand; returns an int count.
     */
    public int removeBrandNutrient(Brand brand, SyncOption syncOption);

    public List<Group> findAllGroups();

    public Group findGroupByUuid(String uuid);

    public Group findGroup(long id);

    public long createGroup(Group group, SyncOption syncOption);

    public int storeGroup(Group group, SyncOption syncOption);

    public int removeGroup(Group group, SyncOption syncOption);

    /**
     * Gives the highest group order value.
     */
    public int findMaxOrder();

    public void storeOrder(Group group, SyncOption syncOption);

    public List<Group> findGroupByName(String name);

    NutrientType findNutrientTypeByID(long id);

    void createNutrient(Nutrient nutrient, Brand brand, SyncOption syncOption);

    void storeNutrient(Nutrient nutrient, Brand brand, SyncOption syncOption);

    /**
     * Returns the contents as an untyped array.
     */
    public Object[] getContents();

    /**
     * Initialize the service. This should be done upon instantiation.
     */
    public void initialize();

    public String[] getFoodGroups();

    public String[] getAllUnits();

    public String[] getAllUnitAbbreviations();

    public String[] getAllVolumeUnits();

    public String[] getAllVolumeUnitAbbreviations();

    public String[] getAllWeightUnits();

    public String[] getAllWeightUnitAbbreviations();

    /**
     * Returns the names of units whose name starts with the given filter, ordered by frequency.
     */
    public String[] getAllUnitsOrdered(String filter);

    public String[] getAllUnitsAbbreviationOrdered(String filter);

    public Group findFoodGroupByName(String name);

    public Unit findUnitByName(String unit);

    public Unit findUnitByAbbreviation(String abbreviation);

    /**
     * Persist specified {@link Brand} object into the system datastore.
     *
     * If the brand ID is zero (or empty) the object data is added to the datastore
     * as a new brand record and assigned new brand ID. Otherwise the object data
     * replaces the existing brand record identified by brand ID.
     *
     * The brand nutrition information (nutrients) also added to or updated in the datastore
     * on per-nutrient basis. The nutrient update is based on nutrient ID, not brand ID, i.e.
     * if a nutrient ID already exists in the datastore, it's not added but updated instead.
     *
     * @param brand  the brand object to save.
     */
    public void storeBrandToDatastore(Brand brand, SyncOption syncOption);

    /**
     * Add the given brand object to the Ingredient table in database.
     *
     * @param brand the brand to insert into the database.
     * @return the id number of the newly inserted brand.
     */
    public long insertBrandToDb(Brand brand, SyncOption syncOption);
    
    /**
     * For import only- insert brand to db.
     */
    public long insertBrandToDbForImport(Brand brand, SyncOption syncOption);

    /**
     * Lookup the nutrient type in the database which matches the given id number.
     *
     * @param id    the id number for which NutrientType is being sought.
     * @return      the NutrientType which matches the given id number.
     */
    public NutrientType getNutrientTypeByIDFromDb(long id);

    /**
     * Adds all conversions for the given brand id.
     */
    public void addAllConversionsById(long brandId, SyncOption syncOption);

    public void deleteBrandInDb(Brand brand, SyncOption syncOption);

    /**
     * Return a list of the brands whose name matches given brand name pattern, which contains wildcard characters.
     *
     * @param brand - brand name to search for, with wildcard characters.
     */
    public List<Brand> filterBrandByName(String brand);
    
    /**
     * Replaces food groups using the given map of ids; returns an int count.
     */
    public int replaceFoodGroup(Map ids, SyncOption syncOption);
    
    /**
     * Replaces food ids using the given map; returns an int count.
     */
    public int replaceFoodId(Map ids, SyncOption syncOption);

    public Brand findTempBrand(long updatedBrandId);

    /**
     * Returns a boxed id, which may be null.
     */
    public Long findBrandIdByUuid(String uuid);

    public Brand findBrandByUuid(String uuid);

    public int selectBrandsCount();
    
    /**
     * Counts invalid brands.
     */
    public int getInvalidBrandsCount();

    public List<Long> selectInvalidBrands();
    
    /**
     * Counts invalid groups.
     */
    public int getInvalidGroupsCount();
    
    public List<Long> selectInvalidGroups();

	/**
	 * Lists all foods of the given brand.
	 */
	public List<Food> getAllFoodsByBrand(long brandId);
}
