/*
 * Gives one inbox cookbook the fixed UUID constant and folds the other inbox cookbooks into it.
 * migrate first looks up any cookbook already holding that UUID, then stamps the UUID on the first
 * inbox cookbook whose createCookBook call returns an id. It moves every chapter of the other
 * inbox cookbooks, and of an earlier UUID holder not titled Inbox, under that cookbook, and
 * removes that holder. getTileName keeps moved chapter titles from clashing with ones already in
 * the target cookbook, while getTaskCount and isMigrated both depend on the DAO's inbox cookbook
 * count.
 */
package com.taldelin.cookn.core.persistence.migration;

import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.CookBookDescriptor;
import com.taldelin.cookn.core.model.Folder;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.persistence.dao.DatastoreMigrationDao;
import com.taldelin.cookn.core.service.CookBookService;
import com.taldelin.cookn.core.service.DatastoreMigrationService;
import com.taldelin.cookn.core.service.FolderService;
import com.taldelin.cookn.core.service.ServiceFactory;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class InboxCookbookUuidWithMergeDatastoreMigration extends AbstractIbatisDatastoreMigration
        implements DatastoreMigrationService.DatastoreMigration {
    private static final String UUID = "00000000-0000-0000-0000-000000000001";

    /**
     * Filled by the first isMigrated call and kept afterwards, so it is not refreshed after
     * migrate.
     */
    private Boolean isMigrated = null;

    public InboxCookbookUuidWithMergeDatastoreMigration() {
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
            CookBookService bookService = ServiceFactory.getInstance().getCookBookService();
            CookBookDescriptor descriptor = bookService.findCookBookDescriptorByUuid(UUID);
            // A holder of the UUID titled exactly "Inbox" is dropped here, so its chapters are not
            // moved and it is not removed below; only a differently titled holder is merged.
            if (descriptor != null && descriptor.getTitle().equals("Inbox"))
                descriptor = null;
            // Stays null when no inbox cookbook could be stamped, which skips the whole merge and
            // leaves the result false.
            Long mergeId = null;

            // Give the first inbox cookbook that can be recreated the fixed UUID
            for (Long id : ids) {
                CookBook desc = bookService.findCookBook(id);
                desc.setUuid(UUID);
                Long value = bookService.createCookBook(desc, true, SyncOption.SYNC);
                success = (value != null);
                if (success) {
                    mergeId = id;
                    monitor.worked(1);
                    break;
                }
            }

            if (mergeId != null) {
                // Move the chapters of all other inbox cookbooks into it
                for (Long id : ids) {
                    // Compared through longValue because the ids are boxed Long objects and ==
                    // would compare references.
                    if (id.longValue() == mergeId.longValue()) {
                        // Let this one stay the way it is
                        continue;
                    }
                    // Change parentId of all folders to cookbook
                    FolderService folderService = ServiceFactory.getInstance().getFolderService();
                    Set<Folder> chapters = folderService.findAllFoldersWithParent(id);
                    for (Folder chapter : chapters) {
                        // The id passed to getTileName is the target cookbook, so the title is
                        // checked against chapters already there, including ones moved in earlier
                        // passes.
                        String title = getTileName(chapter.getTitle(), mergeId);
                        chapter.setTitle(title);
                        chapter.setParentId(mergeId);
                        folderService.updateFolder(chapter, SyncOption.SYNC);
                    }
                }
                if (descriptor != null) {
                    FolderService folderService = ServiceFactory.getInstance().getFolderService();
                    Set<Folder> chapters = folderService.findAllFoldersWithParent(descriptor.getId());
                    for (Folder chapter : chapters) {
                        String title = getTileName(chapter.getTitle(), mergeId);
                        chapter.setTitle(title);
                        chapter.setParentId(mergeId);
                        folderService.updateFolder(chapter, SyncOption.SYNC);
                    }
                    // Delete the old cookbook that held the UUID
                    bookService.removeCookBook(descriptor, SyncOption.NO_SYNC);
                }
            }
        } catch (SQLException e) {
            // Any SQL failure makes the result false, even if a cookbook was already stamped; the
            // stack trace is only printed.
            success = false;
            e.printStackTrace();
        }
        return success;
    }

    // Used to find the first chapter name to use by doing a defensive loop through the chapters until
    // we find one not used.
    private String getTileName(String title, long chapterId) {
        FolderService folderService = ServiceFactory.getInstance().getFolderService();
        Folder chapter = folderService.findChapterByName(title, chapterId);
        if (chapter == null)
            return title;
        // Example: with "Soups" and "Soups 0" already present, the loop tries "Soups 0" and then
        // "Soups 1" and returns "Soups 1"; numbering starts at 0.
        String name = title;        
        if (chapter != null) {
            int i = 0;
            while (chapter != null) {
                name = title + " " + i;
                chapter = folderService.findChapterByName(name, chapterId);
                i++;
            }
            return name;
        }
        return name;        
    }
}
