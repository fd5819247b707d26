/*
 * Declares the contract for RecipeDescriptor objects: lookup by id, uuid, name within a chapter,
 * parent, category, cookbook or external id, plus insert, update and delete. Other methods move a
 * descriptor to a new parent, change its display order, and set share and publish state. Every
 * method declares SQLException.
 */
package com.taldelin.cookn.core.persistence.dao;

import com.taldelin.cookn.core.model.RecipeDescriptor;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface RecipeDescriptorDao {

  /**
   * A primitive double cannot be null; what comes back for a chapter with no recipes depends on
   * the implementation.
   */
  double selectMaxDisplayOrder(long chapterId) throws SQLException;

  RecipeDescriptor selectRecipeByNameAndChapterId(String recipeName, long chapterId)
      throws SQLException;

  List<RecipeDescriptor> selectAllRecipesInCookbook(long cookbookId) throws SQLException;

  List<RecipeDescriptor> selectRecipeDescriptorsByParentId(Long parentId) throws SQLException;

  List<RecipeDescriptor> selectRecipesForCategoryId(long categoryId) throws SQLException;

  RecipeDescriptor selectRecipeForCategoryId(long categoryId, long recipeId)
      throws SQLException;

  RecipeDescriptor selectRecipeDescriptorByUuid(String uuid) throws SQLException;

  RecipeDescriptor selectRecipeDescriptor(Long recipeDescriptorId) throws SQLException;

  List<RecipeDescriptor> selectAllRecipeDescriptors() throws SQLException;

  List<RecipeDescriptor> selectChildRecipeDescriptorsByParent(Long parentId) throws SQLException;

  long insertRecipeDescriptor(RecipeDescriptor recipeDescriptor) throws SQLException;

  int updateRecipeDescriptor(RecipeDescriptor recipeDescriptor) throws SQLException;

  /**
   * The Map is typed Map<String, Long>, so its values must be Longs, but its key names still go
   * unchecked.
   */
  int updateRecipeDescriptorParent(Map<String, Long> parameters) throws SQLException;

  /**
   * Moves the recipe with recipeId under parentId in one call.
   */
  void updateParentId(long parentId, long recipeId) throws SQLException;

  /**
   * displayOrder is a double, so a value can sit between two existing ones; 1.5, for example,
   * falls between 1.0 and 2.0.
   */
  int updateDisplayOrderForRecipe(double displayOrder, long recipeId) throws SQLException;

  int deleteRecipeDescriptor(Long recipeDescriptorId) throws SQLException;

  /**
   * The raw Map leaves key names and value types unchecked at compile time, and the same holds for
   * setRecipePublishState.
   */
  int setRecipeShareState(Map parameters) throws SQLException;

  int setRecipePublishState(Map parameters) throws SQLException;

  boolean hasSharedRecipe() throws SQLException;

  /**
   * Takes boxed Longs and returns an int, while updateParentId takes primitives and returns void.
   */
  int updateRecipeParent(Long recipeId, Long newChapterId) throws SQLException;

  RecipeDescriptor findRecipeDescriptorByExternalId(String externalId) throws SQLException;
}
