package com.taldelin.cookn.core.service;

import com.taldelin.cookn.core.model.Nutrient;
import com.taldelin.cookn.core.model.NutrientType;

import java.util.Set;

/**
 * Service contract for nutrients and nutrient types; unlike most services here, no method takes a
 * SyncOption.
 */
public interface NutrientServie {
	
	/**
	 * Returns the set containing all Nutrient objects
	 * @return the set containing all Nutrient objects
	 */
	public Set<Nutrient> getAllNutrients();
	
	/**
	 * Returns the Nutrient object that corresponds to the 
	 * provided id.
	 * @param id the primary key of the Nutrient object to retrieve
	 * @return the Nutrient object
	 */
	public Nutrient getNutrient(long id);
	
	/**
	 * Returns the set containing all Nutrient objects that have
	 * the name specified in the argument
	 * @param name the name parameter used to search for Nutrient objects
	 * in the database
	 * @return the set containing all Nutrient objects that match the
	 * name parameter
	 */
	public Set<Nutrient> getAllNutrientByName(String name);
	
	/**
	 * Return a set containing all Nutrient objects which belong to the  
	 * NutrientType matching the id
	 * @param nutTypeId the primary key of the NutrientType
	 * @return a set containing all Nutrient objects that match
	 * the criteria
	 */
	public Set<Nutrient> getAllNutrientByType(long nutTypeId);
	
	/**
	 * Persists a Nutrient object that corresponds to the provided
	 * Nutrient object.
	 * @param nutrient the Nutrient object to store
	 */
	public void createNutrient(Nutrient nutrient);
	
	/**
	 * Persists changes to the Nutrient object identified by the provided Nutrient object
	 * @param nutrient the Nutrient object identifying the Nutrient to update
	 * @return the number of updated rows (1 on success)
	 */
	public int updateNutrient(Nutrient nutrient);
	
	/**
	 * Deletes the Nutrient object that corresponds to the
	 * provided id.
	 * @param id the primary key of the Nutrient object to retrieve
	 * @return the number of deleted rows (0 or 1)
	 */
	public int deleteNutrient(long id);
	
	/**
	 * Returns the set containing all NutrientType objects
	 * @return the set containing all NutrientType objects
	 */
	public Set<NutrientType> getAllNutrientTypes();
	
	/**
	 * Returns the NutrientType object that corresponds to the 
	 * provided id.
	 * @param id the primary key of the NutrientType object to retrieve
	 * @return the NutrientType object
	 */
	public NutrientType getNutrientType(long id);
	
	/**
	 * Persists a NutrientType object that corresponds to the provided
	 * NutrientType object.
	 * @param nutrientType the NutrientType object to save
	 */
	public void createNutrientType(NutrientType nutrientType);
	
	/**
	 * Persists changes to the NutrientType identified by the provided NutrientType object
	 * @param nutrientType the NutrientType identifying the NutrientType to update
	 * @return the number of updated rows (1 on success)
	 */
	public int updateNutrientType(NutrientType nutrientType);
	
	/**
	 * Deletes the NutrientType object that corresponds to the
	 * provided id.
	 * @param id the primary key of the NutrientType object to retrieve
	 * @return  the number of deleted rows (0 or 1)
	 */
	public int deleteNutrientType(long id);

}
