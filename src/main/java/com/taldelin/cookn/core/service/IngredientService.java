/*
 * Declares the operations for food items, recipe ingredients and brands: finding, counting,
 * creating, updating and deleting them, and setting or removing a preferred brand for a food or an
 * ingredient. Identifiers appear as primitive long ids, boxed Long ids and uuid strings. Every
 * create, add, insert, update, upsert, delete, replace and preferred-brand method takes a
 * SyncOption. Depending on the method, the result is an int, a long, a boolean or nothing.
 */
package com.taldelin.cookn.core.service;

import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.Menu;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.persistence.exception.PersistenceException;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IngredientService {
	
	@SuppressWarnings("rawtypes")
	List<Food> getAllFoodItems();

	@SuppressWarnings("rawtypes")
	List<Food> getAllDuplicateFoodItems();

	@SuppressWarnings("rawtypes")
	Food getFoodItem(long selectedFoodId);
	
	@SuppressWarnings("rawtypes")
	List<Food> findFoodByName(String name);
	
	/**
	 * Takes the whole Food, while setPreferredBrandForIngredient takes only a primitive ingredient
	 * id.
	 */
	int setPreferredBrandForFood(long brandId, Food food, SyncOption syncOption);

	int removePreferredBrandForFood(Food food, SyncOption syncOption);

	/**
	 * Reports the outcome as a boolean, unlike updateFoodItem and deleteFoodItem, which return an
	 * int.
	 */
	boolean createFoodItem(Food food, SyncOption syncOption);

	int updateFoodItem(Food newFoodItem, SyncOption syncOption);

	int deleteFoodItem(Food foodItem, SyncOption syncOption);

	@SuppressWarnings("rawtypes")
	List<Food> findFoodOrderedByFrequency(String inputText);

	boolean wasModifiedSince(long timestamp);

	Set<Ingredient> getAllIngredients();

	Set<Ingredient> getAllIngredientsForRecipe(long selectedRecipeId);

	Ingredient getIngredient(long selectedIngredientId);

	int setPreferredBrandForIngredient(long brandId, long ingredientId, SyncOption syncOption);

	/**
	 * createIngredient and createIngredientImport have the same parameters and return type, so
	 * only the name chooses between them at a call site.
	 */
	long createIngredient(Ingredient ingredient, Menu menu, SyncOption syncOption);
	
	long createIngredientImport(Ingredient ingredient, Menu menu, SyncOption syncOption);

	int updateIngredient(Ingredient ingredient, SyncOption syncOption);

	int updateIngredientMetric(Ingredient ingredient, Recipe recipe, SyncOption syncOption);

	int deleteIngredient(long selectedIngredientId, SyncOption syncOption);

	@SuppressWarnings({ "rawtypes", "unchecked" })
	List<Food> searchFoodByName(String foodName);

	/**
	 * Returns a plain Object array, so callers must cast each element to use it.
	 */
	@SuppressWarnings("rawtypes")
	Object[] getContents();

	void initialize();

	void addFoodToDb(Food food, SyncOption syncOption);

	void updateFoodToDb(Food updatedFndItem, SyncOption syncOption);

	void deleteFoodInDb(Food selectedFoodItem, SyncOption syncOption);

	long insertBrandInDb(Brand brand, SyncOption syncOption);

	Brand getBrandById(long brandId);

	@SuppressWarnings("rawtypes")
	Set<Brand> getAllBrandsFromDb(String stringForSearch);

	@SuppressWarnings("rawtypes")
	Set<Brand> getBrandsByName(String brandName);

	@SuppressWarnings("rawtypes")
	Set<Brand> getBrandsByNameRemoveDup(String brandName, String excludeName);

	/**
	 * upsertBrand is overloaded: this form takes the Food object and then the Brand. The next form
	 * takes the Brand first and then a primitive food id.
	 */
	void upsertBrand(Food food, Brand brand, SyncOption syncOption);

	void upsertBrand(Brand newBrand, long foodId, SyncOption syncOption);

	void deleteBrandFromFood(Food food, long brandId, SyncOption syncOption);

	/**
	 * deleteIngredientsOfRecipeId and deleteIngredientsByRecipeId have identical parameter and
	 * return types, so a swapped call still compiles.
	 */
	int deleteIngredientsOfRecipeId(RecipeDescriptor selectedRecipe, SyncOption syncOption);

	@SuppressWarnings("rawtypes")
	List<Ingredient> selectIngredientsWithRecipeId(long recipeId);

	int deleteIngredientsByRecipeId(RecipeDescriptor selectedRecipe, SyncOption syncOption);

	void addIngredient(Ingredient newIngredient, RecipeDescriptor recipeDescriptor, SyncOption syncOption);

	long addIngredientForImport(Ingredient newIngredient, RecipeDescriptor recipeDescriptor, 
			SyncOption syncOption);

	Set<Ingredient> findIngredientsByFoodId(long foodId);
	
	/**
	 * Returns a single long rather than a Set, unlike findIngredientsByFoodId.
	 */
	long findIngredientsByUnitId(long id);
	
	Descriptor findIngredientParentById(long id);

	Descriptor findIngredientParentByParentId(long parentId);

	List<Food> getAllFoodItemsOrderedByFrequency();
	
	@SuppressWarnings("rawtypes")
	List<Food> findFoodByPluralName(String pluralName);

	/**
	 * The Map is raw, so its expected key and value types are not checked at compile time. The int
	 * result comes back the same way as the other write counts.
	 */
	int replaceFoodId(@SuppressWarnings("rawtypes") Map map, SyncOption syncOption);
	
	/**
	 * The boxed Long result lets an implementation return null, so callers should check it before
	 * unboxing.
	 */
	Long findFoodIdByUuid(String uuid);

	Food findFoodByUuid(String uuid);
	
	@SuppressWarnings("rawtypes")
	List<Descriptor> findDescriptorsByFoodId(long selectedFoodId);
	
	int selectIngredientsCount();
	
	int selectFoodsCount();
	
	int getInvalidFoodsCount();
	
	@SuppressWarnings("rawtypes")
	List<Long> selectInvalidFoods();
	
	/**
	 * findIngredientsWithUnit and findParentsWithIngredient are the only methods here that declare
	 * the checked PersistenceException.
	 */
	List<Ingredient> findIngredientsWithUnit(Long unitId) throws PersistenceException;
	
	/**
	 * Takes a list of candidate parent ids along with the ingredient and returns a List<Long>.
	 */
	List<Long> findParentsWithIngredient(Ingredient ingredient, List<Long> parentIds) 
		throws PersistenceException;
}
