/*
 * Nutrient type persistence over iBATIS: each method forwards its argument to one NUTRIENTTYPES
 * statement named by a class constant and casts the result. No state is kept besides the client,
 * so calls can come in any order, and the name lookup escapes the name first.
 */
package com.taldelin.cookn.core.persistence.ibatis.dao;

import com.taldelin.cookn.core.model.NutrientType;
import com.taldelin.cookn.core.persistence.dao.NutrientTypeDao;
import com.taldelin.cookn.core.util.StringUtil;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.SQLException;
import java.util.List;

public class NutrientTypeDaoImpl implements NutrientTypeDao {

	private static String ADD_NUTRIENTTYPE = "NUTRIENTTYPES.ADD_NUTRIENTTYPE";
	private static String DELETE_NUTRIENTTYPE = "NUTRIENTTYPES.DELETE_NUTRIENTTYPE";
	private static String FIND_NUTRIENTTYPE = "NUTRIENTTYPES.FIND_NUTRIENTTYPE";
	private static String FIND_NUTRIENTTYPE_BY_NAME = "NUTRIENTTYPES.FIND_NUTRIENTTYPE_BY_NAME";
	private static String GET_ALL_NUTRIENTTYPE = "NUTRIENTTYPES.GET_ALL_NUTRIENTTYPES";
	private static String UPDATE_NUTRIENTTYPE = "NUTRIENTTYPES.UPDATE_NUTRIENTTYPE";

	private final SqlMapClient sqlMapClient;

	/**
	 * Constructor
	 * 
	 * @param sqlMapClient
	 */
	public NutrientTypeDaoImpl(SqlMapClient sqlMapClient) {
		this.sqlMapClient = sqlMapClient;
	}

	 
	public void addNutrientType(NutrientType nutrientType) throws SQLException {
		// Any key the insert produces is discarded, and the method returns nothing.
		this.sqlMapClient.insert(ADD_NUTRIENTTYPE, nutrientType);
	}

	 
	public int deleteNutrientType(Long id) throws SQLException {
		// Returns the number of rows removed, 0 when no row has that id.
		return this.sqlMapClient.delete(DELETE_NUTRIENTTYPE, id);
	}

	 
	public NutrientType findNutrientType(Long id) throws SQLException {
		return (NutrientType)sqlMapClient.queryForObject(FIND_NUTRIENTTYPE,id);
	}

	@SuppressWarnings({ "unchecked" })
	 
	public List<NutrientType> findNutrientTypeByName(String name) throws SQLException {
		// The statement receives the value StringUtil.escape produces, and may match several
		// types.
		name = StringUtil.escape(name);
		return (List<NutrientType>)sqlMapClient.queryForList(FIND_NUTRIENTTYPE_BY_NAME,name);
	}

	@SuppressWarnings("unchecked")
	public List<NutrientType> getAllNutrientType() throws SQLException {
		// The client's list is returned unchanged.
		return  (List<NutrientType>)sqlMapClient.queryForList(GET_ALL_NUTRIENTTYPE);
	}

	 
	public int updateNutrientType(NutrientType nutrientType) throws SQLException {
		return this.sqlMapClient.update(UPDATE_NUTRIENTTYPE, nutrientType);
	}

}
