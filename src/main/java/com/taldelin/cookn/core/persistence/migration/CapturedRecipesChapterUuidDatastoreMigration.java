/*
 * Gives a captured-recipes chapter a fixed UUID. Both isMigrated and getTaskCount use the DAO's
 * count of captured-recipes chapters, and a positive count means one task remains. migrate walks
 * the chapter ids from the DAO, sets the UUID on each folder and saves it with sync. It stops
 * after the first folder whose update reports exactly one row.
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

public class CapturedRecipesChapterUuidDatastoreMigration extends AbstractIbatisDatastoreMigration implements DatastoreMigrationService.DatastoreMigration {

	private final static String UUID = "00000000-0000-0000-0000-000000000003"; //$NON-NLS-1$
	/**
	 * Caches the first check so that later calls skip the DAO query; null means not checked yet.
	 */
	private Boolean isMigrated = null;

	public int getTaskCount() {
		return getDatastoreMigrationDao().getCapturedRecipesChapterCount() > 0 ? 1 : 0;
	}

	public boolean isMigrated() {
		if (isMigrated == null) {
			isMigrated = (getDatastoreMigrationDao().getCapturedRecipesChapterCount() <= 0);
		}

		return isMigrated;
	}

	public boolean migrate(IProgressMonitor monitor) {
		DatastoreMigrationDao migrationDao = getDatastoreMigrationDao();
		boolean success = false;

		try {
			List<Long> ids = migrationDao.getCapturedRecipesChapter();

			for (Long id : ids) {
				FolderService folderService = ServiceFactory.getInstance().getFolderService();
				Folder folder = folderService.findFolder(id);

				folder.setUuid(UUID);
				int updateCount = folderService.updateFolder(folder, SyncOption.SYNC);
				// With ids [7, 9], if updating 7 returns 1 the loop stops and 9 keeps its old
				// UUID; if it returns 0, folder 9 is tried next.
				success = (updateCount == 1);

				if (success) {
					monitor.worked(1);
					break;
				}
			}
		} catch (SQLException e) {
			// An SQL error leaves success false, because success is only true just before the
			// break that leaves the try block.
			e.printStackTrace();
		}

		return success;
	}

}
