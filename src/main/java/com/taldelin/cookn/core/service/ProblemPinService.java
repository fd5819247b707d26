package com.taldelin.cookn.core.service;

import com.taldelin.cookn.core.model.ProblemPin;

/**
 * Service contract for ProblemPin records; the id is a String here, unlike the numeric keys
 * elsewhere.
 */
public interface ProblemPinService {
	
	/**
	 * Returns a ProblemPin object matching the provided pin id
	 * @param id the primary key of the ProblemPin object to retrieving
	 * @return the ProblemPin object
	 */
	ProblemPin findProblemPinById(String id);
	
	/**
	 * Persists a ProblemPin object that corresponds to the provided
	 * ProblemPin object.
	 * @param newProblemPin the ProblemPin object to store
	 */
	void createProblemPin(ProblemPin newProblemPin);

	/**
	 * Persists changes to the ProblemPin identified by the provided ProblemPin object
	 * @param problem the ProblemPin identifying the ProblemPin to update
	 */
	void updateProblem(ProblemPin problem);
}
