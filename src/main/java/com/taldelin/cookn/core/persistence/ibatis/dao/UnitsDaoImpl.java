/*
 * Maps unit persistence calls onto named iBATIS SQL map statements, and each method binds its
 * argument (a unit, an id, a name or a parameter map). Each method returns the statement's row
 * count, generated key, single object or list. The class holds only the SqlMapClient given at
 * construction, and every method runs one statement except replaceUnit, which runs seven in a
 * fixed order. Name lookups come in two forms: some pass the name through StringUtil.escape and
 * bind it directly, while others put it unescaped under the key CONDITION in a map.
 */
package com.taldelin.cookn.core.persistence.ibatis.dao;

import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.persistence.dao.UnitsDao;
import com.taldelin.cookn.core.util.StringUtil;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class UnitsDaoImpl implements UnitsDao {

	/**
	 * Unlike every other statement id here, this one resolves in the lowercase unit namespace
	 * rather than UNITS.
	 */
	private static final String FIND_UNIT_BY_UUID ="unit.findUnitByUuid";

	private static final String ADD_UNIT = "UNITS.ADD_UNIT";
	private static final String DELETE_UNIT = "UNITS.DELETE_UNIT";
	private static final String FIND_UNIT = "UNITS.FIND_UNIT";
	private static final String FIND_UNITS_BY_NAME = "UNITS.FIND_UNITS_BY_NAME";
	private static final String GET_ALL_UNITS = "UNITS.GET_ALL_UNITS";
	private static final String UPDATE_UNIT = "UNITS.UPDATE_UNIT";
	private static final String GET_ALL_UNITS_ORDER_BY_FREQUENCY = "UNITS.GET_ALL_UNITS_ORDERED_BY_FREQUENCY";
	private static final String GET_ALL_WEIGHT_UNITS = "UNITS.FIND_ALL_UNITS_OF_TYPE_WEIGHT";
	private static final String GET_ALL_VOLUME_UNITS = "UNITS.FIND_ALL_UNITS_OF_TYPE_VOLUME";
    private static final String GET_INVALID_COUNT = "UNITS.COUNT_INVALID_UNITS";
    private static final String GET_INVALID_UNITS = "UNITS.GET_ALL_INVALID_UNITS";
    private static final String FIND_UNITS_WITH_CONVERSION = "UNITS.FIND_UNITS_WITH_CONVERSION";

    /**
     * Statement id used only by clearConversion, and the only id held in an instance field rather
     * than a static constant.
     */
    private String UPDATE_CONVERSION_UNIT="UNITS.CLEAR_CONVERSION";

	/**
	 * Shared by every method; each call goes straight to the client, and this class keeps no
	 * results or other state between calls.
	 */
	private final SqlMapClient sqlMapClient;

	public UnitsDaoImpl(SqlMapClient sqlMapClient) {
		this.sqlMapClient = sqlMapClient;
	}

	public long addUnit(Unit unit) throws SQLException {
        // A unit arriving without a UUID gets a random one before the insert, so the stored row
        // carries one; a null unit skips this step and goes to the insert as is.
        if (unit != null && unit.getUuid() == null) {
            unit.setUuid(UUID.randomUUID().toString());
        }
        // Returns the key produced by ADD_UNIT, unboxed from Long, so that statement must report a
        // generated key for the cast and unboxing to succeed.
        return ((Long)sqlMapClient.insert(ADD_UNIT, unit)).longValue();
	}

	public int deleteUnit(Long unit) throws SQLException {
		return sqlMapClient.delete(DELETE_UNIT, unit);
	}

	public Unit findUnit(Long unitId) throws SQLException {
		return (Unit)sqlMapClient.queryForObject(FIND_UNIT, unitId);
	}

    /**
     * Uses its own statement id, distinct from FIND_UNIT, and like the other single-object lookups
     * it yields null when no row matches.
     */
    public Unit findTempUnit(Long id) throws SQLException {
        return (Unit)sqlMapClient.queryForObject("UNITS.GET_TEMP_UNIT_BY_ID", id);
    }

  public List<Unit> findUnitByName(String name) throws SQLException {
      // The name is escaped before binding, whereas the map-based lookups below bind the raw name
      // under CONDITION.
      name = StringUtil.escape(name);

      return sqlMapClient.queryForList(FIND_UNITS_BY_NAME, name);
  }

    public List<Unit> findVolumeUnitByName(String name) throws SQLException {
        // Passed unescaped under the key CONDITION, which is the name the mapped statement reads
        // it by.
        Map params = new HashMap();
        params.put("CONDITION", name);
        return sqlMapClient.queryForList("UNITS.FIND_VOLUME_UNITS_BY_NAME", params);

    }
    
    public List<Unit> findWeightUnitByName(String name) throws SQLException {
        Map params = new HashMap();
        params.put("CONDITION", name);
          return sqlMapClient.queryForList("UNITS.FIND_WEIGHT_UNITS_BY_NAME", params);

    }

    public List<Unit> findUnitEndingWith(String name) throws SQLException {
        name = StringUtil.escape(name);

        return sqlMapClient.queryForList("UNITS.FIND_UNITS_ENDING_WITH", name);
  }


	public List<Unit> getAllUnits() throws SQLException {
		return sqlMapClient.queryForList(GET_ALL_UNITS);
	}

	/**
	 * Pages over the same statement as getAllUnits using the client's skip and max arguments. A
	 * null offset starts at the first row and a null limit takes all rows, so offset 20 with limit
	 * 10 returns rows 21 to 30.
	 */
	public List<Unit> selectAllUnits(Integer offset, Integer limit) throws SQLException {
		return sqlMapClient.queryForList(GET_ALL_UNITS,
				offset == null ? 0 : offset.intValue(),
				limit == null ? Integer.MAX_VALUE : limit.intValue());
	}

    public List<Unit> getAllTempUnits() throws SQLException {
        return sqlMapClient.queryForList("UNITS.GET_ALL_TEMP_UNITS");
    }

  public List<Unit> getAllUnitsSorted() throws SQLException {
        return sqlMapClient.queryForList("UNITS.GET_ALL_UNITS_SORTED");
    }

	/**
	 * Runs GET_ALL_UNITS_ORDERED, a different statement from the one the startsWith overload below
	 * uses.
	 */
	public List<Unit> getAllUnitsOrderedByFrequency() throws SQLException {
		return sqlMapClient.queryForList("UNITS.GET_ALL_UNITS_ORDERED");
	}
	

	public int updateUnit(Unit unit) throws SQLException {
		return sqlMapClient.update(UPDATE_UNIT, unit);
	}

    /**
     * Moves every reference to a unit over to its replacement, then replaces the unit itself.
     */
    public int replaceUnit(Map params) throws SQLException {
        // The same params map feeds all seven statements, so it must carry every key any of them
        // reads. Only the row count of the final UNITS.REPLACE_UNIT update is returned; the counts
        // from the six reference updates are discarded.
        sqlMapClient.update("BRANDS.REPLACE_PACKAGE_UNIT", params);
        sqlMapClient.update("BRANDS.REPLACE_SERVING_UNIT", params);
        sqlMapClient.update("NUTRIENTS.REPLACE_UNIT", params);
        sqlMapClient.update("UNITSEQUIVALENT.REPLACE_VOLUME_UNIT", params);
        sqlMapClient.update("UNITSEQUIVALENT.REPLACE_WEIGHT_UNIT", params);
        sqlMapClient.update("INGREDIENTS.REPLACE_AMOUNT_UNIT", params);
        return sqlMapClient.update("UNITS.REPLACE_UNIT", params);
    }


	public List<Unit> getAllUnitsOrderedByFrequency(String startsWith)
            throws SQLException {
        // Escaped like the other name lookups and then bound as the statement's only parameter.
        startsWith = StringUtil.escape(startsWith);
		return sqlMapClient.queryForList(GET_ALL_UNITS_ORDER_BY_FREQUENCY, startsWith);
	}

	public List<Unit> findAllWeightUnits() throws SQLException {
		return sqlMapClient.queryForList(GET_ALL_WEIGHT_UNITS);
	}

	public List<Unit> findAllVolumeUnits() throws SQLException {
		return sqlMapClient.queryForList(GET_ALL_VOLUME_UNITS);
	}

    public List<Unit> findVolumeUnitByAbbrvName(String name) throws SQLException {
        Map params = new HashMap();
        params.put("CONDITION", name);
        return sqlMapClient.queryForList("UNITS.FIND_VOLUME_UNITS_BY_ABBRV_NAME", params);

    }

    public List<Unit> findWeightUnitByAbbrvName(String name) throws SQLException {
        Map params = new HashMap();
        params.put("CONDITION", name);
          return sqlMapClient.queryForList("UNITS.FIND_WEIGHT_UNITS_BY_ABBRV_NAME", params);

    }

    public List<Unit> findUnitByAbbrvName(String name) throws SQLException {
        name = StringUtil.escape(name);
        return sqlMapClient.queryForList("UNITS.FIND_UNITS_BY_ABBRV_NAME", name);
  }
  
    public List<Unit> findUnitByAbbrv(String name) throws SQLException {
        name = StringUtil.escape(name);
        return sqlMapClient.queryForList("UNITS.FIND_UNITS_BY_ABBRV", name);
    }

    public List<Unit> findUnitByPluralName(String name) throws SQLException {
        name= StringUtil.escape(name);
        return sqlMapClient.queryForList("UNITS.FIND_UNITS_BY_PLURAL_NAME", name);
  }

    public List<Unit> searchUnitByName(String name) throws SQLException {
        Map params = new HashMap();
        params.put("CONDITION", name);
        return sqlMapClient.queryForList("UNITS.SEARCH_UNIT_BY_NAME", params);
    }

    public Unit findUnitByUuid(String uuid) throws SQLException {
        return (Unit)sqlMapClient.queryForObject(FIND_UNIT_BY_UUID, uuid);
    }

  /**
   * Returns brand ids as Long values rather than brand objects.
   */
  public List<Long> findRelatedBrands(Long unitId) throws SQLException {
      return sqlMapClient.queryForList("UNITS.GET_RELATED_BRANDS", unitId);
  }
  public List<Long> findRelatedBrandsByConversion(Long unitId) throws SQLException {
      return sqlMapClient.queryForList("UNITS.GET_RELATED_BRANDS_BY_CONV", unitId);
  }
  
  public List <Descriptor> findRelatedDescriptorsByBrand(Long unitId) throws SQLException {
     return sqlMapClient.queryForList("UNITS.GET_RELATED_DESCS_BY_BRAND", unitId);  
  }
  public List <Descriptor>findRelatedDescriptorsByIngredient(Long unitId) throws SQLException {
    return sqlMapClient.queryForList("UNITS.GET_RELATED_DESCS_BY_INGREDIENT", unitId);  
  }

    /**
     * The count statement must return an Integer, which is unboxed to int here.
     */
    public int getInvalidUnitsCount() throws SQLException {
        return ((Integer)sqlMapClient.queryForObject(GET_INVALID_COUNT)).intValue();
    }

    /**
     * Returns unit ids only, not Unit objects, unlike most list queries in this class.
     */
    public List<Long> selectInvalidUnits() throws SQLException {
        return sqlMapClient.queryForList(GET_INVALID_UNITS);
    }

    /**
     * The type argument is bound directly as the statement parameter with no escaping.
     */
    public List<Unit> findUnitsWithConversion(Long type) throws SQLException {
      return sqlMapClient.queryForList(FIND_UNITS_WITH_CONVERSION, type);
    }

    /**
     * Returns how many rows UNITS.CLEAR_CONVERSION changed; the keys the map needs are set by that
     * mapped statement.
     */
    public int clearConversion(Map params) throws SQLException {
        return sqlMapClient.update(UPDATE_CONVERSION_UNIT, params);
    }
}
