/*
 * Deletes recipe sync log entries that the migration DAO reports as orphaned, counting them once
 * and treating the migration as done when that count is below one.
 */
package com.taldelin.cookn.core.persistence.migration;

import com.taldelin.cookn.core.persistence.dao.DatastoreMigrationDao;
import com.taldelin.cookn.core.service.DatastoreMigrationService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.sync.model.SyncEvent;

import java.sql.SQLException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class OrphanSyncLogDatastoreMigration extends AbstractIbatisDatastoreMigration implements DatastoreMigrationService.DatastoreMigration {
    /**
     * -1 means not yet loaded; the first getTaskCount call stores the DAO count and it is never
     * reloaded, so isMigrated keeps its first answer after migrate runs.
     */
    private int taskCount = -1;

    public OrphanSyncLogDatastoreMigration() {
        super();
    }

    public boolean isMigrated() {
        if (getTaskCount() < 1)
            return true;
        return false;
    }

    public boolean migrate(IProgressMonitor monitor) {
        boolean success = true;
        DatastoreMigrationDao migrationDao = getDatastoreMigrationDao();
        SyncService syncService = ServiceFactory.getInstance().getSyncService();
        try {
            List<Long> recipeSyncEventIds = migrationDao.getOrphanRecipeSyncLog();
            for (Long id : recipeSyncEventIds) {
                // A bare SyncEvent carrying just the id is what deleteSyncEvent receives here; one
                // progress unit is reported per id.
                SyncEvent event = new SyncEvent();
                event.setId(id);
                syncService.deleteSyncEvent(event);
                monitor.worked(1);
            }
        } catch (SQLException e) {
            // An SQLException makes the result false; the exception itself is not logged.
            success = false;
        }
        return success;
    }

    public int getTaskCount() {
        if (taskCount < 0) {
            DatastoreMigrationDao migrationDao = getDatastoreMigrationDao();
            taskCount = migrationDao.getOrphanRecipeSyncLogCount();
        }
        return taskCount;
    }
}
