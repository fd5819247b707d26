/*
 * Maps recipe storage and search requests onto named iBatis statements, all run through the one
 * SqlMapClient passed to the constructor. Each method makes a single client call, then casts or
 * wraps its result, and lets SQLException reach the caller; no method keeps state between calls.
 * Lookups take ids, names or small maps the methods build themselves. The search methods take a
 * criteria map from the caller and return either lists of ids or RecipeDescriptor rows. The
 * boolean and integer flags on several search methods only choose which statement variant runs.
 */
package com.taldelin.cookn.core.persistence.ibatis.dao;

import com.taldelin.cookn.core.model.Category;
import com.taldelin.cookn.core.model.Folder;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.persistence.dao.RecipeDao;
import com.taldelin.cookn.core.util.StringUtil;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecipeDaoImpl implements RecipeDao {
	/**
	 * These constants are statement ids that iBatis looks up by exact name, so each string must
	 * match the id in the SQL map character for character, including its spelling and its
	 * namespace prefix.
	 */
	private static final String SELECT_ALL_RECIEPES_INCL_PARENT_DESCRIPTOR = "recipe.selectAllRecipes.includeParentDescriptor";
	private static final String SELECT_RECIEPE_INCL_PARENT_DESCRIPTOR = "recipe.selectRecipe.includeParentDescriptor";
	private static final String SELECT_ALL_RECIEPES_INCL_PARENT_DESCRIPTOR_EXCL_CATEGORIES = "recipe.selectAllRecipes.includeParentDescriptor.excludeCategories";
	private static final String ADD_RECIEPE = "RECIEPES.ADD_RECIEPE";
	private static final String DELETE_RECIEPE = "RECIEPES.DELETE_RECIEPE";
	private static final String FIND_RECIEPE = "RECIEPES.FIND_RECIEPE";
	private static final String GET_ALL_RECIEPES = "RECIEPES.GET_ALL_RECIEPES";
	private static final String UPDATE_RECIEPE = "RECIEPES.UPDATE_RECIEPE";
	private static final String FIND_INGREDIENT_BY_RECIPEID = "INGREDIENTS.FIND_INGREDIENT_BY_PARENT"; 
	private static final String FIND_CATEGORIES_BY_RECIPEID = "RECIEPES.FIND_CATEGORIES_BY_RECIEPEID";
	private static final String FIND_RECIPES_BY_CHAPTER = "RECIEPES.GET_ALL_RECIEPES_BY_CHAPTER_ID";
	private static final String SELECT_RECIEPE_BY_ID_INCL_PARENT_DESCIRPTOR = "recipe.selectRecipeById.includeParentDescriptor";
	private static final String SELECT_RECIEPE_BY_ID_INCL_PARENT_DESCIRPTOR_EXCLUDE_CATEGORIES = "recipe.selectRecipeById.includeParentDescriptor.excludeCategories";
	private static final String SEARCH_INGREDIENT_LIKE = "RECIPES.SEARCH_INGREDIENT_LIKE";
	private static final String SEARCH_INGREDIENT_FOOD_LIKE = "RECIPES.SEARCH_INGREDIENT_FOOD_LIKE";
	private static final String SEARCH_DESCRIPTOR_LIKE = "RECIPES.SEARCH_DESCRIPTOR_LIKE";
	
	private static final String SEARCH_RECIPE_LIKE = "RECIPES.SEARCH_RECIPE_LIKE";
	
	
	private static final String SEARCH_INGREDIENT_NOT_LIKE = "RECIPES.SEARCH_INGREDIENT_NOT_LIKE";
	private static final String SEARCH_INGREDIENT_FOOD_NOT_LIKE = "RECIPES.SEARCH_INGREDIENT_FOOD_NOT_LIKE";
	private static final String SEARCH_DESCRIPTOR_NOT_LIKE = "RECIPES.SEARCH_DESCRIPTOR_NOT_LIKE";
	private static final String SEARCH_RECIPE_NOT_LIKE = "RECIPES.SEARCH_RECIPE_NOT_LIKE";
	
	private static final String SEARCH_DESCRIPTORS_IN_IDS = "RECIPES.SEARCH_DESCRIPTORS_IN_IDS";
	private static final String SEARCH_CHAPTERS_BOOKS="RECIPES.SEARCH_CHAPTERS_BOOKS";
	private static final String SEARCH_RECIPES_RANK="RECIPES.SEARCH_RECIPES_RANK";
	private static final String SEARCH_RECIPES_NULL_RANK="RECIPES.SEARCH_RECIPES_NULL_RANK";
	private static final String SEARCH_NO_PREP_COOK_CRITERIA="RECIPES.SEARCH_NO_PREP_COOK_CRITERIA";
	private static final String SEARCH_CATEGORIES = "RECIPES.SEARCH_CATEGORIES";
	private static final String SEARCH_RECIPE_DESCRIPTORS_IN_IDS="RECIPES.SEARCH_RECIPE_DESCRIPTORS_IN_IDS";
	
	private static final String SEARCH_COOK = "RECIPES.SEARCH_COOK";
	private static final String SEARCH_PREP="RECIPES.SEARCH_PREP";
	private static final String SEARCH_ANY_PREP_COOK="RECIPES.SEARCH_ANY_PREP_COOK";
	private static final String SEARCH_PHOTOS="RECIPES.SEARCH_PHOTOS";
	/**
	 * Every method uses this client; it is set once in the constructor and is the only instance
	 * state.
	 */
	private final SqlMapClient sqlMapClient;

	public RecipeDaoImpl(SqlMapClient sqlMapClientParam) {
		this.sqlMapClient = sqlMapClientParam;
	}

	@Override
	public void insertRecipe(Recipe recipe) throws SQLException {

		sqlMapClient.insert(ADD_RECIEPE, recipe);

	}

	/**
	 * Returns the number of rows the delete statement removed, so 0 means no recipe matched the
	 * id.
	 */
	@Override
	public int deleteRecipe(Long recipeID) throws SQLException {

		return sqlMapClient.delete(DELETE_RECIEPE, recipeID);

	}

	@Override
	public Recipe selectRecipe(Long value) throws SQLException {

		return (Recipe) sqlMapClient.queryForObject(FIND_RECIEPE, value);
	}

	/**
	 * Overload resolution matters here: a boxed Long argument selects this method, while a
	 * primitive long selects the variant further down, which runs a different statement. Changing
	 * an argument's type at a call site therefore switches the query.
	 */
	@Override
	public Recipe selectRecipeIncludeParentDescriptor(Long value) throws SQLException {

		return (Recipe) sqlMapClient.queryForObject(SELECT_RECIEPE_BY_ID_INCL_PARENT_DESCIRPTOR, value);
	}

    @Override
    public Recipe selectRecipeIncludeParentDescriptorExcludeCategories(Long value) throws SQLException {
        return (Recipe) sqlMapClient.queryForObject(SELECT_RECIEPE_BY_ID_INCL_PARENT_DESCIRPTOR_EXCLUDE_CATEGORIES, value);
    }

    @Override
	public List<Recipe> selectAllRecipes() throws SQLException {

		return sqlMapClient.queryForList(GET_ALL_RECIEPES);

	}

	@Override
	public List<Recipe> selectAllRecipesIncludeParentDescriptor(Integer skip,Integer max) throws SQLException {

		// Uses the queryForList(id, skip, max) overload, which passes no parameter object and has
		// iBatis skip rows and cap the list. A null skip becomes 0 and a null max becomes
		// Integer.MAX_VALUE, meaning no cap. For example, skip=20 and max=10 return the 21st
		// through 30th rows, and both null return every row.
		return sqlMapClient.queryForList(SELECT_ALL_RECIEPES_INCL_PARENT_DESCRIPTOR,skip==null?0:skip,max==null?Integer.MAX_VALUE:max);

	}

	@Override
	public List<Recipe> selectAllRecipesIncludeParentDescriptorExcludeCategories(Integer skip,Integer max) throws SQLException {

		// Follows the same null-to-default paging rules as the method above, but runs the
		// statement that leaves categories out.
		return sqlMapClient.queryForList(SELECT_ALL_RECIEPES_INCL_PARENT_DESCRIPTOR_EXCL_CATEGORIES,skip==null?0:skip,max==null?Integer.MAX_VALUE:max);

	}

	/**
	 * This is the primitive-long counterpart of the Long overload above; it runs the selectRecipe
	 * statement instead of selectRecipeById.
	 */
	@Override
	public Recipe selectRecipeIncludeParentDescriptor(long value) throws SQLException {

		return (Recipe) sqlMapClient.queryForObject(SELECT_RECIEPE_INCL_PARENT_DESCRIPTOR, value);

	}


	@Override
	public int updateRecipe(Recipe value) throws SQLException {
		return sqlMapClient.update(UPDATE_RECIEPE, value);

	}

	/**
	 * Runs the statement with no parameter object and returns the affected row count. It changes
	 * whatever rows that statement's SQL targets, not a single recipe.
	 */
	@Override
	public int updateRecipeRank() throws SQLException {
		return sqlMapClient.update("RECIEPES.UPDATE_RANK");

	}

	
	@Override
	public List<Category> selectCategoriesByRecipeId(Long id) throws SQLException {
		
		return sqlMapClient.queryForList(FIND_CATEGORIES_BY_RECIPEID, id);
	}

	@Override
	public List<Ingredient> selectIngredientsByRecipeId(Long id) throws SQLException {
		return sqlMapClient.queryForList(FIND_INGREDIENT_BY_RECIPEID, id);
	}

	@Override
	public Set<Recipe> selectRecipesByChapterId(Long value) throws SQLException {

		// Copying the list into a HashSet collapses rows that are equal under Recipe's
		// equals/hashCode and drops the query's row order. The raw HashSet constructor makes this
		// an unchecked conversion.
		return new HashSet(sqlMapClient.queryForList(FIND_RECIPES_BY_CHAPTER, value));

	}
	@Override
	public Set<Recipe> selectTempRecipesByChapterId(Long value) throws SQLException {
	
		// Uses the same set conversion as above, with the same loss of duplicates and order, but
		// for the temporary-recipes statement.
		return new HashSet(sqlMapClient.queryForList("RECIEPES.GET_ALL_TEMP_RECIEPES_BY_CHAPTER_ID", value));
		
	}

	@Override
	public Set<Recipe> selectRecipesByName(String name) throws SQLException {
		
		// The name goes through StringUtil.escape before it is bound, and the rows are then
		// de-duplicated into a set as in the chapter lookup.
		name = StringUtil.escape(name);
		return new HashSet(sqlMapClient.queryForList("RECIEPES.FIND_RECIEPE_BY_NAME", name));
		
	}

	@Override
	public Folder selectChapterOfRecipe(long value) throws SQLException{
		
		// queryForObject returns null when the statement finds no row, so callers must handle a
		// recipe without a chapter.
		return (Folder) sqlMapClient.queryForObject("RECIEPES.FIND_CHAPTER_OF_RECIPE", value);
	}



	/**
	 * Two flags pick one of four statements. photosearch is checked first and selects the
	 * WITH_PHOTOS variants; titleonly then selects the TITLE variants. For example,
	 * photosearch=false and titleonly=true run RECIEPES.SEARCH_RECIPE_TITLE. The map is passed
	 * unchanged, so its keys must match what each statement reads.
	 */
	@Override

	public List<RecipeDescriptor> selectRecipes(Map mapVal,boolean photosearch,boolean titleonly) throws SQLException {

		if (photosearch) {

			if (titleonly) {
				
				return sqlMapClient.queryForList("RECIEPES.SEARCH_RECIPE_TITLE_WITH_PHOTOS",
						mapVal);
			} else {

				return sqlMapClient.queryForList("RECIEPES.SEARCH_RECIPE_WITH_PHOTOS",
						mapVal);
			}
		}

		if (titleonly) {

			return sqlMapClient.queryForList("RECIEPES.SEARCH_RECIPE_TITLE",
					mapVal);
			
		} else {
			
			

			return sqlMapClient.queryForList("RECIEPES.SEARCH_RECIPE",
					mapVal);
		}

	}

	/**
	 * Uses the same two-flag dispatch as selectRecipes, with photosearch tested first, but targets
	 * the COOKTIME_NOT_EMPTY version of each statement.
	 */
	@Override
	public List<RecipeDescriptor> selectRecipesCookTimeNotEmpty(Map mapVal,boolean photosearch,boolean titleonly) throws SQLException {


		if(photosearch){
			if(titleonly){

				return sqlMapClient
						.queryForList(
								"RECIEPES.SEARCH_RECIPE_TITLE_WITH_PHOTOS_COOKTIME_NOT_EMPTY",
								mapVal);
				
			}
			else{

				return sqlMapClient
						.queryForList(
								"RECIEPES.SEARCH_RECIPE_WITH_PHOTOS_COOKTIME_NOT_EMPTY",
								mapVal);
			}
		}
		if (titleonly) {

			return sqlMapClient
					.queryForList(
							"RECIEPES.SEARCH_RECIPE_TITLE_COOKTIME_NOT_EMPTY",
							mapVal);
		} else {

			return sqlMapClient
					.queryForList(
							"RECIEPES.SEARCH_RECIPE_COOKTIME_NOT_EMPTY",
							mapVal);
		}

	}


	/**
	 * In this overload, menusearch first picks the MENU or CATEGORY statement family, and then
	 * photosearch and titleonly pick within that family, for eight possible statements. For
	 * example, menusearch=3, photosearch=true and titleonly=false run
	 * CATEGORY.SEARCH_RECIPE_WITH_PHOTOS_COOKTIME_NOT_EMPTY.
	 */
	@Override
	public List<RecipeDescriptor> selectRecipesCookTimeNotEmpty(Map mapVal,boolean photosearch,int menusearch,boolean titleonly)
			throws SQLException {

		// category 7 searches menus, every other value searches categories
		if (menusearch==7) {

			if (photosearch) {

				if(titleonly)

					return sqlMapClient
							.queryForList(
									"MENU.SEARCH_RECIPE_TITLE_WITH_PHOTOS_COOKTIME_NOT_EMPTY",
									mapVal);
				else


					return sqlMapClient
							.queryForList(
									"MENU.SEARCH_RECIPE_WITH_PHOTOS_COOKTIME_NOT_EMPTY",
									mapVal);
			} else {


				if(titleonly)

					return sqlMapClient
							.queryForList(
									"MENU.SEARCH_RECIPE_TITLE_COOKTIME_NOT_EMPTY",
									mapVal);
				else

					return sqlMapClient
							.queryForList(
									"MENU.SEARCH_RECIPE_COOKTIME_NOT_EMPTY",
									mapVal);
			}

		} else {

			if (photosearch) {

				if(titleonly)
					return sqlMapClient
							.queryForList(
									"CATEGORY.SEARCH_RECIPE_TITLE_WITH_PHOTOS_COOKTIME_NOT_EMPTY",
									mapVal);
				else

					return sqlMapClient
							.queryForList(
									"CATEGORY.SEARCH_RECIPE_WITH_PHOTOS_COOKTIME_NOT_EMPTY",
									mapVal);
			} else {


				if(titleonly)

					return sqlMapClient
							.queryForList(
									"CATEGORY.SEARCH_RECIPE_TITLE_COOKTIME_NOT_EMPTY",
									mapVal);
				else

					return sqlMapClient
							.queryForList(
									"CATEGORY.SEARCH_RECIPE_COOKTIME_NOT_EMPTY",
									mapVal);

			}
		}

	}
 
	/**
	 * Uses the two-flag dispatch onto the PREPTIME_NOT_EMPTY statements; typePhotoSearch is tested
	 * before titleonly, as in selectRecipes.
	 */
	@Override
	public List<RecipeDescriptor> selectRecipesPrepTimeNotEmpty(Map mapVal, boolean typePhotoSearch,boolean titleonly) throws SQLException {


		if(typePhotoSearch){

			if(titleonly){
				return sqlMapClient
						.queryForList(
								"RECIEPES.SEARCH_RECIPE_TITLE_WITH_PHOTOS_PREPTIME_NOT_EMPTY",
								mapVal);
			}else{

				return sqlMapClient
						.queryForList(
								"RECIEPES.SEARCH_RECIPE_WITH_PHOTOS_PREPTIME_NOT_EMPTY",
								mapVal);
			}

		}

		if(titleonly){
			return sqlMapClient
					.queryForList(
							"RECIEPES.SEARCH_RECIPE_TITLE_PREPTIME_NOT_EMPTY",
							mapVal);
		}
		else{

			return sqlMapClient
					.queryForList(
							"RECIEPES.SEARCH_RECIPE_PREPTIME_NOT_EMPTY",
							mapVal);
		}
		
	}

	/**
	 * Uses the two-flag dispatch onto the statements that need both cook and prep time; the photo
	 * flag is tested first, then titleonly.
	 */
	@Override

	public List<RecipeDescriptor> selectRecipesCookAndPrepTimeNotEmpty(Map mapVal,boolean typePhotosearch,boolean titleonly) throws SQLException {



		if(typePhotosearch){

			if(titleonly){

				return sqlMapClient
						.queryForList(
								"RECIEPES.SEARCH_RECIPE_TITLE_WITH_PHOTOS_COOKTIME_PREPTIME_NOT_EMPTY",
								mapVal);

				}
			else{
			return sqlMapClient
					.queryForList(
							"RECIEPES.SEARCH_RECIPE_WITH_PHOTOS_COOKTIME_PREPTIME_NOT_EMPTY",
							mapVal);
			}
		}
		
		
		if(titleonly){
			return sqlMapClient
					.queryForList(
							"RECIEPES.SEARCH_RECIPE_TITLE_COOKTIME_PREPTIME_NOT_EMPTY",
							mapVal);
		}
		
		else{
			return sqlMapClient
					.queryForList(
							"RECIEPES.SEARCH_RECIPE_COOKTIME_PREPTIME_NOT_EMPTY",
							mapVal);
		}


	}

	@Override
	public int selectTempRecipesCount() throws SQLException {

		// The count comes back as an Integer and is unboxed to int, so a null result from the
		// statement would raise NullPointerException here.
		return (Integer) sqlMapClient.queryForObject("RECIEPES.GET_TEMP_RECIEPES_COUNT");

	}

	/**
	 * Runs the UPDATE_PREPTIME_EMPTY update statement and returns the number of rows it changed,
	 * in the same way as the cook-time and yield methods that follow.
	 */
	@Override
	public int selectEmptyPrepTime() throws SQLException {	
		
		return   sqlMapClient.update("RECIEPES.UPDATE_PREPTIME_EMPTY");
		
	}

	@Override
	public int updateEmptyCookTime() throws SQLException {
		
		return sqlMapClient.update("RECIEPES.UPDATE_COOKTIME_EMPTY");
	}

	@Override
	public int updateEmptyYield() throws SQLException {
		
		return sqlMapClient.update("RECIEPES.UPDATE_YIELD_EMPTY");
	}

	/**
	 * This method and the search methods below each run one statement with the caller's criteria
	 * map and return the matching ids as Long values. searchRecipeDescriptorsInIds is the one
	 * exception and returns descriptor rows.
	 */
	@Override
	public List<Long> searchCategories(Map mapVal) throws SQLException {
		
		return  sqlMapClient.queryForList(SEARCH_CATEGORIES,mapVal);
	}

	@Override
	public List<Long> searchChaptersAndCookBooks(Map mapVal) throws SQLException {
		
		return  sqlMapClient.queryForList(SEARCH_CHAPTERS_BOOKS,mapVal);
	}

	@Override
	public List<Long> searchDescriptorLikes(Map mapVal) throws SQLException {
		
		return  sqlMapClient.queryForList(SEARCH_DESCRIPTOR_LIKE,mapVal);
	}

	@Override
	public List<Long> searchDescriptorNotLikes(Map mapVal) throws SQLException {
		
		return  sqlMapClient.queryForList(SEARCH_DESCRIPTOR_NOT_LIKE,mapVal);
	}

	/**
	 * This method takes its ids as one String instead of a map and passes that string unchanged as
	 * the parameter object, so the string's format must be what SEARCH_DESCRIPTORS_IN_IDS expects.
	 */
	@Override
	public List<Long> searchDescriptorsInIds(String strIds) throws SQLException {
		
		return  sqlMapClient.queryForList(SEARCH_DESCRIPTORS_IN_IDS,strIds);
	}

	@Override
	public List<Long> searchIngredientFoodLikes(Map mapVal) throws SQLException {
		
		return  sqlMapClient.queryForList(SEARCH_INGREDIENT_FOOD_LIKE,mapVal);
	}

	@Override
	public List<Long> searchIngredientFoodNotLikes(Map mapVal) throws SQLException {
		
		
		return  sqlMapClient.queryForList(SEARCH_INGREDIENT_FOOD_NOT_LIKE,mapVal);
	}

	@Override
	public List<Long> searchIngredientLikes(Map mapVal) throws SQLException {
		
	
		return  sqlMapClient.queryForList(SEARCH_INGREDIENT_LIKE,mapVal);
	}

	@Override
	public List<Long> searchIngredientNotLikes(Map mapVal) throws SQLException {
	
		
		return  sqlMapClient.queryForList(SEARCH_INGREDIENT_NOT_LIKE,mapVal);
	}

	@Override
	public List<Long> searchPrepTimeAndCookTimeWithNoCriteria(Map mapVal) throws SQLException {
		
		return  sqlMapClient.queryForList(SEARCH_NO_PREP_COOK_CRITERIA,mapVal);
	}

	/**
	 * Uses the same single-String parameter as searchDescriptorsInIds, but returns
	 * RecipeDescriptor rows instead of ids.
	 */
	@Override
	public List<RecipeDescriptor> searchRecipeDescriptorsInIds(String strIds) throws SQLException {
		

		return  sqlMapClient.queryForList(SEARCH_RECIPE_DESCRIPTORS_IN_IDS,strIds);
	}

	@Override
	public List<Long> searchRecipeLikes(Map mapVal) throws SQLException {
		
		return  sqlMapClient.queryForList(SEARCH_RECIPE_LIKE,mapVal);
	}

	@Override
	public List<Long> searchRecipeNotLikes(Map mapVal) throws SQLException {
		
		return  sqlMapClient.queryForList(SEARCH_RECIPE_NOT_LIKE,mapVal);
	}

	@Override
	public List<Long> searchRecipeRanks(Map mapVal) throws SQLException {
		
		return  sqlMapClient.queryForList(SEARCH_RECIPES_RANK,mapVal);
	}
	

	@Override
	
	public List<Long> searchRecipeNullRanks(Map mapVal) throws SQLException{
		
		return  sqlMapClient.queryForList(SEARCH_RECIPES_NULL_RANK,mapVal);
	}

	@Override
	public List<Long> searchCookTime(Map mapVal) throws SQLException{
		
		return  sqlMapClient.queryForList(SEARCH_COOK,mapVal);
	}

	@Override
	public List<Long> searchPrepTime(Map mapVal) throws SQLException {
		
		return  sqlMapClient.queryForList(SEARCH_PREP,mapVal);
	}

	@Override
	public List<Long> searchAnyPrepTimeCookTime(Map mapVal) throws SQLException {
		

		return  sqlMapClient.queryForList(SEARCH_ANY_PREP_COOK,mapVal);
	}

	@Override
	public List<Long> searchPhotos(Map mapVal) throws SQLException {
	 
		return  sqlMapClient.queryForList(SEARCH_PHOTOS,mapVal);
	}

	/**
	 * The count is unboxed from Integer, as in selectTempRecipesCount, so a null result fails the
	 * same way.
	 */
	@Override
	public int selectRecipesCount() throws SQLException {
	
		return (Integer) sqlMapClient.queryForObject("RECIEPES.GET_RECIEPES_COUNT");
				
	}

	@Override
	public Recipe findRecipeWithInstructions(String uid, long folderId) throws SQLException {

		// Builds the parameter map with the keys FILTER (the uid) and PARENT_ID (the folder id).
		// The statement reads the values under these names, so a key cannot be renamed on only one
		// side.
		Map map = new HashMap();
		map.put("FILTER",uid);
		map.put("PARENT_ID",folderId);
		// queryForObject gives null when no row matches, and iBatis raises an error when the
		// statement returns more than one row.
		return (Recipe) sqlMapClient.queryForObject("RECIEPES.FIND_RECIEPE_WITH_INSTRUCTIONS", map);
	}

	@Override
	public Recipe findRecipeByExternalId(String externalID, long folderId) throws SQLException{
		Map map = new HashMap();
		map.put("EXTERNAL_ID",externalID);
		map.put("PARENT_ID",folderId);

		// Unlike the method above, this uses queryForList, so several recipes sharing an external
		// id in one folder do not cause an error. The first row in the statement's order is
		// returned, and a null or empty list gives null. For example, two matches return the first
		// one, and no match returns null.
		final List<Recipe> recipes = sqlMapClient.queryForList("RECIEPES.FIND_RECIEPE_BY_EXTERNAL_ID", map);
		return recipes !=null&&!recipes.isEmpty()?recipes.get(0):null;
	}

}
