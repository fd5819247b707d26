/*
 * Declares the storage contract for Food objects. Implementations create, read, update and delete
 * them by numeric id, find them by name, plural name or uuid, page through them, count them, and
 * set or clear a preferred brand. Every method declares SQLException, so callers must handle
 * database failure on each call. The interface holds no state and imposes no call order.
 */
package com.taldelin.cookn.core.persistence.dao;

import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.Food;

import java.sql.SQLException;
import java.util.List;

public interface FoodDao {

  /**
   * The id comes back as a boxed Long, so the result can be null; check it before unboxing.
   */
  Long createFoodItem(Food food) throws SQLException;

  List<Food> getAllFoodItems() throws SQLException;

  /**
   * pageOffset and maxLimit are boxed Integers, so null is a legal argument; what null means is
   * left to the implementation.
   */
  List<Food> selectAllFoodsIncludeBrands(Integer pageOffset, Integer maxLimit) throws SQLException;

  List<Food> getAllDuplicateFoodItems() throws SQLException;

  int deleteFoodItem(long foodId) throws SQLException;

  Food getFoodItem(long id) throws SQLException;

  /**
   * The first argument is the brand to prefer for the food given by foodId.
   */
  int setPreferredBrandForFood(long brandId, long foodId) throws SQLException;

  int updateFoodItem(Food food) throws SQLException;

  List<Food> findFoodByName(String name) throws SQLException;

  List<Food> findFoodOrderedByFrequency(String name) throws SQLException;

  List<Food> searchFoodByName(String name) throws SQLException;

  List<Food> getAllFoodItemsOrderedByFrequency() throws SQLException;

  List<Food> findFoodByPluralName(String name) throws SQLException;

  /**
   * The boxed Long result can be null, unlike the primitive ids taken elsewhere in this interface.
   */
  Long findFoodIdByUuid(String uuid) throws SQLException;

  Food selectFoodByUuid(String uuid) throws SQLException;

  List<Descriptor> findDescriptorsByFoodId(long foodId) throws SQLException;

  List<Food> getAllFoodsByBrand(long brandId) throws SQLException;

  int selectFoodsCount() throws SQLException;

  int getInvalidFoodsCount() throws SQLException;

  List<Long> selectInvalidFoods() throws SQLException;

  /**
   * Takes only the food id, while setPreferredBrandForFood also takes a brand id.
   */
  int removePreferredBrandForFood(long foodId) throws SQLException;
}
