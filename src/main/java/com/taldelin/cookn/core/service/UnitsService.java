package com.taldelin.cookn.core.service;

import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.persistence.exception.PersistenceException;

import java.util.List;
import java.util.Map;

/**
 * Contract for measurement units. Most lookups throw PersistenceException on storage failure.
 * Every write takes a SyncOption that decides whether the change is queued for sync. Temp units
 * are a separate set with their own finders.
 */
public interface UnitsService {
  /**
   * Returns all the object in the full entity.
   */
  List<Unit> findAllUnits() throws PersistenceException;

  /**
   * Finds a Unit by its id.
   */
  Unit findUnit(Long uuid) throws PersistenceException;

  /**
   * Deletes a Unit.
   */
  int deleteUnit(Unit unit, SyncOption syncOption) throws PersistenceException;

  /**
   * Finds all Units by full name.
   */
  List<Unit> findUnitByName(String name) throws PersistenceException;

  /**
   * Finds all Units by abbveiated name.
   */
  List<Unit> findUnitByAbbrvName(String abbrvName) throws PersistenceException;

  /**
   * Finds all Units by abbreviation. An abbreviation is used for input and easy grouping of terms.
   * For example, when a user types 1.2gm, 1.32g, 1.2 gram or 2.1 Grams.
   */
  List<Unit> findUnitByAbbrv(String abbrv) throws PersistenceException;

  /**
   * Creates new Unit.
   */
  long addUnit(Unit unit, SyncOption syncOption) throws PersistenceException;

  /**
   * Updates an existing Unit.
   */
  int updateUnit(Unit unit, SyncOption syncOption) throws PersistenceException;

  /**
   * Finds all the Units ordered by frequency of use starting with the terms matching on 'name'.
   */
  List<Unit> findAllUnitsOrderedByFrequency(String name) throws PersistenceException;

  /**
   * Finds all the units of weight ordered by frequency of use.
   */
  List<Unit> findAllWeightUnits() throws PersistenceException;

  /**
   * Finds all the units of volume ordered by frequency of use.
   */
  List<Unit> findAllVolumeUnits() throws PersistenceException;

  /**
   * Returns true of this database was updated since the given time and false otherwise.
   */
  boolean wasUpdatedSince(long mtime);

  /**
   * The search is done as if '*' was placed at the beginning and at the end of the input string.
   * 
   * 
   * @param name
   * @return matching units
   * @throws PersistenceException
   */
  List<Unit> searchUnitByName(String name) throws PersistenceException;

  /**
   * Returns all Units sorted by frequency.
   * 
   * 
   * @return units sorted by frequency
   * @throws PersistenceException
   */
  List<Unit> findAllUnitsOrderedByFrequency() throws PersistenceException;

  /**
   * Finds Units by Exact Plural Name.
   * 
   * 
   * @param pluralName
   * @return matching units
   * @throws PersistenceException
   */
  List<Unit> findUnitByPluralName(String pluralName) throws PersistenceException;

  /**
   * Finds unit suffixed with the given term.
   * 
   * 
   * @param suffix
   * @return matching units
   * @throws PersistenceException
   */
  List<Unit> findUnitEndingWith(String suffix) throws PersistenceException;

  /**
   * Returns all Units sorted alphabetically.
   * 
   * 
   * @return sorted units
   * @throws PersistenceException
   */
  List<Unit> findAllUnitsSorted() throws PersistenceException;

  /**
   * Returns temporary units.
   * 
   * 
   * @return temporary units
   * @throws PersistenceException
   */
  List<Unit> findAllTempUnits() throws PersistenceException;

  /**
   * Finds a temp Unit by its id.
   * 
   * 
   * @param uuid
   * @return the temp unit
   */
  Unit findTempUnit(Long uuid) throws PersistenceException;

  /**
   * Replaces a unit with the data in the given map.
   */
  int replaceUnit(Map unitData, SyncOption syncOption) throws PersistenceException;

  /**
   * Finds Volume Units by exact name.
   */
  List<Unit> findVolumeUnitByName(String name) throws PersistenceException;

  /**
   * Finds Weight Units by exact name.
   */
  List<Unit> findWeightUnitByName(String name) throws PersistenceException;

  /**
   * Finds Volume Units by exact abbr name.
   */
  List<Unit> findVolumeUnitByAbbrvName(String string) throws PersistenceException;

  /**
   * Finds weight Units by exact abbr name.
   */
  List<Unit> findWeightUnitByAbbrvName(String string) throws PersistenceException;

  /**
   * Unlike the other finders, this lookup by the string uuid declares no PersistenceException.
   */
  Unit findUnitByUuid(String uuid);

  /**
   * Returns the ids of brands related to this unit.
   * 
   * @param uuid
   * @return brand ids
   */
  List<Long> findRelatedBrands(Long uuid);

  /**
   * Returns the list of brands related to this food-unit combination based on the temp conversion
   * 
   * @param uuid
   * 
   * @return brand ids
   */
  List<Long> findRelatedBrandsByConversion(Long uuid);

  /**
   * Returns the descriptors related to this unit by brand.
   * 
   * @param uuid
   * @return related descriptors
   */
  List<Descriptor> findRelatedDescriptorsByBrand(Long uuid);

  /**
   * Returns the descriptors related to this unit by ingredient.
   * 
   * @param unitId
   * @return related descriptors
   */
  List<Descriptor> findRelatedDescriptorsByIngredient(Long unitId);

  /**
   * @return number of invalid units
   */
  int getInvalidUnitsCount();

  /**
   * Returns ids of the units that getInvalidUnitsCount counts.
   */
  List<Long> selectInvalidUnits();

  /**
   * Get all temp units with conversionenabled=1, grouped by dimension (weight/volume) and then by
   * name excluding their own type
   * 
   * @param unitUuid -- uuid of regular unit/emphasized unit
   */
  List<Unit> findUnitsWithConversion(Long unitUuid) throws PersistenceException;

  /**
   * To add/edit a temp unit with conversion
   * 
   * @param unit -- selected unit/emphasized unit
   * @param unitMembersUuidInString -- selected member unit uuids
   * @param unitUuid -- selected unit uuid
   * @param syncOption
   * 
   * @return result
   */
  int updateConversion(Unit unit, String unitMembersUuidInString, Long unitUuid, SyncOption syncOption) throws PersistenceException;
}
