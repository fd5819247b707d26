/*
 * Finds menus whose uuid duplicates another menu's and gives each of them a fresh random uuid,
 * then re-announces the menu to sync. The duplicate count is read once from the migration DAO and
 * cached. That count feeds both the task count and the integrity verdict, so
 * setDatastoreMigrationDao must be called before either. restoreIntegrity fetches the affected ids
 * afresh and advances the progress monitor by one per id, whether that id succeeds or not.
 */
package com.taldelin.cookn.core.persistence.integrity;

import com.taldelin.cookn.core.model.Menu;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.persistence.dao.DatastoreMigrationDao;
import com.taldelin.cookn.core.service.DatastoreIntegrityService;
import com.taldelin.cookn.core.service.MenuPlannerService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.sync.SyncAction;
import com.taldelin.cookn.sync.model.SyncWork;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;

public class DuplicateMenuUuidDatastoreIntegrityCheck  implements DatastoreIntegrityService.DatastoreIntegrityCheck {

	private DatastoreMigrationDao migrationDao;
	
	/**
	 * Cached duplicate count; null means not yet queried. Once set it is not reloaded, so a repair
	 * does not change what hasIntegrity reports on the same instance.
	 */
	private Integer invalidCount = null;
	
	public DuplicateMenuUuidDatastoreIntegrityCheck() {
		
	}

	public void setDatastoreMigrationDao(DatastoreMigrationDao migrationDao) {
		this.migrationDao = migrationDao;
	}
	
	@Override
	public int getTaskCount() {
		return getInvalidCount();
	}
	
	@Override
	public boolean hasIntegrity() {
		if (getInvalidCount() < 1) {
			return true;
		}
		return false;
	}

	@Override
	public boolean restoreIntegrity(IProgressMonitor monitor, SyncWork syncWork) {
		SyncService syncService = ServiceFactory.getInstance().getSyncService();
		MenuPlannerService menuService = ServiceFactory.getInstance().getMenuPlannerService();
		
		boolean resolved = true;
		try {		
			List<Long> ids = migrationDao.getDuplicateUuidMenus();
			if (ids.isEmpty()) {
				return true;
			}
			for (long id: ids) {
				try {
					Menu menu = menuService.getMenu(id);
					if (menu == null) {
						continue;
					}
					// The DELETE event is raised while the menu still carries its old uuid. The
					// uuid is then replaced and saved with NO_SYNC, so the update raises no event
					// of its own, and a CREATE_UPDATE event follows under the new uuid.
					syncService.createUpSyncEvent(menu, SyncAction.DELETE);
					menu.setUuid(UUID.randomUUID().toString());
					menuService.updateMenu(menu, SyncOption.NO_SYNC);
					syncService.createUpSyncEvent(menu, SyncAction.CREATE_UPDATE);
				} catch (Exception e) {
					resolved = false;
				} finally {
					if (monitor != null) {
						monitor.worked(1);
					}
				}
			}			
		} catch (SQLException e) {
			resolved = false;
		}
		return resolved;
	}
	
	private int getInvalidCount() {
		
		if (invalidCount == null) {
			invalidCount = migrationDao.getDuplicateUuidMenusCount();
		}
		return invalidCount == null ? 0 : invalidCount;
	}
}
