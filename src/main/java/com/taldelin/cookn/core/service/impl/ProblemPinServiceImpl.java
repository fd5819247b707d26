/*
 * Passes ProblemPin lookup, creation and update to an injected DAO and turns each checked
 * SQLException into a PersistenceException that carries the localized message and the cause.
 * setProblemPinDao has to be called before any other method, because the field starts out null.
 */
package com.taldelin.cookn.core.service.impl;

import com.taldelin.cookn.core.model.ProblemPin;
import com.taldelin.cookn.core.persistence.dao.ProblemPinDao;
import com.taldelin.cookn.core.persistence.exception.PersistenceException;
import com.taldelin.cookn.core.service.ProblemPinService;

import java.sql.SQLException;

public class ProblemPinServiceImpl implements ProblemPinService{

	private ProblemPinDao problemPinDao;
	
	public void setProblemPinDao(ProblemPinDao problemPinDao){
		this.problemPinDao = problemPinDao;
	}

	@Override
	public ProblemPin findProblemPinById(String id) {
		try{
			return problemPinDao.findProblemPinById(id);
		}catch(SQLException e){
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}
	
	@Override
	public void createProblemPin(ProblemPin pin) {
		try{
			problemPinDao.createProblemPin(pin);
		}catch(SQLException e){
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}		
	}
	
	@Override
	public void updateProblem(ProblemPin pin) {
		try{
			problemPinDao.updateProblem(pin);
		}catch(SQLException e){
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}		
	}
}
