package com.taldelin.cookn.core.support;

/**
 * Contains static property variables used to configure certain Core behavior 
 * such as limited TestDrive app behavior.
 * 
 */
public class ApplicationSupport {

	//represents the registration key for test drive 
	public static final String TEST_DRIVE_REGISTRATION_KEY = "TEST_DRIVE_REGISTRATION_KEY_PLACEHOLDER";
	
	/**
	 * Mutable global flags with no synchronisation; writers and readers share them across the
	 * whole core.
	 */
	public static boolean TEST_DRIVE_MODE = false;
	
	public static int TEST_DRIVE_DIFF = -1;
	
}
