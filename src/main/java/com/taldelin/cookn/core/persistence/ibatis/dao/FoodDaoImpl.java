package com.taldelin.cookn.core.persistence.ibatis.dao;

import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.persistence.dao.FoodDao;
import com.taldelin.cookn.core.util.StringUtil;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Dao implementation for food specific functions.
 * 
 */
public class FoodDaoImpl implements FoodDao {

	private final SqlMapClient sqlMapClient;

	public FoodDaoImpl(SqlMapClient sqlMapClient) {
		this.sqlMapClient = sqlMapClient;
	}

	/**
	 * Creates a new food item.
	 * 
	 * @param food
	 *            The food item that has to be created
	 * @return The id of the generated food item
	 * @throws SQLException
	 *             When the data access fails
	 */
	@Override
	public Long createFoodItem(Food food) throws SQLException {
		// A UUID is generated only when none is set; a caller-supplied one is kept.
		if (food != null && food.getUuid() == null) {
			food.setUuid(UUID.randomUUID().toString());
		}
		// The generated id is written back onto the food so the caller's object matches the stored
		// row. A null food fails at food.setId after the insert.
		Long foodId = (Long) this.sqlMapClient.insert("FOODS.ADD_FOOD", food);
		food.setId(foodId);
		return foodId;
	}

	/**
	 * Deletes a specific food item
	 * @return the number of deleted items
	 * @throws SQLException
	 *             When the data access fails
	 */
	@Override
	public int deleteFoodItem(long id) throws SQLException {
		return this.sqlMapClient.delete("FOODS.DELETE_FOOD", id);
	}

