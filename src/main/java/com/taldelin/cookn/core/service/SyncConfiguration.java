package com.taldelin.cookn.core.service;

import com.taldelin.cookn.core.util.Timespan;

/**
 * The synchronization configuration interface defining how the
 * Cookn Desktop software is to synchronize with the cloud.
 *
 */
public interface SyncConfiguration 
{
	/**
	 * Return the interval for the incremental synchronization service
	 * 
	 * @return timespan for incremental synchronization service
	 */
	public Timespan getIncrementalPeriod();
	
	/**
	 * Return the delay on the incremental synchronization services
	 * 
	 * @return timespan for incremental synchronization service delay
	 */
	public Timespan getIncrementalDelay();
	
	/**
	 * Return the delay on the media synchronization services
	 * 
	 * @return timespan for media synchronization service delay
	 */
	public Timespan getMediaDelay();	
	
    /**
     * Return the indicator for whether to log sync-related events
     * 
     * @return configuration indicator for sync-related event logging
     */
    public boolean isLoggingSyncEvents();
}
