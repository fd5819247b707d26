/*
 * Persists themes and the files that make them up: theme rows go through named iBATIS statements
 * on the shared SqlMapClient, while files of themes that are not INTERNAL live on disk in a themes
 * directory named after the theme id. addTheme and updateTheme write the row first and then hand
 * each ThemeFile to addThemeFile, which refuses paths that resolve outside that directory.
 * deleteTheme and updateTheme remove the directory, and copyTheme mirrors one theme's directory
 * into another's. Name lookups pass through a lazily created in-memory cache, and setDefaultTheme
 * clears the old default flag before setting the new one.
 */
package com.taldelin.cookn.core.persistence.ibatis.dao;

import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.DescriptorType;
import com.taldelin.cookn.core.model.Theme;
import com.taldelin.cookn.core.model.ThemeFile;
import com.taldelin.cookn.core.model.ThemeList;
import com.taldelin.cookn.core.model.ThemeSource;
import com.taldelin.cookn.core.persistence.dao.ThemeDao;
import com.taldelin.cookn.core.support.FileLocations;
import com.taldelin.cookn.core.support.FileSupport;
import com.taldelin.cookn.core.util.StringUtil;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class ThemeDaoImpl implements ThemeDao {

	/**
	 * In-memory name-to-theme map behind getThemeByName. Because ENABLED is false, update never
	 * stores anything, so find always returns null and every name lookup reaches the database;
	 * remove and invalidate still act on whatever the map holds.
	 */
	private final class ThemeCache implements Cache<Theme> {
		private final Boolean ENABLED = Boolean.FALSE;
		/**
		 * nanoTime stamp taken at construction and taken again by invalidate.
		 */
		private long lifeStart;
		private HashMap<String, Theme> cache;

		private ThemeCache() {
			cache = new HashMap<String, Theme>();
			lifeStart = System.nanoTime();
		}

		@Override
		public Theme find(String key) {

			return cache.get(key);
		}

		@Override
		public boolean update(String key, Theme value) {
			if (ENABLED) {
				cache.put(key, value);
				return true;
			}
			return false;
		}

		@Override
		public boolean remove(String key) {
			// Reports success whether or not the key was present.
			cache.remove(key);
			return true;
		}

		public void invalidate() {
			cache.clear();
			lifeStart = System.nanoTime();
		}

		private long getAge() {
			return TimeUnit.NANOSECONDS.toMillis(lifeStart);
		}
	}

	/**
	 * Minimal cache contract; update returns whether the value was actually stored.
	 */
	private interface Cache<T> {

		T find(String key);

		boolean update(String key, T obj);

		boolean remove(String key);

	}

	/**
	 * Created on first use by getCache, not in the constructor, so it stays null until
	 * getThemeByName runs.
	 */
	private ThemeCache cache;

	private final SqlMapClient sqlMapClient;

	public ThemeDaoImpl(SqlMapClient client) {
		this.sqlMapClient = client;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void insertUpgradeTheme(Map map) throws SQLException {
		this.sqlMapClient.insert("THEME.ADD_UPGRADE_THEME", map);
	}

	@Override
	public int deleteTheme(Theme theme) throws SQLException {
		// The row is only marked invisible by this update, not removed, and its count is what the
		// method returns; the disk cleanup below does not change it.
		int result = this.sqlMapClient.update("THEME.INVISIBLE_THEME", theme.getId());
		//remove a theme form a file system as well
		if (theme.getThemeSource() != ThemeSource.INTERNAL) {
			File f = FileSupport.getDataFile("themes" + File.separator + theme.getId());
			if (f.exists()) {
				FileUtils.deleteQuietly(f);
			}
		}

		return result;
	}

	@Override
	public int setVisible(Theme theme) throws SQLException {
		int count = this.sqlMapClient.update("THEME.VISIBLE_THEME", theme.getId());
		return count;
	}

	@Override
	public int updateTheme(long themeId, long descriptorId) throws SQLException {
		Map<String, Long> hashMap = new HashMap<String, Long>();
		hashMap.put("THEME_ID", themeId);
		hashMap.put("ID", descriptorId);
		return this.sqlMapClient.update("THEME.UPDATE_THEME_FOR_DESCRIPTOR", hashMap);

	}

	@SuppressWarnings("unchecked")
	@Override
	public Map getTheme(long id) throws SQLException {
		return (Map) this.sqlMapClient.queryForObject("THEME.FIND_THEME", id);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ThemeFile> getThemeFiles(long id) throws SQLException {
		return this.sqlMapClient.queryForList("THEME.FIND_THEME_FILE", id);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Theme getThemeForDescriptor(long id) throws SQLException {
		// The descriptor's content type decides whether a theme is looked up at all; a missing row
		// gives a null type.
		Integer type = (Integer) this.sqlMapClient.queryForObject("THEME.FIND_CONTENTTYPE", id);
		DescriptorType entityType = (type == null ? null : DescriptorType.forValue(type.intValue()));
		// Id -1 passes without a known type. For -1 or a chapter, cookbook or recipe, the assigned
		// theme is fetched, falling back to the default theme when none is assigned, and any other
		// type returns null.
		if (id == -1 || entityType == DescriptorType.CHAPTER || entityType == DescriptorType.COOK_BOOK || entityType == DescriptorType.RECIPE) {
			Theme theme = (Theme) this.sqlMapClient.queryForObject("THEME.FIND_THEME_FOR_DESCRIPTOR", id);
			if (theme == null) {
				theme = (Theme) this.sqlMapClient.queryForObject("THEME.FIND_DEFAULT_THEME");
			}
			return theme;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ThemeFile> getAllTempUpgradeThemeFiles(long themeId) throws SQLException {
		List<ThemeFile> themes = this.sqlMapClient.queryForList("THEME.FIND_TEMP_UPGRADE_THEME_FILE", Long.valueOf(themeId));
		return themes;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ThemeFile> getAllExportedThemeFiles(long themeId) throws SQLException {
		List<ThemeFile> themes = this.sqlMapClient.queryForList("THEME.FIND_EXPORTED_THEME_FILE", themeId);
		return themes;
	}

	@SuppressWarnings("unchecked")
	public Map getRecipeDefaultTheme(String defaultThemeName) throws SQLException {

		return (Map) this.sqlMapClient.queryForObject("THEME.GET_RECIPE_DEFAULT_THEME", defaultThemeName);

	}

	@SuppressWarnings("unchecked")
	public Map getChapterDefaultTheme(String defaultThemeName) throws SQLException {

		return (Map) this.sqlMapClient.queryForObject("THEME.GET_CHAPTER_DEFAULT_THEME", defaultThemeName);
	}

	@SuppressWarnings("unchecked")
	public Map getCookBookDefaultTheme(String defaultThemeName) throws SQLException {

		return (Map) this.sqlMapClient.queryForObject("THEME.GET_COOKBOOK_DEFAULT_THEME", defaultThemeName);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Map> getAllExportThemes() throws SQLException {

		return this.sqlMapClient.queryForList("THEME.FIND_ALL_EXPORT_THEMES");
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Map> getAllUpgradeThemes() throws SQLException {

		return this.sqlMapClient.queryForList("THEME.GET_ALL_UPGRADE_THEMES");

	}

	@Override
	public String selectThemeName(long id) throws SQLException {
		String name = (String) this.sqlMapClient.queryForObject("theme.findThemeNameForId", id);
		return name;
	}

	@Override
	public Theme selectThemeByUuid(String uuid) throws SQLException {
		return (Theme) this.sqlMapClient.queryForObject("THEME.GET_TEMP_THEME_BY_UUID", uuid);
	}

	@Override
	public long addTheme(Theme theme) throws SQLException {
		//If there no uuid attached to the theme then attach new uuid
		if (theme.getUuid() == null) {
			theme.setUuid(UUID.randomUUID().toString());
		}
		long id = (Long) this.sqlMapClient.insert("THEME.ADD_THEMEFILE", theme);
		// The new id is set on the theme before any files are written, since addThemeFile names
		// the theme directory after it.
		theme.setId(id);

		//handle internal theme
		if (theme.getThemeSource() == ThemeSource.INTERNAL) {

			return id;

		}
		//handle user imported theme
		if (theme.getThemeFiles() != null && !theme.getThemeFiles().isEmpty()) {
			// Each file is stamped with the theme's source and display name before writing.
			// addThemeFile only prints its failures, so one bad file does not stop the rest or
			// change the returned id.
			for (ThemeFile file : theme.getThemeFiles()) {
				file.setThemeSource(theme.getThemeSource());
				file.setThemeName(theme.getDisplayName());
				addThemeFile(file, id);
			}
		}
		return id;
	}

	/**
	 * Saves a temporary theme into the database
	 * 
	 */
	@Override
	public long addTempTheme(Theme themeFile) throws SQLException {
		long id = (Long) this.sqlMapClient.insert("THEME.ADD_TEMP_THEMEFILE", themeFile);
		return id;
	}

	@Override
	public Theme getThemeById(long id) throws SQLException {
		return (Theme) this.sqlMapClient.queryForObject("THEME.FIND_THEME_BY_ID", id);
	}

	@Override
	public Theme getThemeByName(String name) throws SQLException {
		//TODO work on caching themes here
		cache = getCache();
		// The cache is keyed by the raw name while the query gets the escaped name; a null result
		// is passed to update as well.
		Theme theme = cache.find(name);
		if (theme == null) {
			theme = (Theme) this.sqlMapClient.queryForObject("THEME.FIND_THEME_BY_NAME", StringUtil.escape(name));
			cache.update(name, theme);
		}
		
		
		return theme;
	}

	@Override
	public String getOldThemeById(long id) throws SQLException {
		return (String) this.sqlMapClient.queryForObject("THEME.FIND_OLD_THEME", Long.valueOf(id));
	}

	@Override
	public int clearDefaultTheme() throws SQLException {
		return this.sqlMapClient.update("THEME.CLEAR_DEAFULT_THEME");
	}

	@Override
	public int setDefaultTheme(long id) throws SQLException {
		// The old default flag is removed first so only the given theme ends up marked default;
		// the returned count comes from the second update alone.
		this.sqlMapClient.update("THEME.REMOVE_DEAFULT_THEME");
		return this.sqlMapClient.update("THEME.SET_DEAFULT_THEME", Long.valueOf(id));
	}

	/**
	 * Finds and returns the default theme
	 */
	@Override
	public Theme findDefaultTheme() throws SQLException {
		return (Theme) this.sqlMapClient.queryForObject("THEME.FIND_DEFAULT_THEME");
	}

	@Override
	public int updateDescriptorTheme(Map map) throws SQLException {
		return this.sqlMapClient.update("THEME.UPDATE_DESCRIPTOR_THEME", map);
	}

	@Override
	public Theme findTempCookbookTheme(long id) throws SQLException {
		return (Theme) this.sqlMapClient.queryForObject("THEME.FIND_TEMP_COOKBOOK_THEME", id);
	}

	@Override
	public Theme findTempChapterTheme(long id) throws SQLException {
		return (Theme) this.sqlMapClient.queryForObject("THEME.FIND_TEMP_CHAPTER_THEME", id);
	}

	@Override
	public Theme findTempRecipeTheme(long id) throws SQLException {
		return (Theme) this.sqlMapClient.queryForObject("THEME.FIND_TEMP_RECIPE_THEME", id);
	}

	private void addThemeFile(ThemeFile themeFile, long themeId) {

		// Guards again on the file's own source, which addTheme and updateTheme copy from the
		// theme just before calling.
		if (themeFile.getThemeSource() == ThemeSource.INTERNAL) {
			return;
		}

		File themeDir = FileSupport.getDataFile("themes" + File.separator + themeId);
		// The target is themes/<themeId>/<fileName>, so a file name containing subfolders lands in
		// subfolders of the theme directory.
		File file = FileSupport.getDataFile("themes" + File.separator + themeId + File.separator + themeFile.getFileName());
		try {

			// Rejects names that resolve elsewhere. With theme 12, a name of ../13/a.css resolves
			// into themes/13 and is refused, while css/a.css stays inside and is written.
			if (!isInsideFolder(file, themeDir)) {
				throw new IOException("Theme file lies outside of the theme folder: " + themeFile.getFileName());
			}
			// Creates the parent folder, including any subfolders from the file name, before
			// writing.
			if (!file.getParentFile().exists()) {
				FileUtils.forceMkdir(file.getParentFile());
			}
			// The theme id is set on the file object only once the path check has passed.
			themeFile.setThemeId(themeId);
			// isBinary picks whether the byte or the text content is written; the text goes out in
			// the platform default charset.
			if (themeFile.isBinary()) {
				FileUtils.writeByteArrayToFile(file, themeFile.getBinaryContent());
			} else {
				FileUtils.writeStringToFile(file, themeFile.getTextContent());
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Both paths are made canonical so that .. segments and links are resolved before comparing.
	 * The separator appended to the folder keeps themes/12 from also matching a sibling such as
	 * themes/123.
	 */
	private static boolean isInsideFolder(File file, File folder) throws IOException {
		String folderPath = folder.getCanonicalPath();
		return file.getCanonicalPath().startsWith(folderPath + File.separator);
	}

	@Override
	public List<Theme> getAllVisibleThemes() throws SQLException {
		return sqlMapClient.queryForList("THEME.GET_ALL_VISIBLE_THEMES");
	}


	@Override
	public List<Theme> getAllVisibleThemesMinimal() throws SQLException {
		return sqlMapClient.queryForList("THEME.GET_ALL_VISIBLE_THEMES_MINIMAL");
	}
	

	@Override
	public List<Theme> getAllThemes() throws SQLException {
		return sqlMapClient.queryForList("THEME.GET_ALL_THEMES");
	}

	@Override
	public List<Theme> getAllTempThemes() throws SQLException {
		return sqlMapClient.queryForList("THEME.GET_ALL_TEMP_THEMES");
	}

	@Override
	public int updateTheme(Theme theme) throws SQLException {
		// The stored theme is read before the update so its directory can be removed by the id and
		// source it had; only USER-sourced themes lose their directory here.
		Theme oldTheme = getThemeById(theme.getId());

		//delete old theme files
		if (oldTheme.getThemeSource() == ThemeSource.USER) {
			File f = FileSupport.getDataFile("themes" + File.separator + oldTheme.getId());
			if (f.exists()) {
				FileUtils.deleteQuietly(f);
			}
		}

		int result = sqlMapClient.update("THEME.UPDATE_THEME", theme);

		// Files are rewritten only after the old directory is gone, so the directory ends up
		// holding just the files now on the theme; an INTERNAL theme gets none.
		if (theme.getThemeSource() == ThemeSource.INTERNAL) {
			return result;
		}

		if (theme.getThemeFiles() != null && !theme.getThemeFiles().isEmpty()) {
			for (ThemeFile file : theme.getThemeFiles()) {
				file.setThemeSource(theme.getThemeSource());
				file.setThemeName(theme.getDisplayName());
				addThemeFile(file, theme.getId());
			}
		}

		return result;
	}

	@Override
	public List<Descriptor> getDescriptorsForTheme(long id) throws SQLException {
		List<Descriptor> theme = sqlMapClient.queryForList("THEME.FIND_DESCRIPTOR", Long.valueOf(id));
		return theme;
	}

	@Override
	public int getThemesCount() throws SQLException {
		return (Integer) sqlMapClient.queryForObject("THEME.GET_THEMES_COUNT");
	}

	@Override
	public int getVisibleThemesCount() throws SQLException {
		return (Integer) sqlMapClient.queryForObject("THEME.GET_VISBLE_THEMES_COUNT");
	}

	@Override
	public int updateThemeSource(Theme theme, ThemeSource themeSource) throws SQLException {
		// The source is stored as its value() code, not the enum itself.
		Map<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("ID", theme.getId());
		hashMap.put("THEME_SOURCE", themeSource.value());
		return sqlMapClient.update("THEME.SET_THEME_SOURCE", hashMap);
	}

	@Override
	public boolean copyTheme(Theme sourceTheme, Theme destinationTheme) throws SQLException {

		// Destination files are deleted one by one, leaving the directory itself in place.
		File f = FileSupport.getDataFile("themes" + File.separator + destinationTheme.getId());
		if (f.exists()) {

			for (File file : f.listFiles()) {
				FileUtils.deleteQuietly(file);
			}
		}
		File sf = FileSupport.getDataFile("themes" + File.separator + sourceTheme.getId());
		// When the source has no directory nothing is copied and the method still returns true.
		if (sf.exists()) {
			for (File file : sf.listFiles()) {
				try {
					File themeFile = new File(f, file.getName());
					FileUtils.copyFile(file, themeFile);
					
					// The large preview image is also copied into the preview folder under the
					// destination's display name, so a theme displayed as Rustic gets Rustic.jpg.
					if(file.getName().equals("previewlg.jpg")) {
						//copy file to preview folder
						File previewFile = new File(FileSupport.getDataFile(FileLocations.PREVIEW_FOLDER_NAME),destinationTheme.getDisplayName()+".jpg");
						FileUtils.copyFile(file, previewFile);
					}
				} catch (IOException e) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public int assignTheme(String descriptorUuid, DescriptorType type, Long themeId) throws SQLException {

		Map<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("THEME_ID", themeId);
		hashMap.put("UUID", descriptorUuid);
		// The descriptor is matched by uuid together with its type's value() code.
		hashMap.put("TYPE", type.value());
		return sqlMapClient.update("THEME.ASSIGN_THEME", hashMap);
	}
	
	private ThemeCache getCache() {
		// Built on the first name lookup and reused by every later one.
		if(cache == null) {			
			cache = new ThemeCache();
		}
		return cache;
	}
	
	

	@Override
	public ThemeList getThemeList() throws SQLException {
		// Wraps the minimal visible-theme list, fetched fresh from the database on each call.
		ThemeList themeList = new ThemeList();
		themeList.setThemes(getAllVisibleThemesMinimal());
		return themeList;
	}

}