	/**
	 * Returns all food items
	 * 
	 * @return a collection with all food items
	 * @throws SQLException
	 *             When the data access fails
	 */
	@Override
	public List<Food> getAllFoodItems() throws SQLException {
		return this.sqlMapClient.queryForList("FOODS.GET_ALL_FOOD");
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Food> selectAllFoodsIncludeBrands(Integer skip, Integer take) throws SQLException {
		// A null skip means start at 0 and a null take means no limit.
		return this.sqlMapClient.queryForList("food.selectAllFood.includeBrands",
				skip == null ? 0 : skip.intValue(),
				take == null ? Integer.MAX_VALUE : take.intValue());
		
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Food> getAllDuplicateFoodItems() throws SQLException {
		return this.sqlMapClient.queryForList("FOODS.GET_DUPLICATE_FOOD");
	}

	/**
	 * Returns a collection with all food items ordered by frequency.
	 * 
	 * @return The collection with ordered food items
	 * @throws SQLException
	 *             When the data access fails
	 */
	@Override
	public List<Food> getAllFoodItemsOrderedByFrequency() throws SQLException {
		return this.sqlMapClient.queryForList("FOODS.GET_ALL_FOOD_ORDERED");
	}

	/**
	 * Returns a specific food item from the database
	 * 
	 * @param id
	 *            The unique identifier of the food item
	 * @return The food item for the id
	 * @throws SQLException
	 *             When the data access fails
	 */
	@Override
	public Food getFoodItem(long id) throws SQLException {
		return (Food) this.sqlMapClient.queryForObject("FOODS.FIND_FOOD",
				Long.valueOf(id));
	}

	/**
	 * Set the preferred brand of a specific food item from the database
	 * 
	 * @param brandId
	 *            The brand that is preferred one
	 * @param foodId
	 *            The food item that is related to the preferred brand
	 * @throws SQLException
	 *             When the data access fails
	 */
	@Override
	public int setPreferredBrandForFood(long brandId, long foodId)
			throws SQLException {
		// The keys BRAND_ID and FOOD_ID must match the statement parameters; the longs are boxed
		// to Long.
		HashMap hashMap = new HashMap();
		hashMap.put("BRAND_ID", brandId);
		hashMap.put("FOOD_ID", foodId);

		return this.sqlMapClient.update("FOODS.SET_PREFERRED_BRAND_FOR_FOOD",
				hashMap);
	}

	/**
	 * Remove the preferred brand of a specific food item from the database
	 * 
	 * @param {long} foodId The food item that is related to the preferred brand
	 * @throws SQLException
	 *             When the data access fails
	 */
	@Override
	public int removePreferredBrandForFood(long foodId) throws SQLException {
		HashMap hashMap = new HashMap();
		hashMap.put("FOOD_ID", foodId);

		return this.sqlMapClient.update(
				"FOODS.REMOVE_PREFERRED_BRAND_FOR_FOOD", hashMap);
	}

	/**
	 * Updates a food item in the database
	 * 
	 * @param {Food} food The food item that has to be updated
	 * @return The number of updated rows
	 * @throws SQLException
	 *             When the data access fails
	 */
	@Override
	public int updateFoodItem(Food food) throws SQLException {
		return this.sqlMapClient.update("FOODS.UPDATE_FOOD", food);
	}

	/**
	 * Retrieves a Food from the database
	 * 
	 * @param {String} name The name of the food item to find
	 * @throws SQLException
	 *             When the data access fails
	 */
	@Override
	public List<Food> findFoodByName(String name) throws SQLException {
		// The name is escaped with StringUtil.escape before it becomes a statement parameter,
		// which findFoodByPluralName and findFoodOrderedByFrequency also do.
		name = StringUtil.escape(name);

		return this.sqlMapClient.queryForList("FOODS.FIND_FOOD_BY_NAME", name);
	}

	/**
	 * Retrieves a Food from the database
	 * 
	 * @param {String} name The name of the food item to find
	 * @throws SQLException
	 *             When the data access fails
	 */
	@Override
	public List<Food> findFoodByPluralName(String name) throws SQLException {
		name = StringUtil.escape(name);

		return this.sqlMapClient
				.queryForList("FOODS.FIND_FOOD_BY_PLURAL_NAME", name);
	}

	/**
	 * Searches foods by name
	 * 
	 * @param {String} search The search condition
	 * @throws SQLException
	 *             When the data access fails
	 */
	@Override
	public List<Food> searchFoodByName(String search) throws SQLException {
		// Unlike the other name lookups, the search text goes in unescaped, under the key
		// CONDITION.
		Map map = new HashMap();
		map.put("CONDITION", search);

		return this.sqlMapClient.queryForList("FOODS.SEARCH_FOOD_BY_NAME", map);
	}

	/**
	 * Finds foods by name, ordered by frequency
	 * 
	 * @param {String} search The search text
	 * @throws SQLException
	 *             When the data access fails
	 */
	@Override
	public List<Food> findFoodOrderedByFrequency(String search)
			throws SQLException {
		search = StringUtil.escape(search);

		List<Food> foodItems = this.sqlMapClient.queryForList(
				"FOODS.GET_ALL_FOODS_ORDERED_BY_FREQUENCY", search);

		return foodItems;

	}

	@Override
	public Long findFoodIdByUuid(String uuid) throws SQLException {
		// Returns null when no food has this UUID.
		return (Long) this.sqlMapClient.queryForObject(
				"food.selectFoodIdByUuid", uuid);
	}

	@Override
	public Food selectFoodByUuid(String uuid) throws SQLException {
		return (Food) this.sqlMapClient.queryForObject(
				"food.selectFoodByUuid", uuid);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public List<Descriptor> findDescriptorsByFoodId(long id)
			throws SQLException {
		// This uses a statement from the INGREDIENTS namespace and returns the descriptors linked
		// to the food id.
		return this.sqlMapClient.queryForList(
				"INGREDIENTS.GET_RELATED_DESCS_BY_INGREDIENT", id);
	}

	@Override
	public List<Food> getAllFoodsByBrand(long brandId) throws SQLException {
		return this.sqlMapClient.queryForList("FOODS.GET_ALL_FOOD_BY_BRAND",
				brandId);
	}

	@Override
	public int selectFoodsCount() throws SQLException {
		// Unboxing throws NullPointerException if the count query returns null.
		return (Integer) this.sqlMapClient.queryForObject("FOODS.GET_FOOD_COUNT");
	}

	@Override
	public int getInvalidFoodsCount() throws SQLException {
		return (Integer) this.sqlMapClient.queryForObject("FOODS.COUNT_INVALID_FOODS");
	}

	@Override
	public List<Long> selectInvalidFoods() throws SQLException {
		@SuppressWarnings("unchecked")
		final List<Long> l = this.sqlMapClient.queryForList("FOODS.GET_ALL_INVALID_FOODS");
		return l;
	}
}
