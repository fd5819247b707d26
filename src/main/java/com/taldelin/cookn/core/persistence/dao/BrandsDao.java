package com.taldelin.cookn.core.persistence.dao;

import com.taldelin.cookn.core.model.Brand;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Interface BrandsDao.
 */
public interface BrandsDao {
	
	/**
	 * Select brand.
	 *
	 * @param id the id
	 * @return the brand
	 * @throws SQLException the SQL exception
	 */
	Brand selectBrand(long id) throws SQLException;
	
	/**
	 * Delete brand.
	 *
	 * @param id the id
	 * @return the int
	 * @throws SQLException the SQL exception
	 */
	int deleteBrand(long id) throws SQLException;
	
	/**
	 * Insert brand.
	 *
	 * @param brand the brand
	 * @return the long
	 * @throws SQLException the SQL exception
	 */
	long insertBrand(Brand brand) throws SQLException;

	/**
	 * Update brand.
	 *
	 * @param brand the brand
	 * @return the int
	 * @throws SQLException the SQL exception
	 */
	int updateBrand(Brand brand) throws SQLException;

	/**
	 * Select all brands.
	 *
	 * @return the list
	 * @throws SQLException the SQL exception
	 */
	List<Brand> selectAllBrands() throws SQLException;

	/**
	 * Select all brands.
	 *
	 * @param skipResults the skip results
	 * @param maxResults the max results
	 * @return the list
	 * @throws SQLException the SQL exception
	 */
	public List<Brand> selectAllBrands(Integer skipResults, Integer maxResults) throws SQLException;

	/**
	 * Select all brand by name.
	 *
	 * @param searchTerm the search term
	 * @return the set
	 * @throws SQLException the SQL exception
	 */
	public Set<Brand> selectAllBrandByName(String searchTerm) throws SQLException;

	/**
	 * Select all brands by name distinct.
	 *
	 * @param name the name
	 * @param ingredientId the ingredient id
	 * @return the set
	 * @throws SQLException the SQL exception
	 */
	public Set<Brand> selectAllBrandsByNameDistinct(String name, String ingredientId) throws SQLException;	

	/**
	 * Adds the brand to ingredient.
	 *
	 * @param brandId the brand id
	 * @param ingredientId the ingredient id
	 * @throws SQLException the SQL exception
	 */
	public void addBrandToIngredient(long brandId, long ingredientId) throws SQLException;

	/**
	 * Select all ingredient brands.
	 *
	 * @param ingredientId the ingredient id
	 * @return the set
	 * @throws SQLException the SQL exception
	 */
	public Set<Brand> selectAllIngredientBrands(long ingredientId) throws SQLException;
	
	/**
	 * Select all brand by name and ingredient.
	 *
	 * @param name the name
	 * @param ingredientId the ingredient id
	 * @return the set
	 * @throws SQLException the SQL exception
	 */
	public Set<Brand> selectAllBrandByNameAndIngredient(String name, long ingredientId) throws SQLException;

	/**
	 * Delete brand from ingredient.
	 *
	 * @param brandId the brand id
	 * @param ingredientId the ingredient id
	 * @return the int
	 * @throws SQLException the SQL exception
	 */
	public int deleteBrandFromIngredient(long brandId, long ingredientId) throws SQLException;
	
	/**
	 * Selects the brands linked to the given food id.
	 */
	public List<Brand> selectBrandsByFoodId(long foodId) throws SQLException;
	
	/**
	 * Selects a single brand by both food id and brand id.
	 */
	public Brand selectBrandByFoodIdBrandId(long foodId, long brandId) throws SQLException;
	
	/**
	 * Selects the brands of a food that match the given brand name.
	 */
	public List<Brand> selectBrandByFoodIdBrandName(long foodId, String brandName) throws SQLException;

	/**
	 * Adds the brand to food.
	 *
	 * @param foodId the food id
	 * @param brandId the brand id
	 * @throws SQLException the SQL exception
	 */
	public void addBrandToFood(long foodId, long brandId) throws SQLException;

	/**
	 * Delete brand from food.
	 *
	 * @param foodId the food id
	 * @param brandId the brand id
	 * @return the int
	 * @throws SQLException the SQL exception
	 */
	int deleteBrandFromFood(long foodId, long brandId) throws SQLException;
	
	/**
	 * Selects brands by name; how this differs from searchBrandByName is decided by the mapped
	 * statements.
	 */
	public List<Brand> selectBrandByName(String brandName) throws SQLException;
	
	public List<Brand> searchBrandByName(String brandName) throws SQLException;
	
	/**
	 * Selects brands with the given name together with an id parameter.
	 */
	public List<Brand> selectBrandByNameFromId(String brandName, long id) throws SQLException;

	/**
	 * Selects brands by name together with a food id, passed as a string.
	 */
	public List<Brand> selectBrandNameFromId(String brandName, String id) throws SQLException;

	/**
	 * Same as selectBrandsByFoodId, but with the ordering set by the mapped statement.
	 */
	public List<Brand> selectBrandsByFoodIdOrdered(long foodId) throws SQLException;

	/**
	 * Takes a raw parameter map whose keys must match the mapped statement; returns the number of
	 * rows updated.
	 */
	public int replaceFoodGroup(Map paramMap) throws SQLException;

	/**
	 * Takes a raw parameter map whose keys must match the mapped statement; returns the number of
	 * rows updated.
	 */
	public int replaceFoodId(Map paramMap) throws SQLException;
	
	/**
	 * Looks up a temporary brand keyed by a brand id.
	 */
	public Brand selectTempBrand(long brandId) throws SQLException;
	
	/**
	 * Returns a boxed Long, so the result may be null.
	 */
	public Long selectBrandIdByUuid(String uuid) throws SQLException;
	
	/**
	 * Selects a brand by its UUID.
	 */
	public Brand selectBrandByUuid(String uuid) throws SQLException;
	
	/**
	 * Selects the brands that belong to a food group.
	 */
	public List<Brand> selectBrandsByFoodGroup(long groupId) throws SQLException;
	
	/**
	 * Returns the number of Brands in the data store.
	 * 
	 * @return
	 * @throws SQLException
	 */
	public int selectBrandsCount() throws SQLException;

	/**
	 * Returns the number of invalid Brands in the data store.
	 * 
	 * @return
	 * @throws SQLException
	 */
	public int getInvalidBrandsCount() throws SQLException;

	/**
	 * Returns ids only; getInvalidBrandsCount gives the matching count.
	 */
	public List<Long> selectInvalidBrands() throws SQLException;
}
