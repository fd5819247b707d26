package com.taldelin.cookn.core.service.impl;

import com.taldelin.cookn.core.persistence.dao.ExportDao;
import com.taldelin.cookn.core.service.ExportService;

import java.io.File;

/**
 * Runs a script file on the datastore; a failure arrives as PersistenceException from the DAO.
 */
public class ExportServiceImpl implements ExportService{

	private ExportDao exportDao;
	
	public void setExportDao(ExportDao exportDao){
		this.exportDao = exportDao;
	}

	@Override
	public void executeScript(String fileName) {
		// The name becomes a file: URL because the DAO expects a URL; a relative name is resolved
		// against the working directory.
		exportDao.executeInsertScript(new File(fileName).toURI().toString());
	}
}
