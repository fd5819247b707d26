/*
 * Runs category, recipe-in-category and smart-folder operations as named iBATIS mapped statements
 * through the single SqlMapClient passed to the constructor, the only state an instance holds.
 * Calls with several values pack them into a HashMap under upper-case keys such as RECIPE_ID,
 * CAT_ID and CATEGORY_ID, which the mapped statements read. The max, min and next display-order
 * helpers turn a null result into 0, so callers can compute positions without a null check;
 * selectMinDisplayOrderForRecipeInCategory returns its result unchanged. The smart-folder recipe
 * queries pass a COUNT of 500, and the chapter lookup passes 6. Both insert methods give the
 * object a random UUID when it has none.
 */
package com.taldelin.cookn.core.persistence.ibatis.dao;

import com.taldelin.cookn.core.model.Category;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.persistence.dao.CategoryDao;
import com.taldelin.cookn.core.util.StringUtil;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CategoryDaoImpl implements CategoryDao {
	
	private final SqlMapClient sqlMapClient;

	/**
	 * Statement name for the insert that links a recipe to a category.
	 */
	private static final String SQL_INSERT_RECIPE_CATEGORY = "categories.addRecipeToCategory";
	
	/**
	 * Passed as COUNT to the recently-added, recently-viewed and most-viewed queries.
	 * findRecentlyAddedRecipeIds passes its own 6 instead.
	 */
	private static final Integer SMART_FOLDER_RECIPES_COUNT = 500;

	public CategoryDaoImpl(final SqlMapClient sqlMapClient) {
		this.sqlMapClient = sqlMapClient;
	}

	/**
	 * A null displayOrder is stored as 0.0, so the link row always gets a number. The uuid is
	 * passed as given, even when null, and the value returned by insert is ignored.
	 */
	@SuppressWarnings("unchecked")
	public void addRecipeToCategory(final long recipeId,
			final long categoryId, final String uuid,
			final Double displayOrder) throws SQLException {
		Map map = new HashMap();
		map.put("RECIPE_ID", recipeId);
		map.put("UUID", uuid);
		map.put("CAT_ID", categoryId);
		map.put("DISPLAY_ORDER", (displayOrder == null) ? 0.0
				: displayOrder.doubleValue());
		sqlMapClient
				.insert(SQL_INSERT_RECIPE_CATEGORY, map);
	}

	/**
	 * A non-null category without a uuid gets a random one first, which changes the caller's
	 * object. The key iBATIS returns is cast to Long.
	 */
	public long insertCategory(final Category cat) throws SQLException {
		if (cat != null) {
			if (cat.getUuid() == null)
				cat.setUuid(UUID.randomUUID().toString());
		}
		return (Long) sqlMapClient.insert("categories.insertCategory", cat);
	}

	public int deleteCategory(final long catId) throws SQLException {
		return sqlMapClient.delete("categories.deleteCategory", catId);
	}

	@SuppressWarnings("unchecked")
	public List<Category> selectAllCategories() throws SQLException {
		return sqlMapClient.queryForList("categories.selectAllCategories");
	}
	
	/**
	 * Runs the same statement as the no-argument version and differs only in the iBATIS skip/max
	 * window. A null offset starts at row one and a null limit means Integer.MAX_VALUE, so (10,
	 * null) skips 10 rows and returns the rest.
	 */
	@SuppressWarnings("unchecked")
  public List<Category> selectAllCategories(Integer offset, Integer limit) throws SQLException {
		return sqlMapClient.queryForList("categories.selectAllCategories", offset == null ? 0: offset, limit == null ? Integer.MAX_VALUE : limit);
	}

	/**
	 * The name is escaped first. queryForObject expects at most one row and returns null when none
	 * matches.
	 */
	public Category selectCategoryByName(String catNameLike) throws SQLException {
		catNameLike = StringUtil.escape(catNameLike);
		return (Category) sqlMapClient.queryForObject(
				"categories.selectCategoryByName", catNameLike);
	}

	/**
	 * Copies into a HashSet, which drops categories equal under Category's equals and hashCode. It
	 * runs a different statement from selectCategoryByRecipeId, despite the similar purpose.
	 */
	@SuppressWarnings("unchecked")
	public Set<Category> selectCategoriesForRecipe(long recipeId)
			throws SQLException {
		return new HashSet<Category>(sqlMapClient.queryForList(
				"categories.selectCategoryByRecipeId", recipeId));
	}

	public Category selectCategory(long catId) throws SQLException {
		return (Category) sqlMapClient.queryForObject(
				"categories.selectCategoryById", catId);
	}

	/**
	 * Runs in the lower-case category namespace, unlike the categories statements used elsewhere.
	 */
	public Category selectCategoryByUuid(String uuid) throws SQLException {
		return (Category) sqlMapClient.queryForObject("category.selectCategoryByUuid", uuid);
	}

	@SuppressWarnings("unchecked")
	public List<RecipeDescriptor> selectRecipesForCategory(long catId)
			throws SQLException {
		return sqlMapClient.queryForList(
				"categories.selectRecipesInCategory", catId);
	}

	/**
	 * Removes one recipe-category link and returns the number of rows deleted.
	 */
	public int deleteRecipeFromCategory(long recipeId, long catId)
			throws SQLException {
		Map map = new HashMap();
		map.put("RECIPE_ID", recipeId);
		map.put("CAT_ID", catId);
		return sqlMapClient.delete(
				"categories.removeRecipeFromCategory", map);
	}

	public int updateCategory(final Category cat) throws SQLException {
		return sqlMapClient.update("categories.updateCategory", cat);
	}

	/**
	 * Only the category id is passed; the returned int is the updated row count.
	 */
	public int updateCategoryWithTypeInfo(final long catId)	throws SQLException {
		return sqlMapClient.update("categories.updateCategoryWithTypeInfo", catId);
	}

	/**
	 * Set copy of the rows from categories.selectCategoriesForRecipe, with duplicates collapsed by
	 * equals and hashCode.
	 */
	@SuppressWarnings("unchecked")
	public Set<Category> selectCategoryByRecipeId(long recipeId)
			throws SQLException {
		return new HashSet<Category>(sqlMapClient.queryForList(
				"categories.selectCategoriesForRecipe", recipeId));
	}

	/**
	 * Null means no row matched this category and recipe pair, which lets a caller test
	 * membership. Otherwise the result is the Long the statement selects.
	 */
	public Long selectRecipeIdAvailableInCategory(long categoryId, long recipeId)
			throws SQLException {
		Map params = new HashMap();
		params.put("CAT_ID", categoryId);
		params.put("RECIPE_ID", recipeId);
		return (Long)sqlMapClient
				.queryForObject(
						"categories.selectRecipeIdInCategoryByRecipeIdAndCategoryId",
						params);
	}
	
	/**
	 * A null result becomes 0, so callers can add to the value directly.
	 */
	public double selectMaxDisplayOrderForCategory() throws SQLException {
		Double maxDisplayOrder = (Double)sqlMapClient.queryForObject("categories.selectMaxDisplayOrderForCategory");
		if (maxDisplayOrder == null) {
			return 0;
		}
		return maxDisplayOrder;
	}
	
	public int updateCategoryDisplayOrder(final Map map) throws SQLException {
		return sqlMapClient.update("categories.updateCategoryDisplayOrder", map);
	}
	
	/**
	 * Same null-to-0 rule as the max helper.
	 */
	public double selectMinDisplayOrderForCategory() throws SQLException {
		Double minDisplayOrder = (Double)sqlMapClient.queryForObject("categories.selectMinDisplayOrderForCategory");
		if (minDisplayOrder == null) {
			return 0;
		}
		return minDisplayOrder;
	}
	
	/**
	 * Same null-to-0 rule, through the user-category statement.
	 */
	public double selectMinDisplayOrderForUserCategory() throws SQLException {
		Double minDisplayOrder = (Double)sqlMapClient.queryForObject("categories.selectMinDisplayOrderForUserCategory");
		if (minDisplayOrder == null) {
			return 0;
		}
		return minDisplayOrder;
	}

	/**
	 * Returns the uuid of one membership row, or null when the recipe is not in that category.
	 */
	public String selectUuidOfRecipeInCategory(Long recipeId, Long categoryId) throws SQLException {
		Map map = new HashMap();
		map.put("RECIPE_ID", recipeId);
		map.put("CAT_ID", categoryId);
		return (String)sqlMapClient.queryForObject("categories.selectUuidOfRecipeInCategory", map);
	}

	/**
	 * Gives the position one past the largest order in the category. A largest value of 3.0 gives
	 * 4.0, and 2.5 gives 3.5. When the query yields null, the first position is 0.
	 */
	public double selectNextDisplayOrderForRecipeInCategory(Long categoryId) throws SQLException {
		Double maxDisplayOrder = (Double)sqlMapClient.queryForObject("categories.getNextDisplayOrderForRecipeInCategory", categoryId);
		return (maxDisplayOrder == null) ? 0 : maxDisplayOrder + 1.0;
	}

	/**
	 * Unlike the other min helpers, null comes back unchanged, so callers must handle a category
	 * with no value themselves.
	 */
	public Double selectMinDisplayOrderForRecipeInCategory(Long categoryId) throws SQLException {
		return (Double)sqlMapClient.queryForObject("categories.getMinDisplayOrderForRecipeInCategory", categoryId);
	}

	/**
	 * displayOrder is put in the map as given, null included.
	 */
	public int updateRecipeDisplayOrderInCategory(long recipeId, Double displayOrder, long categoryId) throws SQLException {
		Map map = new HashMap();
		map.put("RECIPE_ID", recipeId);
		map.put("CAT_ID", categoryId);
		map.put("DISPLAY_ORDER", displayOrder);
		return sqlMapClient.update("categories.updateRecipeOrderInCategory", map);
	}
	
	
	/**
	 * Deletes a membership by its uuid instead of by the recipe and category ids.
	 */
	public int deleteRecipeFromSmartFolderByUuid(String uuid) throws SQLException {
		return sqlMapClient.delete("categories.deleteCategoryMemberByUuid", uuid);
	}
	
	/**
	 * Rewrites both the order and the uuid of one recipe-category pair in a single update.
	 */
	public int updateRecipeInCategory(Long recipeId,Long categoryId,String uuid,Double displayOrder) throws SQLException{
		Map map = new HashMap();
		map.put("RECIPE_ID", recipeId);
		map.put("CAT_ID", categoryId);
		map.put("DISPLAY_ORDER", displayOrder);
		map.put("UUID", uuid);
		return sqlMapClient.update("categories.updateRecipeInCategory", map);
	}
	
	/**
	 * The view count is passed through unchanged, null included; the update row count is returned.
	 */
	public int updateRecipeViewCountInCategory(Long recipeId,Long categoryId,Integer viewCount) throws SQLException{
		Map map = new HashMap();
		map.put("RECIPE_ID", recipeId);
		map.put("CAT_ID", categoryId);
		map.put("VIEW_COUNT", viewCount);
		return sqlMapClient.update("categories.updateRecipeViewCountInCategory", map);
	}

	/**
	 * The timestamp travels as a Long without conversion, under CREATED_DATETIME.
	 */
	public int updateRecipeCreatedDateInCategory(Long recipeId,Long categoryId,Long createdDate) throws SQLException {
		Map map = new HashMap();
		map.put("RECIPE_ID", recipeId);
		map.put("CAT_ID", categoryId);
		map.put("CREATED_DATETIME", createdDate);
		return sqlMapClient.update("categories.updateRecipeCreateDateTimeInCategory", map);
	}

	/**
	 * Same pattern as the created date, under MODIFIED_DATETIME.
	 */
	public int updateRecipeModifiedDateInCategory(Long recipeId,Long categoryId,Long modifiedDate) throws SQLException {
		Map map = new HashMap();
		map.put("RECIPE_ID", recipeId);
		map.put("CAT_ID", categoryId);
		map.put("MODIFIED_DATETIME", modifiedDate);
		return sqlMapClient.update("categories.updateRecipeModifiedDateTimeInCategory", map);
	}

	/**
	 * Same pattern, under VIEWED_DATETIME.
	 */
	public int updateRecipeviewedDateInCategory(Long recipeId,	Long categoryId, Long viewedDate) throws SQLException {
		Map map = new HashMap();
		map.put("RECIPE_ID", recipeId);
		map.put("CAT_ID", categoryId);
		map.put("VIEWED_DATETIME", viewedDate);
		return sqlMapClient.update("categories.updateRecipeViewedDateTimeInCategory", map);
	}
	
	/**
	 * Returns null when no membership row matches the pair.
	 */
	public  Integer selectRecipeViewCountInSmartFolder(Long recipeId,	Long categoryId) throws SQLException{
		Map map = new HashMap();
		map.put("RECIPE_ID", recipeId);
		map.put("CAT_ID", categoryId);
		return (Integer)sqlMapClient.queryForObject("categories.selectRecipeViewCountInCategory", map);
	}

	/**
	 * Same UUID fill as insertCategory, through the smart-folder insert statement.
	 */
	public Long insertSmartFolder(Category smartFolder) throws SQLException {
		if (smartFolder != null) {
			if (smartFolder.getUuid() == null)
				smartFolder.setUuid(UUID.randomUUID().toString());
		}
		return (Long) sqlMapClient.insert("categories.insertSmartFolder", smartFolder);
	}
	
	
	@SuppressWarnings("unchecked")
	public List<Category> selectAllSmartFolders() throws SQLException {
		return sqlMapClient.queryForList("categories.selectAllSmartFolders");
	}
	
	/**
	 * The name is escaped before the single-row lookup.
	 */
	public Category selectSmartFolderByName(String name) throws SQLException {
		String _name = StringUtil.escape(name);
		return (Category) sqlMapClient.queryForObject("categories.selectSmartFolderByName", _name);
	}

	public Category selectSmartFolderById(Long id) throws SQLException {
		return (Category)sqlMapClient.queryForObject("categories.selectSmartFolderById", id);
	}
	
	/**
	 * The map carries the folder id and the shared COUNT.
	 */
	@SuppressWarnings("unchecked")
	public List<Long> selectRecentlyAddedRecipeIds(Long id) throws SQLException {
		Map map = new HashMap();
		map.put("CATEGORY_ID", id);
		map.put("COUNT", SMART_FOLDER_RECIPES_COUNT);
		return sqlMapClient.queryForList("categories.selectRecentlyAddedRecipes", map);
	}
	
	@SuppressWarnings("unchecked")
	public List<Long> selectMostRecentlyViewedRecipeIds(Long id) throws SQLException {
		Map map = new HashMap();
		map.put("CATEGORY_ID", id);
		map.put("COUNT", SMART_FOLDER_RECIPES_COUNT);
		return sqlMapClient.queryForList("categories.selectMostRecentlyViewedRecipes", map);
	}
	
	/**
	 * Takes the same parameters as the id variant but returns full RecipeDescriptor rows.
	 */
	@SuppressWarnings("unchecked")
	public List<RecipeDescriptor> selectMostRecentlyViewedRecipes(Long id) throws SQLException {
		Map map = new HashMap();
		map.put("CATEGORY_ID", id);
		map.put("COUNT", SMART_FOLDER_RECIPES_COUNT);
		return sqlMapClient.queryForList("categories.selectMostRecentlyViewedRecipeDescs", map);
	}
	
	@SuppressWarnings("unchecked")
	public List<Long> selectMostViewedRecipeIds(Long id) throws SQLException {
		Map map = new HashMap();
		map.put("CATEGORY_ID", id);
		map.put("COUNT", SMART_FOLDER_RECIPES_COUNT);
		return sqlMapClient.queryForList("categories.selectMostViewedRecipes", map);
	}
	
	/**
	 * Descriptor form of selectMostViewedRecipeIds, with the same COUNT.
	 */
	@SuppressWarnings("unchecked")
	public List<RecipeDescriptor> selectMostViewedRecipes(Long id) throws SQLException {
		Map map = new HashMap();
		map.put("CATEGORY_ID", id);
		map.put("COUNT", SMART_FOLDER_RECIPES_COUNT);
		return sqlMapClient.queryForList("categories.selectMostViewedRecipeDescs", map);
	}
	
	/**
	 * Deletes by folder id and returns the number of rows removed.
	 */
	public int clearSmartFolderHistory(Long id) throws SQLException {
		return sqlMapClient.delete("categories.deleteSmartFolderHistory", id);
	}

	/**
	 * Adds PARENT_ID to the map and uses a COUNT of 6 instead of SMART_FOLDER_RECIPES_COUNT.
	 */
	@SuppressWarnings("unchecked")
	public List<Long> findRecentlyAddedRecipeIds(Long id, Long parentId) throws SQLException {
		Map map = new HashMap();
		map.put("CATEGORY_ID", id);
		map.put("COUNT", 6);
		map.put("PARENT_ID", parentId);
		return sqlMapClient.queryForList("categories.selectRecentlyAddedRecipesInChapter", map);	
	}
}
