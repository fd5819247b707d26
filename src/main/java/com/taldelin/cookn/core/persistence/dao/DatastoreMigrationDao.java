package com.taldelin.cookn.core.persistence.dao;

import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.Media;
import com.taldelin.cookn.core.model.Theme;
import com.taldelin.cookn.core.model.ThemeFile;
import com.taldelin.cookn.sync.model.SyncEvent;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * The Interface DatastoreMigrationDao.
 * This DAO allow to fix data errors before the store is converted to a newer version
 */
public interface DatastoreMigrationDao {
	
	/**
	 * Gets the data source.
	 * 
	 * @return the data source
	 */
	public DataSource getDataSource();
	
	/**
	 * Gets the connection.
	 * 
	 * @return the connection
	 */
	public Connection getConnection();
	
	/**
	 * Gets the meta data.
	 * 
	 * @return the meta data
	 */
	public DatabaseMetaData getMetaData();
	
	/**
	 * Execute script.
	 * 
	 * @param scriptResourceUrl the script resource url
	 * @return true, if successful
	 */
	public boolean executeScript(String scriptResourceUrl);
	
	/**
	 * Table contains column.
	 * 
	 * @param table the table
	 * @param column the column
	 * @return true, if successful
	 */
	public boolean tableContainsColumn(String table, String column);
	
	/**
	 * Query for list.
	 * 
	 * @param statementName the statement name
	 * @param skipResults the skip results
	 * @param maxResults the max results
	 * @return the list
	 */
	public List queryForList(String statementName, Integer skipResults, Integer maxResults);
	
	/**
	 * Query for count.
	 * 
	 * @param statementName the statement name
	 * @return the int
	 */
	public int queryForCount(String statementName);
	
	/**
	 * Update.
	 * 
	 * @param statementName the statement name
	 * @param params
	 * 
	 * @return the int
	 */
	public int update(String statementName, Map<String, Object> params);

	/**
	 * Delete.
	 * 
	 * @param statementName the statement name
	 * @param parameter the statement parameter
	 * @return the int
	 */
	public int delete(String statementName, Object parameter);
	
	/**
	 * Max ids from the media and temp media tables; null results are possible.
	 */
	public Long getMediaMaxId() throws SQLException;
	
	/**
	 * Max id from the temp media table; a null result is possible.
	 */
	public Long getMediaTmpMaxId() throws SQLException;
	
	/**
	 * Writes the media record along with its raw bytes into the temporary media table.
	 */
	public void createMediaTmp(Media media, byte[] data) throws SQLException;
	
	/**
	 * Returns the number of rows updated.
	 */
	public int updateOldMedia(Media media) throws SQLException;
	
	/**
	 * Loads an old media record by id.
	 */
	public Media getOldMedia(long mediaId) throws SQLException;

    /**
     * Returns the media usage row as an untyped map.
     */
    public Map findMediaUsageByMediaId(final Long mediaId)throws SQLException;

    /**
     * Returns the number of rows deleted.
     */
    public int deleteOldMedia(long id) throws SQLException;

	/**
	 * The media type is passed to the query as given.
	 */
	public Media findTmpMedia(Long entityId, Long entityType, String mediaType) throws SQLException;

    /**
     * Selects a descriptor by id.
     */
    public Descriptor findDescriptorById(final long id) throws SQLException;
    
	/**
	 * Returns the id of the added theme.
	 */
	public long addTheme(Theme theme)throws SQLException;
	
	/**
	 * Update an existing theme.
	 * 
	 * @param theme the theme
	 * @return the int
	 * @throws SQLException the sQL exception
	 */
	public int updateTheme(Theme theme) throws SQLException;
	
	/**
	 * Find a v8 theme
	 * 
	 * @param name the theme name
	 * @return old v8 theme as a map
	 * @throws SQLException the sQL exception
	 */
	public Map findOldTheme(String name) throws SQLException;
	
	/**
	 * Find all old files attached to a theme before merge
	 * 
	 * @return the list of ThemeFile before merge
	 * @throws SQLException the sQL exception
	 */
	public List<ThemeFile> findOldThemeFiles(long themeId) throws SQLException;
	
	/**
	 * Find all old themes, each as a map.
	 * 
	 * @return the All old themes
	 * @throws SQLException the sQL exception
	 */
	public List<Map> getAllOldThemes() throws SQLException;
	
	/**
	 * Return the number of duplicated Brands' UUID
	 * @return
	 */
	public int getDuplicateUuidBrandsCount();
	
	/**
	 * Each method returning a List pairs with a ...Count method that returns the size of the same
	 * problem set.
	 */
	public List<Long> getDuplicateUuidBrands() throws SQLException;
	
	/** 
	 * Return the number of Menu's ID with the UUID duplicate
	 * @return
	 */
	public int getDuplicateUuidMenusCount();
	
	/**
	 * Returns the ids of menus with duplicate UUIDs.
	 */
	public List<Long> getDuplicateUuidMenus() throws SQLException;
	
