/*
 * Assigns the fixed UUID constant to an inbox cookbook found by the migration DAO. getTaskCount
 * and isMigrated both ask the DAO how many inbox cookbooks exist, and migrate rewrites the first
 * one whose createCookBook call returns an id, reporting one unit of progress.
 */
package com.taldelin.cookn.core.persistence.migration;

import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.persistence.dao.DatastoreMigrationDao;
import com.taldelin.cookn.core.service.CookBookService;
import com.taldelin.cookn.core.service.DatastoreMigrationService;
import com.taldelin.cookn.core.service.ServiceFactory;

import java.sql.SQLException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class InboxCookbookUuidDatastoreMigration extends AbstractIbatisDatastoreMigration implements DatastoreMigrationService.DatastoreMigration {
    private static final String UUID = "00000000-0000-0000-0000-000000000001";

    /**
     * Null until the first isMigrated call, then holds that answer for the object's lifetime, so a
     * later migrate does not change what isMigrated reports.
     */
    private Boolean isMigrated = null;    

    public InboxCookbookUuidDatastoreMigration() {
    }

    public int getTaskCount() {
        return getDatastoreMigrationDao().getInboxCookbookCount() > 0 ? 1 : 0;
    }

    public boolean isMigrated() {
        if (isMigrated == null) {
            isMigrated = getDatastoreMigrationDao().getInboxCookbookCount() <= 0;
        }
        return isMigrated;
    }

    public boolean migrate(IProgressMonitor monitor) {
        DatastoreMigrationDao migrationDao = getDatastoreMigrationDao();
        boolean success = false;
        try {
            List<Long> ids = migrationDao.getInboxCookbook();
            for (Long id : ids) {
                CookBookService bookService = ServiceFactory.getInstance().getCookBookService();
                CookBook desc = bookService.findCookBook(id);
                desc.setUuid(UUID);
                Long value = bookService.createCookBook(desc, true, SyncOption.SYNC);
                // success reflects only the latest attempt; an empty id list, or no call returning
                // a non-null id, leaves it false, and the first non-null id ends the loop.
                success = (value != null);
                if (success) {
                    monitor.worked(1);
                    break;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return success;
    }
}
