package com.taldelin.cookn.core.service;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Service performing datastore migration.
 *
 */
public interface DatastoreMigrationService {

    /**
     * Perform datastore migration if any.
     *
     * @param monitor progress bar.
     * @return true if migration was performed and false otherwise.
     */
    boolean performMigration(IProgressMonitor monitor);
    
    /**
     * Verify if datastore was migrated.
     */
    boolean isMigrated();
    
    /**
     * A single migration step; the service combines several of these.
     */
    interface DatastoreMigration {

        /**
         * Verify if datastore was migrated.
         */
        boolean isMigrated();
    
        /**
         * Migrates datastore if necessary.
         * 
         * @return true if migration was performed.
         */
        boolean migrate(IProgressMonitor monitor);
       
        /**
        * Returns number of tasks to be executed in order to perform migration.
        *
        * @return the number of tasks to be executed.
        */
       int getTaskCount();
    }
    
}
