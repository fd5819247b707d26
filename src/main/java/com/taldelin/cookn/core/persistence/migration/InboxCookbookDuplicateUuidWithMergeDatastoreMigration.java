/*
 * Collapses cookbooks that share the inbox UUID into one cookbook titled "Inbox". The first id
 * whose store returns a positive value gets that title and becomes the target. Each other
 * cookbook's chapters are renamed where needed by getTileName, re-parented to the target and
 * saved, and then that cookbook is removed with sync. isMigrated caches whether the DAO count is
 * at most one, since a single such cookbook needs no merge; getTaskCount gives one unit only when
 * more than one exists.
 */
package com.taldelin.cookn.core.persistence.migration;

import com.taldelin.cookn.core.model.CookBook;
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

public class InboxCookbookDuplicateUuidWithMergeDatastoreMigration extends AbstractIbatisDatastoreMigration
		implements DatastoreMigrationService.DatastoreMigration {

	private Boolean isMigrated = null;
	/**
	 * Title given to the cookbook that remains after the merge.
	 */
	public static final String INBOX = "Inbox";

	@Override
	public boolean isMigrated() {
		if (isMigrated == null) {
			isMigrated = getDatastoreMigrationDao().getInboxCookbookDuplicateUuidCount() <= 1;
		}
		return isMigrated;

	}

	@Override
	public boolean migrate(IProgressMonitor monitor) {

		DatastoreMigrationDao migrationDao = getDatastoreMigrationDao();
		boolean success = false;
		try {
			List<Long> ids = migrationDao.getInboxCookbookDuplicateUuid();
			Long _id=null;

			for (Long id : ids) {
				CookBookService bookService = ServiceFactory.getInstance().getCookBookService();
				CookBook desc = bookService.findCookBook(id);
				String title = INBOX;				
				desc.setTitle(title);
				int value=bookService.storeCookBook(desc, SyncOption.SYNC);
				// Any positive store result counts as success, unlike the exactly-one check in the
				// chapter migrations.
				success=value>0;
					
				if (success){
					_id=id;
					monitor.worked(1);
					break;
				}
			}
			
			// When no cookbook could be stored, nothing is merged and false is returned.
			if(_id==null)
				return success;
			
			for(Long id:ids){
				
				if(id.longValue()==_id.longValue())
					continue;
				
				FolderService folderService=ServiceFactory.getInstance().getFolderService();
				Set<Folder> chapters=folderService.findAllFoldersWithParent(id);
				for(Folder chapter:chapters){
					//Merge and rename the duplicate title
					String title=getTileName(chapter.getTitle(),_id);
					chapter.setTitle(title);
					chapter.setParentId(_id);
					folderService.updateFolder(chapter, SyncOption.SYNC);
								
				}
				
				CookBookService bookService = ServiceFactory.getInstance().getCookBookService();
				CookBook desc = bookService.findCookBook(id);
				// The source cookbook is removed only after its chapters have been moved out.
				bookService.removeCookBook(desc, SyncOption.SYNC);
				
				
			}

		} catch (SQLException e) {
			success = false;
			e.printStackTrace();
		}
		return success;
	}

	@Override
	public int getTaskCount() {

		return getDatastoreMigrationDao().getInboxCookbookDuplicateUuidCount() > 1 ? 1 : 0;
	}

	/**
	 * Same suffix scheme as for recipes, applied to chapter names under the given parent id.
	 * Example: if "Sauces" is taken, it tries "Sauces 0", then "Sauces 1", and so on until
	 * findChapterByName returns null.
	 */
	private String getTileName(String title,long chapterId) {
		
		FolderService folderService = ServiceFactory.getInstance().getFolderService();
		Folder chapter = folderService.findChapterByName(title, chapterId);

		if (chapter == null) { // duplicate chapter name does not exist
			return title;
		}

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
