package com.taldelin.cookn.core.persistence.dao;

import com.taldelin.cookn.core.model.Category;
import com.taldelin.cookn.core.model.RecipeDescriptor;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Covers both regular categories and smart folders, which are stored as Category objects with
 * descriptor ids.
 */
public interface CategoryDao {

	public List<Category> selectAllCategories() throws SQLException;
	
	/**
	 * Null skip or max values are passed to the query unchanged.
	 */
	public List<Category> selectAllCategories(Integer skipResults, Integer maxResults) throws SQLException;

	public long insertCategory(Category category) throws SQLException;

	public Category selectCategory(long id) throws SQLException;

	public int updateCategory(Category category) throws SQLException;

	public int deleteCategory(long id) throws SQLException;

	public Category selectCategoryByName(String searchTerm) throws SQLException;

	public Set<Category> selectCategoriesForRecipe(long recipeId) throws SQLException;
	
	public List<RecipeDescriptor> selectRecipesForCategory(long categoryId) throws SQLException;

	/**
	 * Display order is a Double, so a recipe can be placed between two others without renumbering
	 * them.
	 */
	public void addRecipeToCategory(long recipeId, long categoryId, String uuid, Double displayOrder) throws SQLException;

	/**
	 * The parameter order here is recipe id, display order, category id, which differs from
	 * addRecipeToCategory.
	 */
	public int updateRecipeDisplayOrderInCategory(long recipeId, Double displayOrder, long categoryId) throws SQLException;
	
	public int deleteRecipeFromCategory(long recipeId, long categoryId) throws SQLException;

	public int updateCategoryWithTypeInfo(long categoryId) throws SQLException;

	public Set<Category> selectCategoryByRecipeId(long recipeId) throws SQLException;

	/**
	 * Returns a boxed Long, so the result may be null.
	 */
	public Long selectRecipeIdAvailableInCategory(long categoryId, long recipeId) throws SQLException;

	/**
	 * Returns a primitive double, so the query must yield a row.
	 */
	public double selectMaxDisplayOrderForCategory() throws SQLException;

	public double selectMinDisplayOrderForCategory() throws SQLException;
	
	/**
	 * Takes a raw parameter map whose keys must match the mapped statement.
	 */
	public int updateCategoryDisplayOrder(Map pMap) throws SQLException;

	public Category selectCategoryByUuid(String uuid) throws SQLException;

	public double selectMinDisplayOrderForUserCategory() throws SQLException;

	/**
	 * Selects the UUID of the link between a recipe and a category.
	 */
	public String selectUuidOfRecipeInCategory(Long recipeId, Long categoryId) throws SQLException;

	/**
	 * Returns a primitive double, so the query must yield a value.
	 */
	public double selectNextDisplayOrderForRecipeInCategory(Long categoryId) throws SQLException;

	/**
	 * Returns a boxed Double, so the result may be null.
	 */
	public Double selectMinDisplayOrderForRecipeInCategory(Long categoryId) throws SQLException;

	/**
	 * Deletes a SmartFolder record by UUID.
	 * 
	 * @param uuid
	 * 		the UUID.
	 * @return
	 * 		the count of deleted records.
	 * @throws SQLException
	 */
	public int deleteRecipeFromSmartFolderByUuid(String uuid) throws SQLException;

	/**
	 * Updates a SmartFolder record in its parent table.
	 * 
	 * @param recipeId
	 * 		the Recipe Descriptor ID.
	 * @param categoryId
	 * 		the Descriptor ID.
	 * @param uuid
	 * 		the UUID.
	 * @param sequenceValue
	 * 		the sequence value.
	 * @return
	 * 		the count of updated records.
	 * @throws SQLException
	 */
	public int updateRecipeInCategory(Long recipeId, Long categoryId, String uuid, Double sequenceValue) throws SQLException;

	/**
	 * Updates the view count value of a SmartFolder record.
	 * 
	 * @param recipeId
	 * 		the Recipe Descriptor ID.
	 * @param categoryId
	 * 		the Descriptor ID.
	 * @param viewCount
	 * 		the record's new view count value.
	 * @return
	 * 		the count of updated records.
	 * @throws SQLException
	 */
	public int updateRecipeViewCountInCategory(Long recipeId, Long categoryId, Integer viewCount) throws SQLException;

