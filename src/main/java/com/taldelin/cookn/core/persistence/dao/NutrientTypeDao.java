/*
 * Declares list, lookup by id or name, add, update and delete for NutrientType objects, with every
 * method declaring SQLException.
 */
package com.taldelin.cookn.core.persistence.dao;

import com.taldelin.cookn.core.model.NutrientType;

import java.sql.SQLException;
import java.util.List;

public interface NutrientTypeDao {

	List<NutrientType> getAllNutrientType() throws SQLException;

	NutrientType findNutrientType(Long nutrientTypeId) throws SQLException;

	List<NutrientType> findNutrientTypeByName(String name) throws SQLException;

	int deleteNutrientType(Long nutrientTypeId) throws SQLException;

	/**
	 * Add returns void while update and delete return int, so an add reports failure only through
	 * SQLException.
	 */
	void addNutrientType(NutrientType nutrientType) throws SQLException;

	int updateNutrientType(NutrientType nutrientType) throws SQLException;

}
