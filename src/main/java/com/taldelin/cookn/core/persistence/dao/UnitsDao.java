/*
 * Declares the storage contract for measurement units: paged and full listing, add, replace,
 * update and delete, and many lookups by name, plural name, abbreviation, suffix or uuid. Separate
 * finders split units into volume and weight groups. Other queries go from a unit to the brands
 * and descriptors linked to it, either directly or through conversions. Ids are boxed Long
 * throughout, so null can be passed where a primitive would refuse it. Temporary units have their
 * own listing and lookup, and invalid units can be listed by id and counted.
 */
package com.taldelin.cookn.core.persistence.dao;

import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.Unit;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface UnitsDao
{
    /**
     * Returns one page of units. offset skips leading rows and limit caps the number of
     * rows. Both are boxed, so either may be null.
     */
    List<Unit> selectAllUnits(Integer offset, Integer limit) throws SQLException;

    /**
     * Takes no paging arguments, unlike selectAllUnits, so it returns every unit in one list.
     */
    List<Unit> getAllUnits() throws SQLException;
    /* select */
    Unit findUnit(Long id) throws SQLException;

    long addUnit(Unit unit) throws SQLException;

    /**
     * paramsMap is a raw Map, so the keys the replacement needs are not checked by the compiler.
     */
    int replaceUnit(Map paramsMap)
        throws SQLException;

    int deleteUnit(Long id) throws SQLException;

    int updateUnit(Unit unit) throws SQLException;

    List<Unit> getAllUnitsOrderedByFrequency() throws SQLException;

    /**
     * Same ordering as the no-argument overload, with a name to narrow the result.
     */
    List<Unit> getAllUnitsOrderedByFrequency(String name) throws SQLException;

    /**
     * Searches volume units
     */
    List<Unit> findVolumeUnitByAbbrvName(String abbrvName) throws SQLException;

    /**
     * Weight counterpart of the volume abbreviation search above.
     */
    List<Unit> findWeightUnitByAbbrvName(String abbrvName) throws SQLException;

    List<Unit> findVolumeUnitByName(String name) throws SQLException;

    List<Unit> findWeightUnitByName(String name) throws SQLException;

    List<Unit> findAllWeightUnits() throws SQLException;

    List<Unit> findAllVolumeUnits() throws SQLException;

    List<Unit> findUnitByName(String name) throws SQLException;

    List<Unit> findUnitByPluralName(String pluralName) throws SQLException;

    List<Unit> findUnitByAbbrv(String abbrv) throws SQLException;

    List<Unit> findUnitByAbbrvName(String abbrvName) throws SQLException;

    /**
     * Returns brand ids only, not Brand objects; the next method reaches brands through
     * conversions instead.
     */
    List<Long> findRelatedBrands(Long unitId) throws SQLException;

    List<Long> findRelatedBrandsByConversion(Long unitId) throws SQLException;

    /**
     * Returns full Descriptor objects, reached through ingredients here and through brands in the
     * next method.
     */
    List<Descriptor> findRelatedDescriptorsByIngredient(Long unitId) throws SQLException;

    List<Descriptor> findRelatedDescriptorsByBrand(Long unitId) throws SQLException;

    List<Unit> getAllUnitsSorted() throws SQLException;

    /**
     * Takes a raw Map, so the unit fields it needs are keys the compiler does not check.
     */
    int clearConversion(Map mappableUnitMap)
        throws SQLException;

    List<Unit> findUnitEndingWith(String suffix) throws SQLException;

    List<Unit> searchUnitByName(String name) throws SQLException;

    /**
     * Returns a single Unit, while the name and abbreviation finders return lists because several
     * units may match.
     */
    Unit findUnitByUuid(String uuid) throws SQLException;

    List<Unit> findUnitsWithConversion(Long id) throws SQLException;

    List<Unit> getAllTempUnits() throws SQLException;

    Unit findTempUnit(Long id) throws SQLException;

    /**
     * Returns only ids; getInvalidUnitsCount gives the count of the same invalid set without
     * loading it.
     */
    List<Long> selectInvalidUnits() throws SQLException;

    int getInvalidUnitsCount() throws SQLException;

}

// eof
