/*
 * Runs each brand operation as a named iBATIS mapped statement through the one SqlMapClient given
 * at construction, the only state an instance holds. A method with one argument passes it
 * directly. A method with several packs them into a HashMap under upper-case keys such as
 * BRAND_ID, INGREDIENT_ID and FOOD_ID, which the mapped statements read. Updates and deletes
 * return the row count iBATIS reports, inserts the key it hands back, and queries a list, a set or
 * a single object. No method keeps anything between calls, so they can be called in any order.
 */
package com.taldelin.cookn.core.persistence.ibatis.dao;

import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.persistence.dao.BrandsDao;
import com.taldelin.cookn.core.util.StringUtil;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BrandsDaoImpl implements BrandsDao {
  
  /**
   * Final and set once in the constructor, so every call on an instance goes through the same
   * client.
   */
  private final SqlMapClient sqlMapClient;
  /**
   * Statement names for the two invalid-brand queries are kept as constants; every other method
   * passes its statement name inline.
   */
  private static final String GET_INVALID_COUNT = "BRANDS.COUNT_INVALID_BRANDS";
  private static final String GET_INVALID_BRANDS = "BRANDS.GET_ALL_INVALID_BRANDS";

  public BrandsDaoImpl(final SqlMapClient sqlMapClient) {
    this.sqlMapClient = sqlMapClient;
  }

  /**
   * Writes the link between a brand and an ingredient; the value returned by insert is discarded,
   * so the caller gets no key back.
   */
  public void addBrandToIngredient(final long brandId, final long ingredientId) throws SQLException {
    Map values = new HashMap();
    values.put("INGREDIENT_ID", ingredientId);
    values.put("BRAND_ID", brandId);
    sqlMapClient.insert("BRANDS.ADD_BRAND_TO_INGREDIENT", values);
  }

  /**
   * A non-null brand without a uuid gets a random UUID string first, so the caller's object is
   * changed in place and the row carries that uuid. A null brand skips this step and goes to the
   * insert as is. The result is the key iBATIS returns from the mapped insert, cast to Long.
   */
  public long insertBrand(final Brand brand) throws SQLException {
    if (brand != null && brand.getUuid() == null) {
      brand.setUuid(UUID.randomUUID().toString());
    }
    return (Long) sqlMapClient.insert("BRANDS.ADD_BRAND", brand);
  }

  /**
   * Returns how many rows the delete removed, 0 when no brand has that id.
   */
  public int deleteBrand(final long brandId) throws SQLException {
    return sqlMapClient.delete("BRANDS.DELETE_BRAND", brandId);
  }

  /**
   * The name goes through StringUtil.escape before it reaches the statement. The rows are copied
   * into a HashSet, so row order is lost and rows equal under Brand's equals and hashCode collapse
   * into one.
   */
  public Set<Brand> selectAllBrandByName(String brandName_like) throws SQLException {
    brandName_like = StringUtil.escape(brandName_like);
    Set<Brand> retVal = new HashSet<Brand>(sqlMapClient.queryForList("BRANDS.FIND_BRAND_BY_NAME", 
                                                             brandName_like));
    return retVal;
  }
  
  /**
   * Unlike the escaped name searches, CONDITION is passed unchanged, next to ID as a String.
   */
  public Set<Brand> selectAllBrandsByNameDistinct(String CONDITION, String ID) throws SQLException {
    Map values = new HashMap();
    values.put("CONDITION", CONDITION);
    values.put("ID", ID);
    Set<Brand> retVal = new HashSet<Brand>(sqlMapClient.queryForList("BRANDS.FIND_BRAND_BY_NAME__REMOVE_DUP", 
                                                               values));
    return retVal;
  }
  
  /**
   * Both filters travel in one map, but only the name is escaped.
   */
  public Set<Brand> selectAllBrandByNameAndIngredient(String brandName_like, long ingredientId) throws SQLException {
    Map values = new HashMap();
    brandName_like = StringUtil.escape(brandName_like);
    values.put("BRAND_NAME", brandName_like);
    values.put("INGREDIENT_ID", ingredientId);
    Set<Brand> retVal = new HashSet<Brand>(sqlMapClient.queryForList("BRANDS.GET_ALL_BRAND_BY_NAME_AND_INGREDIENT_ID", 
                                                             values));
    return retVal;
  }

  public List<Brand> selectAllBrands() throws SQLException {
    return sqlMapClient.queryForList("BRANDS.GET_ALL_BRAND");
  }

  /**
   * Uses the iBATIS skip/max overload. A null offset starts at the first row and a null limit
   * becomes Integer.MAX_VALUE, so there is no cap. For example, (null, 20) yields the first 20
   * rows and (40, null) every row from the 41st on.
   */
  @SuppressWarnings("unchecked")
  public List<Brand> selectAllBrands(Integer offset, Integer limit) throws SQLException {
    return sqlMapClient.queryForList("brand.selectAllBrands.full", offset == null ? 0 : offset, limit == null ? Integer.MAX_VALUE : limit);
  }

  /**
   * Single-row lookup by id; iBATIS returns null when no row matches.
   */
  public Brand selectBrand(final long brandId) throws SQLException {
    return (Brand) sqlMapClient.queryForObject("BRANDS.FIND_BRAND", brandId);
  }

  /**
   * Same lookup shape as selectBrand, but through the BRANDS_TEMP statements.
   */
  public Brand selectTempBrand(final long brandId) throws SQLException {
    return (Brand) sqlMapClient.queryForObject("BRANDS_TEMP.FIND_BRAND_ID", brandId);
  }

  public int updateBrand(final Brand brand) throws SQLException {
    return sqlMapClient.update("BRANDS.UPDATE_BRAND", brand);
  }

  /**
   * params reaches the statement untouched, so its keys must be the ones the mapped update reads.
   */
  public int replaceFoodGroup(final Map params) throws SQLException {
    return sqlMapClient.update("BRANDS.REPLACE_FOOD_GROUP", params);
  }

  public int replaceFoodId(final Map params) throws SQLException {
    return sqlMapClient.update("BRANDS.REPLACE_FOOD_ID", params);
  }

  /**
   * The set copy drops rows equal under Brand's equals and hashCode.
   */
  public Set<Brand> selectAllIngredientBrands(final long ingredientId) throws SQLException {
    return new HashSet<Brand>(sqlMapClient.queryForList("BRANDS.GET_ALL_INGREDIENT_BRANDS",
                                                 ingredientId));
  }

  public int deleteBrandFromIngredient(final long brandId, final long ingredientId) throws SQLException {
    Map values = new HashMap();
    values.put("BRAND_ID", brandId);
    values.put("INGREDIENT_ID", ingredientId);
    return sqlMapClient.delete("BRANDS.DELETE_BRAND_FROM_INGREDIENT", values);
  }
  
  public List<Brand> selectBrandsByFoodId(final long foodId) throws SQLException {
    return sqlMapClient.queryForList("BRANDS.FIND_BRANDS_BY_FOODID", foodId);
  }
  public List<Brand> selectBrandsByFoodIdOrdered(final long foodId) throws SQLException {
    return sqlMapClient.queryForList("BRANDS.FIND_BRANDS_BY_FOODID_ORDERED", foodId);
  }
  /**
   * Null when this food and brand pair has no matching row.
   */
  public Brand selectBrandByFoodIdBrandId(final long foodId, final long brandId) throws SQLException {
    Map values = new HashMap();
    values.put("FOOD_ID", foodId);
    values.put("BRAND_ID", brandId);
    return (Brand) sqlMapClient.queryForObject("BRANDS.FIND_BRANDS_BY_FOODID_AND_BRANDID", values);    
  }
  /**
   * The name is escaped first and put in the map next to the food id.
   */
  public List<Brand> selectBrandByFoodIdBrandName(final long foodId, String brandName) throws SQLException {
    Map values = new HashMap();
    values.put("FOOD_ID", foodId);
    brandName = StringUtil.escape(brandName);
    values.put("BRAND_ID", brandName);
    return (List<Brand>) sqlMapClient.queryForList("BRANDS.FIND_BRANDS_BY_FOODID_AND_BRANDNAME", values);
  }
  
  public void addBrandToFood(final long foodId, final long brandId) throws SQLException {
    Map values = new HashMap();
    values.put("FOOD_ID", foodId);
    values.put("BRAND_ID", brandId);
    sqlMapClient.insert("BRANDS.ADD_BRAND_TO_FOOD", values);
  }
  
  public int deleteBrandFromFood(final long foodId, final long brandId) throws SQLException {
    Map values = new HashMap();
    values.put("FOOD_ID", foodId);
    values.put("BRAND_ID", brandId);
    return sqlMapClient.delete("BRANDS.DELETE_BRAND_FROM_FOOD", values);
  }
  
  /**
   * Escaped before the query, like the other name lookups.
   */
  public List<Brand> selectBrandByName(String brandName) throws SQLException {
    brandName = StringUtil.escape(brandName);
    return sqlMapClient.queryForList("BRANDS.FILTER_BRAND_BY_NAME", brandName);
  }
  
  /**
   * The raw name is wrapped in a map under CONDITION and is not escaped, unlike selectBrandByName.
   */
  public List<Brand> searchBrandByName(String brandName) throws SQLException {
    Map values = new HashMap();
    values.put("CONDITION", brandName);
    return sqlMapClient.queryForList("BRANDS.SEARCH_BRAND_BY_NAME", values);
  }

  /**
   * Food-scoped form of the CONDITION search, keyed by FOOD_ID.
   */
  public List<Brand> selectBrandByNameFromId(String CONDITION, long id) throws SQLException {
    Map values = new HashMap();
    values.put("CONDITION", CONDITION);
    values.put("FOOD_ID", id);
    return sqlMapClient.queryForList("BRANDS.SEARCH_BRAND_BY_NAME_FOODID", values);
  }
  public List<Brand> selectBrandNameFromId(String CONDITION, String id) throws SQLException {
    Map values = new HashMap();
    values.put("CONDITION", CONDITION);
    values.put("ID", id);
    return sqlMapClient.queryForList("BRANDS.SEARCH_BRANDNAME_FROM_ID", values);
  }
  
  /**
   * Runs in the lower-case brand namespace; returns null when no row has that uuid.
   */
  public Long selectBrandIdByUuid(String uuid) throws SQLException {
    return (Long)sqlMapClient.queryForObject("brand.selectBrandIdByUuid", uuid);
  }
  
  public Brand selectBrandByUuid(String uuid) throws SQLException {
    return (Brand)sqlMapClient.queryForObject("brand.selectBrandByUuid", uuid);
  }
  
  @SuppressWarnings("unchecked")
  public List<Brand> selectBrandsByFoodGroup(long group_id) throws SQLException {
    return sqlMapClient.queryForList("BRANDS.GET_BRANDS_BY_GROUP", group_id);
  }
  
  /**
   * The Integer from the count statement is unboxed to int.
   */
  public int selectBrandsCount() throws SQLException {
    return (Integer)sqlMapClient.queryForObject("BRANDS.GET_BRAND_COUNT");
  }
  
  public int getInvalidBrandsCount() throws SQLException {
    return (Integer)sqlMapClient.queryForObject(GET_INVALID_COUNT);
  }
  
  /**
   * Returns ids rather than Brand objects, through the constant statement name.
   */
  @SuppressWarnings("unchecked")
  public List<Long> selectInvalidBrands() throws SQLException {
    return sqlMapClient.queryForList(GET_INVALID_BRANDS);
  }
  
}