	/**
	 * Return the number of duplicate Cloud Sync Log
	 * @return
	 */
	public int getDuplicateCloudSyncLogCount();
	
	/**
	 * Returns the ids of duplicate cloud sync log records.
	 */
	public List<Long> getDuplicateCloudSyncLog() throws SQLException; 
	
	/**
	 * Return the number of null Cloud Sync Log
	 * @return
	 */
	public int getNullCloudSyncLogCount();
	
	/**
	 * Returns the ids of null cloud sync log records.
	 */
	public List<Long> getNullCloudSyncLog() throws SQLException;
	
	/**
	 * Despite its name, this returns a list of ids, not a single count.
	 */
	public List<Long> getNutrientBrandsCount() throws SQLException;
	
	/**
	 * Returns the nutrients linked to the given brand id.
	 */
	public List<Long> getBrandNutrients(long brandId) throws SQLException;
	
	/**
	 * Removes one nutrient by brand id and nutrient id.
	 */
	public int deleteNutrient(long brandId, long nutrientId) throws SQLException;
	
	/**
	 * Reads sync events in pages, using an offset and a limit.
	 */
	public List<SyncEvent> selectSyncEventByOffset(int offset, int limit) throws SQLException;
	
	/**
	 * Writes a single sync event.
	 */
	public void writeSyncEvent(SyncEvent event) throws SQLException;
	
	/**
	 * Count of temporary transport records; getTemporaryTransport returns them.
	 */
	public int getTemporaryTransportCount();
	
	/**
	 * Returns the temporary transport descriptors.
	 */
	public List<Descriptor> getTemporaryTransport() throws SQLException;
	
	/**
	 * Count of invalid media; getInvalidMedia returns their ids.
	 */
	public int getInvalidMediaCount();
	
	/**
	 * Returns the ids of invalid media.
	 */
	public List<Long> getInvalidMedia() throws SQLException;

	/**
	 * Return the number of orphaned Recipe SynLog records 
	 * @return
	 */
	public int getOrphanRecipeSyncLogCount();
	
	/**
	 * Returns the ids of orphaned recipe sync log records.
	 */
	public List<Long> getOrphanRecipeSyncLog() throws SQLException;
	
	/**
	 * Return the number of RecipeCategory records having a recipeUuid that equals to the recipeId of one of its recipes.
	 * @return
	 */
	public int getRecipeCategoriesCount();
	
	/**
	 * Returns at most one row, skipping offset rows, as maps, to be fixed with updateRecipeCategoryUuid.
	 */
	public List<Map> getRecipeCategory(int offset) throws SQLException;
	
	/**
	 * Returns the number of rows updated.
	 */
	public int updateRecipeCategoryUuid(Map params) throws SQLException;
	
	/**
	 * Return the number of Cookbook that equals in Descriptor/Title/UUID/ParentId
	 * @return
	 */
	public int getDuplicateCookbookCount();
	
	/**
	 * Does not declare SQLException, unlike most list methods here.
	 */
	public List<Long> getDuplicateCookbooks();
	
	/**
	 * Return the number of Cookbook that equals in Title/ParentId
	 * @return
	 */
	public int getDuplicateTitleCookbookCount();
	
	/**
	 * Does not declare SQLException, unlike most list methods here.
	 */
	public List<Long> getDuplicateTitleCookbooks();
	
	/**
	 * Return the number of Cookbook that have ProductUuid not set (null string / empty string) or have null SyncModel
	 * @return
	 */
	public int getNullProductUuidCookbooksCount();

	/**
	 * Update all the cookbook with valid product UUID but null empty syncMode to 3
	 * @throws SQLException
	 */
	public int updateCookbookSyncModelType()throws SQLException;
	
	/**
	 * Returns Inbox cookbook count
	 * @return
	 */
	public int getInboxCookbookCount();
	
	/**
	 * Returns the ids of Inbox cookbooks.
	 */
	public List<Long> getInboxCookbook() throws SQLException;
	
	/**
	 * Returns Inbox chapter count
	 * @return
	 */
	public int getInboxChapterCount();

	/**
	 * Returns the ids of Inbox chapters.
	 */
	public List<Long> getInboxChapter() throws SQLException;
	
	/**
	 * Returns Captured Recipe chapter count
	 * @return
	 */
	public int getCapturedRecipesChapterCount();

	/**
	 * Returns the ids of Captured Recipes chapters.
	 */
	public List<Long> getCapturedRecipesChapter() throws SQLException;

	/**
	 * Returns unitEquals record count
	 * @return
	 */
	public int getEmptyUnitEqualsCount();
	
	/**
	 * Returns the ids of empty unitEquals records.
	 */
	public List<Long> getEmptyUnitEquals() throws SQLException;
	
	/**
	 * Return the number of cookbook that have a null productUuid or a duplicate UUID with another cookbook product
	 * @return
	 */
	public int getInboxCookbookDuplicateUuidCount();

	/**
	 * Returns the ids of Inbox cookbooks with a null productUuid or a duplicate UUID.
	 */
	public List<Long> getInboxCookbookDuplicateUuid() throws SQLException;
}
