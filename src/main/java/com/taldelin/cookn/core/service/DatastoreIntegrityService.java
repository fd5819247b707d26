package com.taldelin.cookn.core.service;

import com.taldelin.cookn.sync.model.SyncWork;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Service checking the datastore integrity and restoring
 * it if necessary.
 *
 */
public interface DatastoreIntegrityService {

    /**
     * Check for data integrity.
     *
     * @return true if data integrity is not violated.
     */
    boolean hasIntegrity();

    /**
     * Restore data integrity, if it was violated.
     *
     * @param monitor progress bar.
     * @return true if data integrity was restored and false otherwise.
     */
    boolean restoreIntegrity(IProgressMonitor monitor, SyncWork work);
    
    /**
     * Returns number of tasks to be executed in order to restore integrity.
     *
     * @return the number of tasks to be executed.
     */
    int getTaskCount();
    
    /**
     * A single check; the service combines several of these.
     */
    interface DatastoreIntegrityCheck {

        /**
         * Check for data integrity.
         *
         * @return true if data integrity is not violated.
         */
        boolean hasIntegrity();

        /**
         * Restore data integrity, if it was violated.
         *
         * @param monitor progress bar.
         * @return true if data integrity was restored and false otherwise.
         */
        boolean restoreIntegrity(IProgressMonitor monitor, SyncWork work);
        
        /**
         * Returns number of tasks to be executed in order to restore integrity.
         *
         * @return the number of tasks to be executed.
         */
        int getTaskCount();

    }
    
}
