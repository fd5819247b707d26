/*
 * Declares operations for storing and looking up volume-to-weight conversions: the create, update
 * and delete calls take a SyncOption, the deletes are scoped by Brand, and the amount lookups map
 * a weight to volumes or a volume to weights.
 */
package com.taldelin.cookn.core.service;

import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.VolumeWeightConversion;

import java.util.Set;

public interface VolumeWeightService {
	
  Set<VolumeWeightConversion> getAllConversions();
  
  void createConversionEntry(VolumeWeightConversion mVolumeWeightConversion, Brand mPkBrand, SyncOption option);
  
  VolumeWeightConversion getConversion(long entry);
  
  Set<Amount> getVolumesForWeight(Amount weight);
  
  Set<Amount> getWeightsForVolume(Amount volume);
  
  int updateConversionEntry(VolumeWeightConversion mVolumeWeightConversion, SyncOption option);
  
  int deleteConversionEntry(Brand mPkBrand, SyncOption option);
  
  long getBrandIdForConversion(long entry);

  /**
   * Takes a conversion id as well as the brand, unlike deleteConversionEntry, which receives only
   * the brand.
   */
  int deleteVolumeWeightConversionById(Brand mPkBrand, long id, SyncOption option);

}
