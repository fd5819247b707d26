/*
 * Service layer over an InformationDao that must be set through setInfoDao before any other
 * service method is called, since each of them uses the field directly. Each method forwards to
 * one DAO call and rethrows a checked SQLException as an unchecked PersistenceException with the
 * same message and cause. Only getAllInfos and updateInformation do more than forward the call.
 */
package com.taldelin.cookn.core.service.impl;

import com.taldelin.cookn.core.model.Information;
import com.taldelin.cookn.core.persistence.dao.InformationDao;
import com.taldelin.cookn.core.persistence.exception.PersistenceException;
import com.taldelin.cookn.core.service.InformationService;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class InformationServiceImpl implements InformationService {
	InformationDao infoDao;
	

	public InformationDao getInfoDao() {
		return infoDao;
	}

	public void setInfoDao(InformationDao infoDao) {
		this.infoDao = infoDao;
	}

	@Override
	public void createInformation(Information info) {
		try {
			infoDao.addInformation(info);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public int deleteInfoRelatedTo(long parentId) {
		try {
			return infoDao.deleteParentInformation(parentId);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public int deleteInformation(long id) {
		try {
			return infoDao.deleteInformation(id);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Set<Information> getAllInfos() {
		try {
			// Copying into a HashSet drops entries that Information's equals treats as duplicates,
			// and the result has no defined order.
			return new HashSet<Information>(infoDao.getAllInformation());
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Information getInformation(long id) {
		try {
			return infoDao.findInformation(id);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Information getInformationForParent(long parentId) {
		try {
			return infoDao.getParentInformation(parentId);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void updateInformation(Information info, long parentId) {
		try {
			// The parent id is written onto the caller's object before the DAO call, so that
			// object keeps the new parent even if the update then fails.
			info.setParentId(parentId);
			infoDao.updateInformation(info);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

}
