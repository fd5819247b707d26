/*
 * Stores and queries volume-to-weight conversions through named iBATIS statements on one
 * SqlMapClient. Writes go to the UNITSEQUIVALENT namespace, while most reads use
 * VOLUMEWEIGHTCONVERSIONS. Inserting takes two statements: the conversion row is added first, and
 * then a second update ties it to a brand id, so a caller's single call leaves the row linked to
 * its brand.
 */
package com.taldelin.cookn.core.persistence.ibatis.dao;

import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.VolumeWeightConversion;
import com.taldelin.cookn.core.persistence.dao.VolumeWeightConversionDao;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class VolumeWeightConversionDaoImpl
    implements VolumeWeightConversionDao {

	private static String ADD_VOLUMETOWEIGHT = "UNITSEQUIVALENT.ADD_UNITVOLUME";
	private static String DELETE_VOLUMETOWEIGHT = "UNITSEQUIVALENT.DELETE_UNITVOLUME_BY_BRANID";
	private static String DELETE_VOLUMETOWEIGHT_BY_ID = "UNITSEQUIVALENT.DELETE_UNITVOLUME_BY_ID";
	private static String FIND_VOLUMETOWEIGHT = "VOLUMEWEIGHTCONVERSIONS.FIND_VOLUMEWEIGHTCONVERSION";
	private static String GET_ALL_VOLUMETOWEIGHTS = "VOLUMEWEIGHTCONVERSIONS.GET_ALL_VOLUMEWEIGHTCONVERSIONS";
	private static String UPDATE_VOLUMETOWEIGHT = "UNITSEQUIVALENT.UPDATE_UNITVOLUME";
	private static String FIND_VOLUME_FOR_WEIGHT = "VOLUMEWEIGHTCONVERSIONS.FIND_VOLUME_FOR_WEIGHT";
	private static String FIND_WEIGHT_FOR_VOLUME = "VOLUMEWEIGHTCONVERSIONS.FIND_WEIGHT_FOR_VOLUME";

	private final SqlMapClient sqlMapClient;

  public VolumeWeightConversionDaoImpl(SqlMapClient sqlMapClient) {
		this.sqlMapClient = sqlMapClient;
	}

	/**
	 * Inserts the conversion and links it to the given brand.
	 */
	public long insertVolumeWeightConversions(VolumeWeightConversion volumeWeightConversion, long id) throws SQLException {
        // The key returned by the insert is kept as uid, and that key is what this method returns
        // even when the link below uses another id.
        long uid = ((Long)this.sqlMapClient.insert(ADD_VOLUMETOWEIGHT, volumeWeightConversion)).longValue();
        HashMap hash = new HashMap();
        hash.put("BRAND_ID", Long.valueOf(id));
        // The link update targets the object's own id when it has one and falls back to the
        // generated key otherwise. For example, with no id, a generated key of 42 and brand 7, the
        // update runs with BRAND_ID 7 and ID 42 and the method returns 42.
        if (volumeWeightConversion.getId() == null) {
          hash.put("ID", Long.valueOf(uid));
        } else {
           hash.put("ID", volumeWeightConversion.getId());

        }
        this.sqlMapClient.update("UNITSEQUIVALENT.UPDATE_BRANDID_FOR_UNITVOLUME",
                hash);
        return uid;
    }
    public int deleteVolumeWeightConversionById(Long id) throws SQLException {
      return this.sqlMapClient.delete(DELETE_VOLUMETOWEIGHT_BY_ID, id);

  }

	/**
	 * Sends the id to the DELETE_UNITVOLUME_BY_BRANID statement, not the by-id statement that
	 * deleteVolumeWeightConversionById uses.
	 */
	public int deleteVolumeWeightConversion(Long volumeUnitId) throws SQLException {
	  return this.sqlMapClient.delete(DELETE_VOLUMETOWEIGHT, volumeUnitId);
	}

	public VolumeWeightConversion selectVolumeWeightConversion(Long volumeUnitId)
			throws SQLException {
		return (VolumeWeightConversion)this.sqlMapClient.queryForObject(FIND_VOLUMETOWEIGHT, volumeUnitId);
	}

	public List<VolumeWeightConversion> selectAllVolumeWeightConversions() throws SQLException {
		return (List<VolumeWeightConversion>)this.sqlMapClient.queryForList(GET_ALL_VOLUMETOWEIGHTS);
	}

	public int updateVolumeWeightConversions(VolumeWeightConversion volumeWeightConversion)
			throws SQLException {
		return this.sqlMapClient.update(UPDATE_VOLUMETOWEIGHT, volumeWeightConversion);
	}

	/**
	 * Binds the whole weight Amount as the parameter and returns a list of Amounts;
	 * selectWeightsForVolume does the same in the other direction.
	 */
	public List<Amount> selectVolumesForWeight(Amount weight) throws SQLException {
		return this.sqlMapClient.queryForList(FIND_VOLUME_FOR_WEIGHT, weight);
	}

	public List<Amount> selectWeightsForVolume(Amount volume) throws SQLException {
		return this.sqlMapClient.queryForList(FIND_WEIGHT_FOR_VOLUME, volume);
	}

    public long getBrandIdForConversion(Long volumeUnitId) throws SQLException {
        // The statement's Long result is unboxed to long, so it must find a row; a null result
        // throws a NullPointerException here.
        return (Long)this.sqlMapClient.queryForObject("UNITSEQUIVALENT.GET_BRAND_ID_BY_CONV_ID",
                volumeUnitId);
  }
}
