/*
 * Declares the storage contract for conversions between a volume and a weight of an ingredient
 * brand. It can insert, read, update and delete a conversion, and map a conversion id back to its
 * brand. Given an Amount in one kind of unit, it lists the matching Amounts in the other kind.
 */
package com.taldelin.cookn.core.persistence.dao;

import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.VolumeWeightConversion;

import java.sql.SQLException;
import java.util.List;

public interface VolumeWeightConversionDao {
    List<VolumeWeightConversion> selectAllVolumeWeightConversions() throws SQLException;

    /**
     * The brand id is passed apart from the conversion object, so the caller ties the new row to a
     * brand.
     */
    long insertVolumeWeightConversions(VolumeWeightConversion conversion, long brandId) throws SQLException;

    VolumeWeightConversion selectVolumeWeightConversion(Long id) throws SQLException;

    int updateVolumeWeightConversions(VolumeWeightConversion vwc) throws SQLException;

    /**
     * There are two delete methods, both taking a boxed Long id.
     */
    int deleteVolumeWeightConversion(Long id) throws SQLException;

    int deleteVolumeWeightConversionById(Long id) throws SQLException;

    long getBrandIdForConversion(Long conversionId) throws SQLException;

    /**
     * Goes from a weight to the volumes it matches; selectWeightsForVolume goes the other way.
     */
    List<Amount> selectVolumesForWeight(Amount weight) throws SQLException;

    List<Amount> selectWeightsForVolume(Amount volume) throws SQLException;
}
// eof
