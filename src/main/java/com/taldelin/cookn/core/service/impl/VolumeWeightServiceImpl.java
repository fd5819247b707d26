/*
 * Wraps the volume-to-weight conversion DAO so that callers see unchecked PersistenceException
 * instead of SQLException, and turns query lists into sets. The DAO, brand DAO and sync service
 * are injected through setters and must be set before use. Every method wraps its SQLException
 * with the same localized message. Deleting one conversion by id and updating a conversion also
 * raise an up-sync CREATE_UPDATE event for the owning brand when the sync option resolves to SYNC.
 */
package com.taldelin.cookn.core.service.impl;

import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.VolumeWeightConversion;
import com.taldelin.cookn.core.persistence.dao.BrandsDao;
import com.taldelin.cookn.core.persistence.dao.VolumeWeightConversionDao;
import com.taldelin.cookn.core.persistence.exception.PersistenceException;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.service.VolumeWeightService;
import com.taldelin.cookn.core.sync.SyncAction;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class VolumeWeightServiceImpl implements VolumeWeightService {

	/**
	 * Package-private, unlike the other two collaborators, so classes in the same package can
	 * reach it directly as well as through the getter and setter.
	 */
	VolumeWeightConversionDao volumeWeightdao;

	private SyncService syncService;
	private BrandsDao brandDao;

	public SyncService getSyncService() {
		return syncService;
	}

	public void setSyncService(SyncService syncService) {
		this.syncService = syncService;
	}

	public void setBrandDao(final BrandsDao brandDao) {
		this.brandDao = brandDao;
	}

	public VolumeWeightConversionDao getVolumeWeightdao() {
		return volumeWeightdao;
	}

	public void setVolumeWeightdao(
			VolumeWeightConversionDao volumeWeightdao) {
		this.volumeWeightdao = volumeWeightdao;
	}

	@Override
	public void createConversionEntry(VolumeWeightConversion conv, Brand brand, SyncOption syncOption) {
		try {
			if(syncOption == null) {
				syncOption = SyncOption.SYNC;
			}
			// Inserts the conversion under the given brand's id, so brand must not be null. No
			// sync event is raised here, whatever the option.
			volumeWeightdao.insertVolumeWeightConversions(conv, brand.getId());
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}

	}

	@Override
	public int deleteConversionEntry(Brand brand, SyncOption syncOption) {

		try {
			if(syncOption == null) {
				syncOption = SyncOption.SYNC;
			}
			
			// Removes the conversions linked to the brand id and returns the DAO's count.
			int result = volumeWeightdao.deleteVolumeWeightConversion(brand.getId());

			return result;

		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}

	}

	@Override
	public int deleteVolumeWeightConversionById(final Brand brand, final long id, SyncOption syncOption) {
		try {
			if(syncOption == null) {
				syncOption = SyncOption.SYNC;
			}
			
			int result = volumeWeightdao.deleteVolumeWeightConversionById(id);
			
			// A null option was turned into SYNC above, so a caller passing null still raises the
			// brand event.
			if(SyncOption.SYNC == syncOption) {
				syncService.createUpSyncEvent(brand, SyncAction.CREATE_UPDATE);
			}
			
			return result;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
		
	}

	@Override
	public Set<VolumeWeightConversion> getAllConversions() {
		try {

			// Copying into a HashSet drops entries that are equal by
			// VolumeWeightConversion.equals, and the result has no order.
			return new HashSet<VolumeWeightConversion>(
					volumeWeightdao.selectAllVolumeWeightConversions());

		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public VolumeWeightConversion getConversion(long id) {
		try {
			return volumeWeightdao.selectVolumeWeightConversion(id);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Set<Amount> getVolumesForWeight(Amount weight) {
		try {
			// The same set copy as above, applied to the amounts the DAO returns for this weight.
			return new HashSet<>(volumeWeightdao
					.selectVolumesForWeight(weight));
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Set<Amount> getWeightsForVolume(Amount volume) {
		try {
			return new HashSet<>(volumeWeightdao
					.selectWeightsForVolume(volume));
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public int updateConversionEntry(VolumeWeightConversion conv, SyncOption syncOption) {
		try {
			if(syncOption == null) {
				syncOption = SyncOption.SYNC;
			}
			
			int result = volumeWeightdao.updateVolumeWeightConversions(conv);
			
			// The owning brand id is looked up after the update, and the lookup runs even when no
			// event is raised. The brand is then read through brandDao, so that field must be set
			// for SYNC calls.
			long parent = getBrandIdForConversion(conv.getId());
			if(SyncOption.SYNC == syncOption) {
				syncService.createUpSyncEvent(brandDao.selectBrand(parent), SyncAction.CREATE_UPDATE);
			}
			return result;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public long getBrandIdForConversion(long id) {
		try {
			// Returns the DAO's value as it is; what it gives for an unknown id depends on the
			// DAO.
			return volumeWeightdao.getBrandIdForConversion(id);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

}
