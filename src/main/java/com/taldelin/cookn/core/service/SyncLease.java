package com.taldelin.cookn.core.service;

/**
 * The API to feedback on the status of synchronization
 * leases where there is more than one process requesting
 * sync leases and where those processes are seeking to be
 * mutually exclusive.
 *
 */
public interface SyncLease 
{
    /**
     * Indicate the valid status of the lease for the synchronization
     * process.
     * 
     * @return valid status of the process lease 
     */
    public boolean isValid();
}
