/*
 * Declares the storage contract for Ingredient objects. Implementations read them singly, in full
 * or per recipe, create, update and delete them, relink them to foods, brands and units, and
 * resolve their parent Descriptor. Several finders return Sets, and two take raw Maps or a String
 * filter. Every method declares SQLException.
 */
package com.taldelin.cookn.core.persistence.dao;

import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.Ingredient;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IngredientDao {

  /**
   * A Set holds no two ingredients that Ingredient's equals treats as the same, and the type
   * promises no order.
   */
  Set<Ingredient> getAllIngredients() throws SQLException;

  Set<Ingredient> getAllIngredientsForRecipe(long recipeId) throws SQLException;

  Ingredient getIngredient(long id) throws SQLException;

  /**
   * The first argument is the brand to prefer for the ingredient given by ingredientId.
   */
  int setPreferredBrandForIngredient(long brandId, long ingredientId)
      throws SQLException;

  long createIngredient(Ingredient ingredient) throws SQLException;

  int updateIngredient(Ingredient ingredient) throws SQLException;

  int deleteIngredient(long id) throws SQLException;

  /**
   * foodId is a boxed Long and ingredientId is a primitive, so only the food id can be passed as
   * null.
   */
  int updateIngredientFoodId(long ingredientId, Long foodId)
      throws SQLException;

  int deleteIngredientsOfRecipeId(long recipeId)
      throws SQLException;

  int deleteIngredientsByRecipeId(long recipeId)
      throws SQLException;

  Set<Ingredient> findIngredientsByFoodId(long foodId) throws SQLException;

  /**
   * Returns one boxed Long, not a collection, and it can be null.
   */
  Long findIngredientsByUnitId(long unitId) throws SQLException;

  Descriptor findIngredientParentById(long ingredientId) throws SQLException;

  Descriptor findIngredientParentByParentId(long parentId) throws SQLException;

  /**
   * The raw Map leaves key names and value types unchecked at compile time.
   */
  int replaceFoodId(Map parameters) throws SQLException;

  int selectIngredientsCount() throws SQLException;

  List<Ingredient> findIngredientsWithUnit(Long unitId) throws SQLException;

  List<Ingredient> selectIngredientsWithRecipeId(long recipeId) throws SQLException;

  /**
   * Returns ids as Longs rather than loaded objects, matched by a String filter.
   */
  List<Long> findParentsWithIngredient(String filter) throws SQLException;
}