	/**
	 * Updates the created date value of a SmartFolder record.
	 * 
	 * @param recipeId
	 * 		the Recipe Descriptor ID.
	 * @param categoryId
	 * 		the Descriptor ID.
	 * @param createdDate
	 * 		the record's new created date value.
	 * @return
	 * 		the count of updated records.
	 * @throws SQLException
	 */
	public int updateRecipeCreatedDateInCategory(Long recipeId, Long categoryId, Long createdDate) throws SQLException;

	/**
	 * Updates the modified date value of a SmartFolder record.
	 * 
	 * @param recipeId
	 * 		the Recipe Descriptor ID.
	 * @param categoryId
	 * 		the Descriptor ID.
	 * @param modifiedDate
	 * 		the record's new modified date value.
	 * @return
	 * 		the count of updated records.
	 * @throws SQLException
	 */
	public int updateRecipeModifiedDateInCategory(Long recipeId, Long categoryId, Long modifiedDate) throws SQLException;

	/**
	 * Updates the viewed date value of a SmartFolder record.
	 * 
	 * @param recipeId
	 * 		the Recipe Descriptor ID.
	 * @param categoryId
	 * 		the Descriptor ID.
	 * @param viewedDate
	 * 		the record's new viewed date value.
	 * @return
	 * 		the count of updated records.
	 * @throws SQLException
	 */
	public int updateRecipeviewedDateInCategory(Long recipeId, Long categoryId, Long viewedDate) throws SQLException;

	/**
	 * Selects the view count of a SmartFolder Descriptor.
	 * 
	 * @param recipeId
	 * 		the Recipe Descriptor ID to select.
	 * @param categoryId
	 * 		the SmartFolder Descriptor ID.
	 * @return
	 * 		the view count value.
	 * @throws SQLException
	 */
	public Integer selectRecipeViewCountInSmartFolder(Long recipeId, Long categoryId) throws SQLException;

	/**
	 * Inserts a smart folder Category into the data store.
	 * 
	 * @param smartFolder
	 * 		the smart folder Category to insert.
	 * @return
	 * 		the Descriptor ID of the SmartFolder Descriptor record inserted.
	 * @throws SQLException
	 */
	public Long insertSmartFolder(Category smartFolder) throws SQLException;

	/**
	 * Retrieves a List of all available smart folder Category objects.
	 * 
	 * @return
	 * 		a List of smart folder Category objects.
	 * @throws SQLException
	 */
	public List<Category> selectAllSmartFolders() throws SQLException;

	/**
	 * Retrieve a smart folder Category by name.
	 * 
	 * @param name
	 * 		the SmartFolder name.
	 * @return
	 * 		the smart folder found, or null, if no object is found matching the name 
	 * 		specified.
	 * @throws SQLException
	 */
	public Category selectSmartFolderByName(String name) throws SQLException;

	/**
	 * Selects a smart folder by its id.
	 */
	public Category selectSmartFolderById(Long id) throws SQLException;

	/**
	 * The id is the smart folder descriptor id.
	 */
	public List<Long> selectRecentlyAddedRecipeIds(Long id) throws SQLException;

	/**
	 * The id is the smart folder descriptor id.
	 */
	public List<Long> selectMostRecentlyViewedRecipeIds(Long id) throws SQLException;

	/**
	 * The id is the smart folder descriptor id.
	 */
	public List<Long> selectMostViewedRecipeIds(Long id) throws SQLException;

	/**
	 * Clears all Smart Folder history information.
	 * 
	 * @return
	 * 		the count of records deleted.
	 * @throws SQLException
	 */
	public int clearSmartFolderHistory(Long id) throws SQLException;

	
	/**
	 * Returns full descriptors, where the ...RecipeIds variants return ids only.
	 */
	public List<RecipeDescriptor> selectMostViewedRecipes(Long descriptorId) throws SQLException;

	/**
	 * Returns full descriptors, where the ...RecipeIds variants return ids only.
	 */
	public List<RecipeDescriptor> selectMostRecentlyViewedRecipes(Long descriptorId) throws SQLException;
	
	/**
	 * Takes the id of the parent chapter in parentId.
	 */
	public List<Long> findRecentlyAddedRecipeIds(Long id, Long parentId) throws SQLException;
	
}
