/*
 * Ingredient persistence over iBATIS: each method maps its arguments onto one named statement in
 * the INGREDIENTS namespace of the shared SqlMapClient and casts or copies what comes back. No
 * state is kept besides the client, so calls need no order and each one stands alone, with any
 * SQLException from the client passed straight to the caller. Updates that need two values build a
 * map whose keys must match the parameter names the mapped statement reads.
 */
package com.taldelin.cookn.core.persistence.ibatis.dao;

import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.persistence.dao.IngredientDao;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IngredientDaoImpl implements IngredientDao {

	private final SqlMapClient sqlMapClient;


	public IngredientDaoImpl (SqlMapClient sqlMapClient) {
		
		this.sqlMapClient = sqlMapClient;
	}

	 
	public long createIngredient(Ingredient ingredient) throws SQLException {
		// The insert returns the key the mapped statement generates; unboxing it to long throws
		// NullPointerException if that key is null.
		return (Long)this.sqlMapClient.insert("INGREDIENTS.ADD_INGREDIENT", ingredient);
	}

	 
	public int deleteIngredient(long id) throws SQLException {
		return this.sqlMapClient.delete("INGREDIENTS.DELETE_INGREDIENT", id);
	}

	
	public Set<Ingredient> getAllIngredients() throws SQLException {
		// Copying into a HashSet drops rows that are equal under Ingredient's equals and loses the
		// order the query returned them in.
		return new HashSet<Ingredient>((List<Ingredient>)sqlMapClient.queryForList("INGREDIENTS.GET_ALL_INGREDIENTS"));
	}

	 
    public Set<Ingredient> getAllIngredientsForRecipe(long recipeId) throws SQLException {
        // A LinkedHashSet keeps the query's row order while still dropping equal duplicates,
        // unlike the HashSet used by getAllIngredients.
        return new LinkedHashSet<Ingredient>((List<Ingredient>) sqlMapClient.queryForList("INGREDIENTS.FIND_INGREDIENT_BY_PARENT", recipeId));
    }

	 
	public Ingredient getIngredient(long id) throws SQLException {
		return (Ingredient)this.sqlMapClient.queryForObject("INGREDIENTS.FIND_INGREDIENT", id);
	}

	 
	public int setPreferredBrandForIngredient(long brandId, long ingId) throws SQLException {
		// BRAND_ID and INGRDIENT_ID are the property names the update statement reads, so renaming
		// either key here without changing the mapping leaves that parameter unbound.
		Map map =  new HashMap();
		map.put("BRAND_ID", brandId);
		map.put("INGRDIENT_ID",ingId);
		return this.sqlMapClient.update("INGREDIENTS.SET_PREFERRED_BRAND_FOR_INGREDIENT", map );
	}

	 
	public int updateIngredient(Ingredient ing) throws SQLException {
		return this.sqlMapClient.update("INGREDIENTS.UPDATE_INGREDIENT", ing);
	}

	 
	public int updateIngredientFoodId(long ingId, Long id) throws SQLException {
		// id is a boxed Long and may be null; the map carries it unchanged to the statement.
		Map map= new HashMap();
		map.put("FOOD_ID",id);
		map.put("INGRDIENT_ID",ingId);
		return this.sqlMapClient.update("INGREDIENTS.UPDATE_INGREDIENT_FOOD_ID", map);
	}
	
	 
	public int deleteIngredientsOfRecipeId(long id) throws SQLException {
		return this.sqlMapClient.delete("INGREDIENTS.DELETE_INGREDIENT_OF_RECIPE_ID", id);
	}

	 
	public List<Ingredient> selectIngredientsWithRecipeId(long id) throws SQLException {
		return (List<Ingredient>) this.sqlMapClient.queryForList("INGREDIENTS.FIND_INGREDIENT_OF_RECIPE_ID", id);
	}

	
	public int deleteIngredientsByRecipeId(long id) throws SQLException {
		return this.sqlMapClient.delete("INGREDIENTS.DELETE_INGREDIENT_BY_RECIPEID",id);
	}

	 
	public Set<Ingredient> findIngredientsByFoodId(long foodId) throws SQLException {
		return new HashSet<Ingredient>((List<Ingredient>) this.sqlMapClient.queryForList("INGREDIENTS.FIND_INGREDIENT_BY_FOOD_ID",foodId));
	}
	
	public Long findIngredientsByUnitId(long unitId) throws SQLException {
		// queryForObject returns null when no row matches, and iBATIS raises an error if more than
		// one row comes back.
		return (Long) this.sqlMapClient.queryForObject("INGREDIENTS.FIND_INGREDIENT_BY_UNIT_ID",unitId);
	}

	
	public Descriptor findIngredientParentById(long id) throws SQLException {
		return (Descriptor) sqlMapClient.queryForObject("INGREDIENTS.FIND_INGREDIENT_PARENT_BY_ID", id);
	}

	 
	public Descriptor findIngredientParentByParentId(long id) throws SQLException {
		return (Descriptor) sqlMapClient.queryForObject("INGREDIENTS.FIND_DESCRIPTOR_BY_ID", id);
	}

	
	public int replaceFoodId(Map map) throws SQLException {
		return (Integer) this.sqlMapClient.update("INGREDIENTS.REPLACE_FOOD_ID", map);
	}

	
	public int selectIngredientsCount() throws SQLException {
		// The count arrives as an Integer and is unboxed on return.
		return (Integer)this.sqlMapClient.queryForObject("INGREDIENTS.GET_INGREDIENT_COUNT");
	}

	 
	public List<Ingredient> findIngredientsWithUnit(Long id) throws SQLException {
		return this.sqlMapClient.queryForList("INGREDIENTS.GET_INGREDIENTS_WITH_UNIT",id);
	}
	
	/* (non-Javadoc)
	 * @see com.taldelin.cookn.core.persistence.dao.IngredientDao#findParentsWithIngredient(java.lang.String)
	 */
	@SuppressWarnings( "unchecked" )
	public List<Long> findParentsWithIngredient(String filter) throws SQLException{
	    
	    // The filter goes to the statement unchanged, and each result row is taken as a Long
	    // parent id.
	    return this.sqlMapClient.queryForList( "INGREDIENTS.GET_SAME_INGREDIENT_PARENT", filter );
	}

}
