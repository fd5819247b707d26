/*
 * Moves themes from the old THEMES and THEMES_FILES tables into the current theme model, then
 * assigns a theme to every descriptor folder. isMigrated checks the database metadata once and
 * caches whether either old table still exists. migrate runs in a fixed order. It drops the
 * DESCRIPTOR foreign key on THEME_ID, runs the pre-migration script, refreshes each distinct old
 * theme through the theme update service, copies old files into user themes that are missing or
 * hidden, maps each descriptor to a theme, and finally runs the post script. getTaskCount supplies
 * the progress total.
 */
package com.taldelin.cookn.core.persistence.migration;

import com.taldelin.cookn.core.model.Folder;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Theme;
import com.taldelin.cookn.core.model.ThemeFile;
import com.taldelin.cookn.core.model.ThemeSource;
import com.taldelin.cookn.core.persistence.dao.DatastoreMigrationDao;
import com.taldelin.cookn.core.persistence.exception.PersistenceException;
import com.taldelin.cookn.core.service.DatastoreMigrationService;
import com.taldelin.cookn.core.service.FolderService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.ThemeService;
import com.taldelin.cookn.core.service.ThemeUpdateService;
import com.taldelin.cookn.core.support.FileSupport;
import com.taldelin.cookn.core.support.ThemeFileSupport;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class SyncThemeDatastoreMigration extends AbstractIbatisDatastoreMigration implements DatastoreMigrationService.DatastoreMigration {
	
	/**
	 * Name of the theme marked as default when migrated; it is also the theme refreshed when no
	 * old themes exist.
	 */
	private static String DEFAULT_THEMENAME = "The Default Cook'n Theme"; 
	/**
	 * Cached result of the table check; it stays null until isMigrated first runs, so the metadata
	 * query happens once per instance.
	 */
	private Boolean isMigrated = null;
	
	public static final String SCRIPTFILE_CREATE_THEME_TMP = "platform:/plugin/com.taldelin.cookn.core/resources/persistence/migrate_theme_pre.sql";

	public static final String SCRIPTFILE_DROP_THEMES = "platform:/plugin/com.taldelin.cookn.core/resources/persistence/migrate_theme_post.sql";
	
	public static final String THEME_ROOT_URL = "platform:/plugin/com.taldelin.cookn.core/com.taldelin.cookn.extension/themes/";
	
	@Override
	public boolean isMigrated() {
		if (this.isMigrated == null) {
			// migrated unless one of the old theme tables still exists
			isMigrated = true;
			try {
				Connection conn = this.getDatastoreMigrationDao().getConnection();
				DatabaseMetaData meta = conn.getMetaData();
				// Lists every table of type TABLE; column 3 of the JDBC result is TABLE_NAME,
				// upper-cased so the match ignores the case the database reports.
				ResultSet rs = meta.getTables(null, null, "%", new String[] {"TABLE"});
	    		while (rs.next()) {
	    			String tableName = rs.getString(3).toUpperCase();
	    			if (tableName.equals("THEMES")) {
	    				isMigrated = false;
	    				break;
	    			}
	    			else if (tableName.equals("THEMES_FILES")) {
	    				isMigrated = false;
	    				break;
	    			}
	    		}
				conn.close();
	    			
			} catch (SQLException e) {
				e.printStackTrace();
				// A failed check counts as not migrated, so the migration runs rather than being
				// skipped.
				isMigrated = false;
			}
		}
		return this.isMigrated;
	}

	private static final String KEY_NAME = "DISPLAY_NAME";
	private static final String KEY_ID = "THEME_ID";
	/**
	 * Name of the DESCRIPTOR foreign key whose column is THEME_ID, found at the start of migrate;
	 * it stays null when no such key exists, and then no constraint is dropped.
	 */
	private String keyName = null;
	
	@Override
	public boolean migrate(IProgressMonitor monitor) {
		// find the foreign key of DESCRIPTOR referencing the old themes
				try {
					Connection conn = this.getDatastoreMigrationDao().getConnection();
					// getImportedKeys returns the foreign keys declared on DESCRIPTOR;
					// FKCOLUMN_NAME and FK_NAME are standard JDBC result columns.
					ResultSet rs = conn.getMetaData().getImportedKeys(null, null, "DESCRIPTOR");
					while (rs.next()) {
						String themeColumn = rs.getString("FKCOLUMN_NAME");
						if (themeColumn.equals(KEY_ID)) { // found
							this.keyName = rs.getString("FK_NAME");
							break;
						}
					}
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
					keyName = null;
					return false;
				}	
		
		DatastoreMigrationDao migrator = this.getDatastoreMigrationDao();

		boolean result = false;
		
		// drop existing foreign key relation
		if ((this.keyName != null) && (!this.keyName.isEmpty()) ) {
			// Builds a two-statement script, e.g. ALTER TABLE DESCRIPTOR DROP CONSTRAINT FK_X;
			// followed by COMMIT;, writes it to a temp file and runs it by file URI, like the
			// bundled scripts; if it fails, migrate returns before the pre-migration script.
			final StringBuilder sb = new StringBuilder("ALTER TABLE ");
			sb.append("DESCRIPTOR").append(" DROP CONSTRAINT ");
			sb.append(this.keyName).append(";");
			sb.append("\nCOMMIT;");
			
			File temp = FileSupport.writeTempFile(sb.toString());
			result = migrator.executeScript(temp.toURI().toString());
			if (!result)
				return result;
		}
		
		// first execute the pre-migration script
		result = migrator.executeScript(SCRIPTFILE_CREATE_THEME_TMP);

		if (!result)
			return result;
		
		long workCount = 0;
		
		try {
			// do nothing if there are no workitems
			workCount = getTaskCount();
			// The work count also includes current themes and descriptors, so this branch runs
			// whenever any of those exist, even with no old themes.
			if (workCount > 0) {
		
				// get all old themes from the database
				// usingthe DatastoreMigrationDao
				List<Map> oldThemes = migrator.getAllOldThemes();
				// Names already refreshed; old rows that share a display name cause only one
				// update call and one progress step.
				List<String> themeNames = new ArrayList<String>();
				
				ThemeUpdateService service = ServiceFactory.getInstance().getThemeUpdateService();
				// Starts true when there are no old themes and becomes true once any update
				// succeeds; it never returns to false, so migrate stops here only when every
				// update call failed.
				boolean updatesAllOK = oldThemes.isEmpty();
				
				for (Map map : oldThemes) {
					String oldName = map.get(KEY_NAME).toString();
					if (themeNames.contains(oldName))
						continue;
					else
						themeNames.add(oldName);
					
					boolean ok = service.updateTheme(oldName, null, true, null);
					if (monitor != null)
						monitor.worked(1);
					
					if (updatesAllOK)
						continue;
					if (ok)
						updatesAllOK = ok;
				}
				result = updatesAllOK;
				if (!updatesAllOK)
					return updatesAllOK;
				
				// With no old themes, the default theme is refreshed instead, and the monitor is
				// passed through.
				if (oldThemes.isEmpty()) {
					service.updateTheme(DEFAULT_THEMENAME, monitor, true, null);
				}
				
				ThemeService themeService = ServiceFactory.getInstance().getThemeService();
				
				// iterate through all found old themes
				// update the theme if necessary
				for (Map oldTheme: oldThemes) {
					String dispName = oldTheme.get(KEY_NAME).toString();
					Theme newTheme = themeService.getThemeByName(dispName);

					// visible themes are left untouched
					if (newTheme == null || !newTheme.isVisible()) {
						Theme newVersion = new Theme();
						newVersion.setDisplayName(dispName);
						newVersion.setThemeSource(ThemeSource.USER);
						newVersion.setDefaultTheme(dispName.equals(DEFAULT_THEMENAME));
						newVersion.setVisible(true);
						
						// The old row's THEME_ID, parsed from its string form, keys the lookup of
						// that theme's old files.
						long oldId = Long.parseLong(oldTheme.get(KEY_ID).toString());
						
						// find all related files for this theme
						List<ThemeFile> oldFiles = migrator.findOldThemeFiles(oldId);
						setThemeFiles(newVersion, oldFiles);
						if (newTheme != null)
							newVersion.setId(newTheme.getId());
						
						// An old theme with no files is not written at all, so a hidden current
						// theme of that name stays hidden.
						if (newVersion.getThemeFiles().size() > 0) {
							if (newVersion.getId() == null)
								migrator.addTheme(newVersion);
							else
								migrator.updateTheme(newVersion);
						}
					}
					if (monitor != null)
						monitor.worked(1);
				}
				
				FolderService folderService = ServiceFactory.getInstance().getFolderService();
				
				// Fallback theme for descriptors that have no theme id, whose id resolves to no
				// old name, or whose old name matches no current theme.
				Theme defaultTheme = themeService.findDefaultTheme();
				// now update descriptors and assign themes on failure the default theme
				List<Folder> descriptors = folderService.selectAllDescriptors();
				for (Folder folder : descriptors) {
					if (folder.getThemeId() != null) {
						// The stored theme id is turned into an old theme name, which is then
						// matched by name against current themes.
						String oldThemeName = themeService.getOldThemeById(folder.getThemeId());
						if (oldThemeName == null || oldThemeName.isEmpty()) {
							// No old theme name found - assign the default theme
							themeService.updateDescriptorTheme(defaultTheme.getId(), folder, SyncOption.NO_SYNC);
						}
						else {
							// The Folder has a Theme assigned - find and assign this theme
							Theme theme = themeService.getThemeByName(oldThemeName);
							if (theme != null) {
								themeService.updateDescriptorTheme(theme.getId(), folder, SyncOption.NO_SYNC);
							}
							else {
								// Can't find theme by name, update folder with default theme
								themeService.updateDescriptorTheme(defaultTheme.getId(), folder, SyncOption.NO_SYNC);
							}
						}
					}
					else {
						// The Folder has no Theme assigned - assign the default theme
						themeService.updateDescriptorTheme(defaultTheme.getId(), folder, SyncOption.NO_SYNC);					
					}
					if (monitor != null)
						monitor.worked(1);
				}		
			}
		} catch (Exception e) {
			// Any failure in the theme work returns false before the post script runs, so the old
			// tables are not dropped.
			e.printStackTrace();
			return false;
		}
		
		try {
			// This script runs even when there was no work; only a PersistenceException from it
			// makes migrate return false.
			migrator.executeScript(SCRIPTFILE_DROP_THEMES);
			return true;
		} catch (PersistenceException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Copies each old file into a new ThemeFile owned by the new user theme. The content type and
	 * binary flag are recomputed from the file name, and only the content field that the flag
	 * selects is copied.
	 */
	private void setThemeFiles(Theme newTheme, List<ThemeFile> oldFiles) {
		List<ThemeFile> newFiles = new ArrayList<ThemeFile>();
		for (ThemeFile oldFile : oldFiles) {
			ThemeFile newFile = new ThemeFile();
			newFile.setFileName(oldFile.getFileName());
			newFile.setContentType(ThemeFileSupport.getContentType(newFile.getFileName()));
			newFile.setBinary(ThemeFileSupport.isBinary(newFile.getFileName()));
			newFile.setThemeName(newTheme.getDisplayName());
			newFile.setThemeSource(ThemeSource.USER);
			if (newFile.isBinary())
				newFile.setBinaryContent(oldFile.getBinaryContent());
			else
				newFile.setTextContent(oldFile.getTextContent());
			
			newFiles.add(newFile);
		}
		newTheme.setThemeFiles(newFiles);
	}

	@Override
	public int getTaskCount() {
		ThemeService themeService = ServiceFactory.getInstance().getThemeService();
		
		// Progress total is current themes, plus every old theme row, plus every descriptor; a
		// failure reading old themes is printed and leaves them out of the count.
		int count = themeService.getThemesCount();
		
		final DatastoreMigrationDao migrator = this.getDatastoreMigrationDao();
		
		List<Map> oldThemes;
		try {
			oldThemes = migrator.getAllOldThemes();
			if (oldThemes != null)
				count += oldThemes.size();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		FolderService folderService = ServiceFactory.getInstance().getFolderService();
		count += folderService.selectAllDescriptorsCount().intValue();
		
		return count;
	}
}
