/*
 * Declares the main Recipe queries and writes. Implementations load recipes singly, in full or
 * paged, with variants that include parent descriptors or leave out categories. They insert,
 * update and delete recipes and read their ingredients, categories and chapter. A large group of
 * search methods takes a raw Map of criteria and returns ids as List<Long>;
 * searchRecipeDescriptorsInIds instead takes ids as one String and returns RecipeDescriptor
 * objects. Every method declares SQLException.
 */
package com.taldelin.cookn.core.persistence.dao;

import com.taldelin.cookn.core.model.Category;
import com.taldelin.cookn.core.model.Folder;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.RecipeDescriptor;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface RecipeDao {

  List<Recipe> selectAllRecipes() throws SQLException;

  /**
   * pageOffset and limit are boxed, so null is a legal argument, and its meaning rests with the
   * implementation.
   */
  List<Recipe> selectAllRecipesIncludeParentDescriptor(Integer pageOffset, Integer limit)
      throws SQLException;

  /**
   * Overloaded with a Long version. Java picks by argument type:
   * selectRecipeIncludeParentDescriptor(5L) binds here without boxing, while a Long variable binds
   * to the Long overload.
   */
  Recipe selectRecipeIncludeParentDescriptor(long id) throws SQLException;

  List<Recipe> selectAllRecipesIncludeParentDescriptorExcludeCategories(Integer pageOffset,
      Integer limit) throws SQLException;

  Recipe selectRecipe(Long id) throws SQLException;

  /**
   * Reached only when the argument is already a Long (or null), because a primitive long matches
   * the long overload first.
   */
  Recipe selectRecipeIncludeParentDescriptor(Long id) throws SQLException;

  Recipe selectRecipeIncludeParentDescriptorExcludeCategories(Long recipeId)
      throws SQLException;

  int deleteRecipe(Long id) throws SQLException;

  /**
   * Returns void, unlike RecipeDescriptorDao.insertRecipeDescriptor, which returns a long.
   */
  void insertRecipe(Recipe recipe) throws SQLException;

  int updateRecipe(Recipe recipe) throws SQLException;

  /**
   * Takes no arguments, so the implementation alone decides which rows it touches.
   */
  int updateRecipeRank() throws SQLException;

  List<Ingredient> selectIngredientsByRecipeId(Long id) throws SQLException;

  List<Category> selectCategoriesByRecipeId(Long id) throws SQLException;

  /**
   * Returns a Set, so the type promises no order.
   */
  Set<Recipe> selectRecipesByChapterId(Long chapterDescriptorId) throws SQLException;

  Set<Recipe> selectRecipesByName(String recipeName) throws SQLException;

  /**
   * parentId is a primitive long, so a caller must always supply a parent and cannot pass null.
   */
  Recipe findRecipeWithInstructions(String uuid, long parentId) throws SQLException;

  Recipe findRecipeByExternalId(String externalId, long parentId) throws SQLException;

  Folder selectChapterOfRecipe(long id) throws SQLException;

  /**
   * The raw Map of criteria and both boolean flags go to the implementation, and the compiler
   * checks none of the Map's keys.
   */
  List<RecipeDescriptor> selectRecipes(Map parameters, boolean includeJoin,
      boolean useOrderByDisplayOrder) throws SQLException;

  List<RecipeDescriptor> selectRecipesCookTimeNotEmpty(Map parameters,
      boolean includeJoin, boolean useOrderByDisplayOrder) throws SQLException;

  /**
   * Adds an int offset to the three-argument overload above but has no limit parameter.
   */
  List<RecipeDescriptor> selectRecipesCookTimeNotEmpty(Map parameters,
      boolean includeJoin, int offset, boolean useOrderByDisplayOrder)
      throws SQLException;

  List<RecipeDescriptor> selectRecipesPrepTimeNotEmpty(Map parameters,
      boolean includeJoin, boolean useOrderByDisplayOrder) throws SQLException;

  List<RecipeDescriptor> selectRecipesCookAndPrepTimeNotEmpty(Map parameters,
      boolean includeJoin, boolean useOrderByDisplayOrder) throws SQLException;

  Set<Recipe> selectTempRecipesByChapterId(Long cookbookId) throws SQLException;

  int selectTempRecipesCount() throws SQLException;

  int selectEmptyPrepTime() throws SQLException;

  int updateEmptyCookTime() throws SQLException;

  int updateEmptyYield() throws SQLException;

  /**
   * Each search method from here to the end takes a raw Map (or a String) and returns Longs, not
   * loaded objects, except searchRecipeDescriptorsInIds.
   */
  List<Long> searchIngredientLikes(Map parameters) throws SQLException;

  List<Long> searchIngredientFoodLikes(Map parameters) throws SQLException;

  List<Long> searchDescriptorLikes(Map parameters) throws SQLException;

  List<Long> searchRecipeLikes(Map parameters) throws SQLException;

  /**
   * Each NotLikes method takes the same raw Map type as its Likes counterpart.
   */
  List<Long> searchIngredientNotLikes(Map parameters) throws SQLException;

  List<Long> searchIngredientFoodNotLikes(Map parameters) throws SQLException;

  List<Long> searchDescriptorNotLikes(Map parameters) throws SQLException;

  List<Long> searchRecipeNotLikes(Map parameters) throws SQLException;

  /**
   * The ids come as one String, not a collection, so callers must build that String in the form
   * the implementation reads.
   */
  List<Long> searchDescriptorsInIds(String ids) throws SQLException;

  List<Long> searchChaptersAndCookBooks(Map parameters) throws SQLException;

  List<Long> searchRecipeRanks(Map parameters) throws SQLException;

  List<Long> searchPrepTimeAndCookTimeWithNoCriteria(Map parameters) throws SQLException;

  List<Long> searchCategories(Map parameters) throws SQLException;

  /**
   * Takes the same single-String id form as searchDescriptorsInIds but returns RecipeDescriptor
   * objects instead of Longs.
   */
  List<RecipeDescriptor> searchRecipeDescriptorsInIds(String ids) throws SQLException;

  List<Long> searchPrepTime(Map parameters) throws SQLException;

  List<Long> searchCookTime(Map parameters) throws SQLException;

  List<Long> searchAnyPrepTimeCookTime(Map parameters) throws SQLException;

  List<Long> searchPhotos(Map parameters) throws SQLException;

  /**
   * Returns a primitive int, so the result cannot be null.
   */
  int selectRecipesCount() throws SQLException;

  List<Long> searchRecipeNullRanks(Map parameters) throws SQLException;
}
