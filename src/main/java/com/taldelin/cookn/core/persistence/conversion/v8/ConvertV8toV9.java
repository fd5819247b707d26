/*
 * Reads unit records from a version 8 database, turns each into a version 9 Unit and batch-inserts
 * the results through an iBatis SqlMapClient. The client is built from the version-9.0.0 map
 * config. The calls must come in order: initializeConversion builds the client into the db field
 * and opens a transaction, convertObjects does the reading and writing inside it, and
 * finalizeConversion commits and closes it. Resource and SQL failures are rethrown as
 * PersistenceException with the cause attached.
 */
package com.taldelin.cookn.core.persistence.conversion.v8;

import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.model.UnitType;
import com.taldelin.cookn.core.persistence.exception.PersistenceException;
import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConvertV8toV9 {

    // When reading v8 instances the data they contain is translated to
    // be part of a v9 instance.

    private SqlMapClient db;

    /**
     * Loads the map config from the classpath and starts one transaction, which stays open through
     * convertObjects until finalizeConversion. The db field is null until this has run.
     */
    public void initializeConversion() {
        String resource = "resources/persistence/version-9.0.0/sql-map-config.xml";
        Reader reader = null;
        try {
            reader = Resources.getResourceAsReader(resource);
        } catch (IOException e) {
            throw new PersistenceException("Unable to initialize iBatis SQL map client.", e);
        }

        db = SqlMapClientBuilder.buildSqlMapClient(reader);
        try {
            db.startTransaction();
        } catch (SQLException e) {
            throw new PersistenceException("Unable to start the conversion database transaction.", e);
        }
    }

    /**
     * Units are the only objects this conversion writes.
     */
    public void convertObjects() {
        this.convertUnits();
    }

    /**
     * The commit runs before the transaction is ended. If the commit throws, endTransaction is not
     * reached.
     */
    public void finalizeConversion() {
        try {
            db.commitTransaction();
        } catch (SQLException e) {
            throw new PersistenceException("Unable to commit the conversion database transaction.", e);
        }
        try {
            db.endTransaction();
        } catch (SQLException e) {
            throw new PersistenceException("Unable to end the conversion database transaction.", e);
        }
    }

    @SuppressWarnings({ "unchecked", "unused" })
    private void convertUnits() {
        List<UnitV8> oldUnits = null;
        try {
            oldUnits = db.queryForList("getAllUnits_C8");
        } catch (SQLException e) {
            throw new PersistenceException("Error loading Unit instances from version 8 database.", e);
        }

        // separate for later use
        Map<Long, Unit> unitMap = new HashMap<Long, Unit>();
        Map<Long, Integer> convUnitMap = new HashMap<Long, Integer>();

        for(UnitV8 oldUnit : oldUnits) {
            Unit newUnit = convertUnit(oldUnit);
            Long id = newUnit.getId();
            // The map is keyed by the id that convertUnit copies from the v8 uid. If two v8 rows
            // share a uid, the later one replaces the earlier one.
            unitMap.put(id, newUnit);
            Integer convUnit = oldUnit.getConversionUnit();
            // The conversion unit value is unboxed here, so it must not be null. A value of zero
            // or less records no link.
            if (convUnit.intValue() > 0) { // ID number over 0 means there is a conversion unit ID
                convUnitMap.put(id, convUnit);
            }
        }

        // connect conversion units as needed
        for (Long id : unitMap.keySet()) {
            Unit unit = unitMap.get(id);
            if (convUnitMap.containsKey(id)) {
                Long convUnitId = convUnitMap.get(id).longValue();
                // If the referenced id is not among the loaded units, get returns null and the
                // unit's conversion unit is set to null.
                Unit convUnit = unitMap.get(convUnitId);
                unit.setConversionUnit(convUnit);
            }
        }

        int rowCount = 0;
        try {
            db.startBatch();
            for (Unit unit : unitMap.values()) {

                db.insert("insertUnit", unit);

            }
            // executeBatch returns the total number of rows the batch changed. A mismatch with the
            // number of units fails the conversion; for example, 12 units and 11 rows.
            rowCount = db.executeBatch();
            // fail when the insert count does not match
            if (rowCount != unitMap.size()) {
                throw new PersistenceException("Attempted to insert "
                        + unitMap.size()
                        + " Unit(s); actual insert count was "
                        + rowCount);
            }
        } catch (SQLException e) {
            throw new PersistenceException("Error inserting v9.0 Unit instances into the database.", e);
        }
    }

    /**
     * Copies the v8 fields onto a new Unit. adjust is unboxed, so it must not be null, and only
     * the exact value 1 sets the flag, so 2 gives false. A null conversion string leaves the
     * quantity unset; otherwise the string is trimmed first.
     */
    private Unit convertUnit(UnitV8 oldUnit) {
        Unit unit = new Unit();
        unit.setAbbreviation(oldUnit.getAbbreviation());

        Integer adjust =  oldUnit.getAdjust();
        if (adjust.intValue() == 1) {
            unit.setAdjust(true);
        }
        else {
            unit.setAdjust(false);
        }
        
        String conversion = oldUnit.getConversion();

        if (conversion != null) {
            conversion = conversion.trim();
            unit.setConversionQuantityString(conversion);
        }
        
        unit.setFrequency(oldUnit.getFrequency());
        unit.setId(oldUnit.getUid());
        unit.setMeasure(oldUnit.getMeasure());
        unit.setName(oldUnit.getName());
        
        Integer type = oldUnit.getType();
        // VOLUME is used only when the v8 type is null. Otherwise the integer is mapped through
        // UnitType.valueOf.
        UnitType uType = UnitType.VOLUME;
        if (type != null) {
            uType = UnitType.valueOf(type.intValue());
        }
        unit.setType(uType);

        return unit;
    }
}
