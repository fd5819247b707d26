/*
 * Service layer over ThemeDao for themes: each method forwards to the DAO and rethrows any
 * SQLException as a PersistenceException carrying the same message and cause. Writes that take a
 * SyncOption queue up-sync events through SyncService only when the option is SYNC, so null or any
 * other value skips syncing. Adding, updating or showing a theme queues one theme-list event,
 * while changing a descriptor's theme queues an event for that descriptor. Deleting a theme and
 * assigning one by name both fall back on the default theme from findDefaultTheme.
 */
package com.taldelin.cookn.core.service.impl;

import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.DescriptorType;
import com.taldelin.cookn.core.model.Folder;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Theme;
import com.taldelin.cookn.core.model.ThemeFile;
import com.taldelin.cookn.core.model.ThemeSource;
import com.taldelin.cookn.core.persistence.dao.ThemeDao;
import com.taldelin.cookn.core.persistence.exception.PersistenceException;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.service.ThemeService;
import com.taldelin.cookn.core.sync.SyncAction;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThemeServiceImpl implements ThemeService {

	/**
	 * Injected through setThemeDao; every method dereferences it, so it must be set before any
	 * call.
	 */
	ThemeDao themeDao;
	/**
	 * Read only on SYNC paths; calls made with any other SyncOption never touch it.
	 */
	private SyncService syncService;

	public final SyncService getSyncService() {
		return syncService;
	}

	public final void setSyncService(SyncService syncService) {
		this.syncService = syncService;
	}
	
	public ThemeDao getThemeDao() {
		return themeDao;
	}

	public void setThemeDao(ThemeDao themeDao) {
		this.themeDao = themeDao;
	}

	
	/**
	 * The map goes to the DAO as given; no keys are checked here.
	 */
	public void createUpgradeTheme (Map data) {		
		try {
			themeDao.insertUpgradeTheme(data);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}


	/**
	 * Descriptors are read before the theme row is deleted, so the list still holds everything
	 * that pointed at this theme. Returns the DAO's count from the delete, not the number of
	 * descriptors moved.
	 */
	public int deleteTheme (Theme theme, SyncOption syncOption) {	
		try {			
			List<Descriptor> descriptors = themeDao.getDescriptorsForTheme(theme.getId());
			// Looked up before the delete; with descriptors to move and no default theme to move
			// them to, nothing is deleted.
			Theme defaultTheme = findDefaultTheme();
			if (!descriptors.isEmpty() && defaultTheme == null) {
				throw new IllegalStateException("There is no default theme to move the descriptors of the deleted theme to");
			}
			int result = themeDao.deleteTheme(theme);
			
			// Each descriptor is moved with the same syncOption, so with SYNC one up-sync event is
			// queued per descriptor. A theme with no descriptors is deleted even when no default
			// exists, because this loop then never dereferences defaultTheme.
			for (Descriptor descriptor : descriptors) {
				this.updateDescriptorTheme(defaultTheme.getId(), descriptor, syncOption);
			}
			return result;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		} 
	}

	public List<Map> getAllExportThemes() {		
		try {
			return themeDao.getAllExportThemes();
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}
	
	public List<ThemeFile> getThemeFiles (long id) {
		try {
			return themeDao.getThemeFiles(id);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	public List<ThemeFile> getAllTempUpgradeThemeFiles(long themeId){		
		try {
			return themeDao.getAllTempUpgradeThemeFiles(themeId);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	public List<ThemeFile> getAllExportedThemeFiles (long themeId) {
		
		try {
			return themeDao.getAllExportedThemeFiles(themeId);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	public Theme getThemeForDescriptor(long descriptorId) {
		try {
			return themeDao.getThemeForDescriptor(descriptorId);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}
	
	
	public List<Map> getAllUpgradeThemes () {
		try {
			return themeDao.getAllUpgradeThemes();
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	public Theme selectThemeByUuid (String uuid) {
		try {
			return themeDao.selectThemeByUuid(uuid);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}


	/**
	 * The DAO insert runs first, and the theme-list event is queued only after it succeeds and
	 * only for SYNC. The new id is returned either way.
	 */
	public long addTheme(Theme theme, SyncOption syncOption) {
		try {
			long id = themeDao.addTheme(theme);
			if (syncOption == SyncOption.SYNC) {
				this.syncService.writeThemeListUpSyncEvent();
			}
			return id;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Unlike addTheme, takes no SyncOption and never queues a sync event.
	 */
	public long addTempTheme (Theme theme) {
		try {
			long id = themeDao.addTempTheme(theme);
			return id;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	
	}


	public Theme getThemeById (long id) {
		try {
			return themeDao.getThemeById(id);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * A null result means no theme has this name; assignTheme relies on that to fall back to the
	 * default.
	 */
	public Theme getThemeByName (String name) {
		try {
			return themeDao.getThemeByName(name);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}
	
	public String getOldThemeById (long id) {
		try {
			return themeDao.getOldThemeById(id);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	public int clearDefaultTheme() {
		try {
			return themeDao.clearDefaultTheme();
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	public int setDefaultTheme (long id) {
		try {
			return themeDao.setDefaultTheme(id);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * deleteTheme and assignTheme both treat a null result as there being no default theme.
	 */
	public Theme findDefaultTheme () {
		try {
			return themeDao.findDefaultTheme();
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * The id parameter is the new theme id. It goes into the predicate map as THEME_ID, with the
	 * descriptor's own id as ID, and the DAO's row count is returned. With SYNC, a CREATE_UPDATE
	 * event is queued only for a CookBook, RecipeDescriptor, Recipe or Folder. Any other
	 * Descriptor subtype is updated without an event.
	 */
	public int updateDescriptorTheme (long id, Descriptor descriptor, SyncOption syncOption) {
		
		try {
			
			Map predicates = new HashMap();
			predicates.put("THEME_ID", id);
			predicates.put("ID", descriptor.getId());	
			
			int rows = this.themeDao.updateDescriptorTheme(predicates);
			if (SyncOption.SYNC == syncOption) {
				if (descriptor instanceof CookBook) {				
					syncService.createUpSyncEvent(descriptor, SyncAction.CREATE_UPDATE);					
				} else if (descriptor instanceof RecipeDescriptor || descriptor instanceof Recipe) {					
					syncService.createUpSyncEvent(descriptor, SyncAction.CREATE_UPDATE);					
				} else if(descriptor instanceof Folder) {
					syncService.createUpSyncEvent(descriptor, SyncAction.CREATE_UPDATE);					
				}				
				
			}
			return rows;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	public Theme findTempChapterTheme(long id) {

		try {
			return themeDao.findTempChapterTheme(id);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	public Theme findTempCookbookTheme(long id) {
		try {
			return themeDao.findTempCookbookTheme(id);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	public Theme findTempRecipeTheme (long id) {
		try {
			return themeDao.findTempRecipeTheme(id);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	public List<Theme> getAllVisibleThemes() {
		try {
			return themeDao.getAllVisibleThemes();
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	public List<Theme> getAllThemes() {
		try {
			return themeDao.getAllThemes();
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	public List<Theme> getAllTempThemes() {
		try {
			return themeDao.getAllTempThemes();
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * The row is updated before the theme-list event is queued, so a failed update throws before
	 * any event is written.
	 */
	public void updateTheme(Theme availableTheme,  SyncOption syncOption) {
		try {
			themeDao.updateTheme(availableTheme);
			if (syncOption == SyncOption.SYNC) {
				this.syncService.writeThemeListUpSyncEvent();
			}
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Follows the same pattern as updateTheme: the DAO write comes first, then the theme-list
	 * event on SYNC, and the DAO's result is returned.
	 */
	public int setVisible(Theme theme,  SyncOption syncOption) {
		try {
			int value = themeDao.setVisible(theme);
			if (syncOption == SyncOption.SYNC) {
				this.syncService.writeThemeListUpSyncEvent();
			}
			return value;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	public int getThemesCount() {
		try {
			return themeDao.getThemesCount();
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	public int getVisibleThemesCount() {
		try {
			return themeDao.getVisibleThemesCount();
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Plain pass-through that queues no sync event, even though it changes the theme.
	 */
	public int updateThemeSource(Theme theme, ThemeSource themeSource) {
		try {
			return themeDao.updateThemeSource(theme, themeSource);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Returns the DAO's boolean unchanged and queues no sync event.
	 */
	public boolean copyTheme(Theme sourceTheme, Theme destinationTheme) {
		try {
			return themeDao.copyTheme(sourceTheme, destinationTheme);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Resolves the theme by name and falls back to the default when the name matches nothing or
	 * the theme is hidden. For example, if themeName names a hidden theme, the default's id is
	 * passed to the DAO. If there is also no default, 0 is returned and nothing is written. No
	 * sync event is queued here.
	 */
	public int assignTheme (String descriptorUuid, DescriptorType type, String themeName) {
		try {
			Theme theme = this.getThemeByName(themeName);
			if (theme == null || !theme.isVisible()) {
				theme = this.findDefaultTheme();				
			}
			if (theme==null) {
				return 0;
			} 		
			return themeDao.assignTheme(descriptorUuid, type, theme.getId());
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}
	
}
