package com.taldelin.cookn.core.persistence.dao;

import com.taldelin.cookn.core.model.Nutrient;

import java.sql.SQLException;
import java.util.List;

/**
 * Data access for nutrients.
 */
public interface NutrientDao {

	List<Nutrient> getAllNutrient() throws SQLException;

	Nutrient findNutrient(Long nutrientId) throws SQLException;

	List<Nutrient> findNutrientByName(String nutrientName) throws SQLException;

	int deleteNutrient(Long nutrientId) throws SQLException;

	/**
	 * Both add methods take the id of the owning brand; the import variant is kept separate from normal
	 * adds.
	 */
	long addNutrient(Nutrient nutrient, long brandId) throws SQLException;

	long addNutrientForImport(Nutrient nutrient, long brandId) throws SQLException;

	/**
	 * The brand id is passed apart from the nutrient, so it chooses the brand the nutrient is linked to.
	 */
	int updateNutrient(Nutrient nutrient, long brandId) throws SQLException;

}
