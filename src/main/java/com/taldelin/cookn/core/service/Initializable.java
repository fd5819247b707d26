package com.taldelin.cookn.core.service;

/**
 * Objects that manage their own state should implement the Initializable interface.
 */
public interface Initializable {
	
	/**
	 * Used to test if the Initializable object has been initialized with a valid state.
	 */
	boolean isInitialized();
	
	/**
	 * Performs the initialization for the Initializable object.
	 * @return true if the initialize is success and false otherwise.
	 */
	boolean initializeConfiguration();

}
