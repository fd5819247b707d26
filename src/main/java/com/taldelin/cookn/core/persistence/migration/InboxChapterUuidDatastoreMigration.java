/*
 * Gives an inbox chapter the fixed identifier held in UUID. isMigrated asks the DAO how many inbox
 * chapters exist and caches the answer, which is true when there are none. migrate walks the
 * reported chapter ids and stops after the first one whose update returns exactly 1.
 */
package com.taldelin.cookn.core.persistence.migration;

import com.taldelin.cookn.core.model.Folder;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.persistence.dao.DatastoreMigrationDao;
import com.taldelin.cookn.core.service.DatastoreMigrationService;
import com.taldelin.cookn.core.service.FolderService;
import com.taldelin.cookn.core.service.ServiceFactory;

import java.sql.SQLException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class InboxChapterUuidDatastoreMigration extends AbstractIbatisDatastoreMigration
		implements DatastoreMigrationService.DatastoreMigration {

	private static final String UUID = "00000000-0000-0000-0000-000000000002";
	private Boolean isMigrated=null;
	
	@Override
	public int getTaskCount() {
		// Not cached, unlike isMigrated. It gives one unit when any inbox chapter is reported,
		// otherwise zero.
		return getDatastoreMigrationDao().getInboxChapterCount() > 0 ? 1 : 0;
	}

	@Override
	public boolean isMigrated() {
		if (isMigrated == null) {
			isMigrated = getDatastoreMigrationDao().getInboxChapterCount() <= 0;
		}
		return isMigrated;
	}

	@Override
	public boolean migrate(IProgressMonitor monitor) {
		DatastoreMigrationDao migrationDao = getDatastoreMigrationDao();
		boolean success = false;
		try {
			List<Long> ids = migrationDao.getInboxChapter();

			for (Long id : ids) {
				FolderService folderService=ServiceFactory.getInstance().getFolderService();
				Folder folder=folderService.findFolder(id);
				folder.setUuid(UUID);
				int value=folderService.updateFolder(folder, SyncOption.SYNC);
				// success is true only when updateFolder returns 1. Any other value moves on to
				// the next id, so with several ids only the first one that succeeds gets the UUID.
				success=value==1;
				
				if (success){
					monitor.worked(1);
					return success;	
				}
			}
			
		} catch (SQLException e) {
			// When the id query throws, success is still false and that is what is returned.
			e.printStackTrace();
		}
		return success;
	}

}
