package com.taldelin.cookn.core.service;

/**
 * The API to feedback on the status of synchronization
 * leases where there is more than one process requesting
 * sync leases and where those processes are seeking to be
 * mutually exclusive.
 *
 */
public interface SyncLeaseActivityListener
{
    /**
     * Notify that the lease for the UI sync has been obtained.
     */
    public void onLeaseObtained();
    
    /**
     * Notify that the lease for the UI sync has been released.
     * 
     * @param lease the active synchronization lease
     */
    public void onLeaseReleased(SyncLease lease);
}
