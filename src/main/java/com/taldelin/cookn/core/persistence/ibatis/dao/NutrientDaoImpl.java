/*
 * Nutrient persistence in which each write is two statements: the nutrient row is inserted or
 * updated, then UPDATE_BRANDID_FOR_NUTRIENT links it to a brand through a map of BRAND_ID and
 * NUTRIENT_ID. The link step depends on the nutrient's id, so it always runs second. Reads are
 * single statements, and the name lookup escapes the name before binding it.
 */
package com.taldelin.cookn.core.persistence.ibatis.dao;

import com.taldelin.cookn.core.model.Nutrient;
import com.taldelin.cookn.core.persistence.dao.NutrientDao;
import com.taldelin.cookn.core.util.StringUtil;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class NutrientDaoImpl implements NutrientDao {

	private final SqlMapClient sqlMapClient;

	private static final String ADD_NUTRIENT = "NUTRIENTS.ADD_NUTRIENT";
	private static final String DELETE_NUTRIENT = "NUTRIENTS.DELETE_NUTRIENT";
	private static final String FIND_NUTRIENT = "NUTRIENTS.FIND_NUTRIENT";
	private static final String FIND_NUTRIENT_BY_NAME = "NUTRIENTS.FIND_NUTRIENTS_BY_NAME";
	private static final String GET_ALL_NUTRIENTS = "NUTRIENTS.GET_ALL_NUTRIENTS";
	private static final String UPDATE_NUTRIENT = "NUTRIENTS.UPDATE_NUTRIENT";
	private static final String UPDATE_BRANDID_FOR_NUTRIENT = "NUTRIENTS.UPDATE_BRANDID_FOR_NUTRIENT";

	/**
	 * Constructor
	 * 
	 * @param sqlMapClient
	 */
	public NutrientDaoImpl(SqlMapClient sqlMapClient) {
		this.sqlMapClient = sqlMapClient;
	}

	 
	public long addNutrient(Nutrient nutrient, long brandId) throws SQLException {
		// The new key must be known before the brand update, because that update finds the row by
		// NUTRIENT_ID; unboxing a null key throws NullPointerException.
		long nutrientId =(Long)this.sqlMapClient.insert("NUTRIENTS.ADD_NUTRIENT", nutrient);
		HashMap map = new HashMap();
		map.put("BRAND_ID",brandId);
		map.put("NUTRIENT_ID",nutrientId);
	    this.sqlMapClient.update(UPDATE_BRANDID_FOR_NUTRIENT, map);
	    return nutrientId;
	}

	public long addNutrientForImport(Nutrient nutrient, long brandId) throws SQLException {
		// Runs the same insert and brand update as addNutrient.
		long nutrientId =(Long)this.sqlMapClient.insert("NUTRIENTS.ADD_NUTRIENT", nutrient);
		HashMap map = new HashMap();
		map.put("BRAND_ID",brandId);
		map.put("NUTRIENT_ID",nutrientId);
	    this.sqlMapClient.update(UPDATE_BRANDID_FOR_NUTRIENT, map);
	    return nutrientId;
	}

	 
	public int deleteNutrient(Long id) throws SQLException {
		return this.sqlMapClient.delete(DELETE_NUTRIENT, id);
	}

	 
	public Nutrient findNutrient(Long id) throws SQLException {
		return (Nutrient)sqlMapClient.queryForObject(FIND_NUTRIENT,id);
	}

	@SuppressWarnings({ "unchecked" })
	 
	public List<Nutrient> findNutrientByName(String name) throws SQLException {
		// The statement receives the value StringUtil.escape produces, and may match several
		// nutrients.
		name = StringUtil.escape(name);
		return (List<Nutrient>)sqlMapClient.queryForList(FIND_NUTRIENT_BY_NAME,name);
	}

	@SuppressWarnings("unchecked")
	public List<Nutrient> getAllNutrient() throws SQLException {
		return  (List<Nutrient>)sqlMapClient.queryForList(GET_ALL_NUTRIENTS);
	}

	 
	public int updateNutrient(Nutrient nutrient,long brandId) throws SQLException {
		 // The row count of this update is discarded; the method returns the count from the brand
		 // update instead.
		 this.sqlMapClient.update(UPDATE_NUTRIENT, nutrient);
		 HashMap map = new HashMap();
		 map.put("BRAND_ID",brandId);
		 // nutrient.getId() must name the row just updated, since the brand link is keyed by it.
		 map.put("NUTRIENT_ID",nutrient.getId());
		 return this.sqlMapClient.update(UPDATE_BRANDID_FOR_NUTRIENT, map);
	}

}
