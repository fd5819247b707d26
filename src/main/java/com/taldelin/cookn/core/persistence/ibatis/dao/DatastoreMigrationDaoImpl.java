/*
 * Gives a datastore migration and integrity check direct access to the iBatis SqlMapClient. It
 * offers raw JDBC connections and metadata, generic named-statement queries, and many fixed
 * statements that count or list duplicate, null, orphaned or invalid rows and repair them. Most
 * count methods swallow SQLException and report 0. Other methods either pass the exception on or
 * turn it into an empty list or -1. Media and theme methods also touch the file system: media
 * bytes go through MediaSupport after the row is stored, and non-internal theme files are written
 * under a themes/<themeId> data directory keyed by the id the database produced.
 */
package com.taldelin.cookn.core.persistence.ibatis.dao;

import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.Media;
import com.taldelin.cookn.core.model.Theme;
import com.taldelin.cookn.core.model.ThemeFile;
import com.taldelin.cookn.core.model.ThemeSource;
import com.taldelin.cookn.core.persistence.dao.DatastoreMigrationDao;
import com.taldelin.cookn.core.support.FileSupport;
import com.taldelin.cookn.core.support.MediaSupport;
import com.taldelin.cookn.core.util.StringUtil;
import com.taldelin.cookn.sync.model.SyncEvent;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;

public class DatastoreMigrationDaoImpl extends AbstractIbatisDao implements DatastoreMigrationDao {

    /**
     * Every statement in this class runs through the client handed to AbstractIbatisDao here and
     * read back with getSqlMapClient().
     */
    public DatastoreMigrationDaoImpl(SqlMapClient sqlMapClient) {
        super(sqlMapClient);
    }

    @Override
    public boolean executeScript(String scriptResourceUrl) {
        return super.executeScript(scriptResourceUrl);
    }

    @Override
    public DataSource getDataSource() {
        // Exposes the pool behind the client so callers can run plain JDBC outside the mapped
        // statements.
        return getSqlMapClient().getDataSource();
    }

    @Override
    public Connection getConnection() {
        // Each call opens a new connection, which the caller then owns and must close. On
        // SQLException the trace is printed and null is returned, so callers must check for null.
        try {
            return getSqlMapClient().getDataSource().getConnection();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public DatabaseMetaData getMetaData() {
        // Returns null when the connection or its metadata cannot be obtained.
        try {
            return getSqlMapClient().getDataSource().getConnection().getMetaData();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean tableContainsColumn(String tableName, String columnName) {
        // A blank table or column name short-circuits to false without touching the database.
        if (StringUtil.isEmpty(tableName) || StringUtil.isEmpty(columnName)) {
            return false;
        }
        Connection conn = null;
        try {
            conn = getConnection();
            // The table name is passed as a metadata pattern, so "_" and "%" in it act as
            // wildcards. If getConnection returned null this line throws NullPointerException, which
            // the SQLException catch does not handle.
            ResultSet rs = conn.getMetaData().getColumns(null, null, tableName, null);
            while (rs.next()) {
                // The match ignores case, so a column reported as "NAME" matches a request for
                // "name".
                if (rs.getString("COLUMN_NAME").equalsIgnoreCase(columnName)) {
                    return true;
                }
            }
        } catch (SQLException e) {

        } finally {
            // conn is null when getConnection failed. Otherwise it is closed here, whether a match
            // returned early or an exception was swallowed.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when no column matches or when a SQLException was swallowed, so a metadata
        // failure reads as "column absent".
        return false;
    }

    @Override
    public int queryForCount(String statementName) {
        try {
            // The statement must yield a single Integer. On SQLException the count is 0, which
            // cannot be told apart from an empty result.
            return (Integer) getSqlMapClient().queryForObject(statementName);
        } catch (SQLException e) {
            return 0;
        }
    }

    @Override
    public List<?> queryForList(String statementName, Integer skipCount, Integer batchSize) {
        try {
            // Null paging arguments mean "from the first row" and "no limit", so two nulls return
            // every row. With skip 200 and batch 100, rows 201 to 300 come back.
            return getSqlMapClient().queryForList(statementName, skipCount == null ? 0 : skipCount,
                    batchSize == null ? Integer.MAX_VALUE : batchSize);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // A failure surfaces as an empty, immutable list rather than an exception.
        return Collections.EMPTY_LIST;
    }

    @Override
    public int update(String statementName, Map<String, Object> values) {
        try {
            // The map supplies the statement's named parameters, and the return is the number of
            // affected rows.
            return getSqlMapClient().update(statementName, values);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // -1 marks a failed statement, distinct from 0 rows updated.
        return -1;
    }

    @Override
    public int delete(String statementName, Object parameter) {
        try {
            return getSqlMapClient().delete(statementName, parameter);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Uses the same -1 failure convention as update.
        return -1;
    }

    @Override
    public Long getMediaTmpMaxId() throws SQLException {
        Long result = (Long) getSqlMapClient().queryForObject("migration.select.mediaTmpMaxId");
        // An empty temp media table yields null, which is mapped to 0 so callers can unbox it
        // safely.
        return result == null ? 0L : result;
    }

    @Override
    public Long getMediaMaxId() throws SQLException {
        Long result = (Long) getSqlMapClient().queryForObject("MEDIA.GET_MEDIA_MAX_ID");
        // Unlike the temp variant, a null result is passed straight through to the caller.
        return result;
    }

    @Override
    public void createMediaTmp(Media media, byte[] data) throws SQLException {
        // If the record already exists in the DB, just replace it.
        Media oldMedia = findTmpMedia(media.getEntityId(), (long) media.getEntityType(), media.getMediaType().toString());
        // When a temp row already exists for the same entity id, entity type and media type, it is
        // updated in place instead of getting a second row.
        if (oldMedia == null) {
            getSqlMapClient().insert("migration.insert.addMediaTmp", media);
            // The insert's return value is not used. The new id is taken as the temp table's
            // highest id, which holds only if no other insert lands between these two calls.
            long mediaId = getMediaTmpMaxId();
            media.setId(mediaId);

            media.setMediaData(data);
            // The row is stored and its id set before the bytes go to MediaSupport, so the Media
            // passed along carries the stored row's id.
            MediaSupport.getInstance().writeMediaData(media);
        } else {
            // On an existing row, only the content type and data are changed. The incoming media's
            // other fields are dropped.
            oldMedia.setMediaContentType(media.getMediaContentType());
            oldMedia.setMediaData(data);
            getSqlMapClient().update("migrate.update.MediaTmp", oldMedia);
            MediaSupport.getInstance().writeMediaData(oldMedia);
        }
    }

    @Override
    public int updateOldMedia(Media media) throws SQLException {
        return getSqlMapClient().update("migrate.update.oldMedia", media);
    }

    @Override
    public Media getOldMedia(long id) throws SQLException {
        return (Media) getSqlMapClient().queryForObject("migration.select.findOldMediaByMediaId", id);
    }

    @Override
    public Map findMediaUsageByMediaId(Long id) throws SQLException {
        return (Map) getSqlMapClient().queryForObject("MEDIA.FIND_MEDIA_USAGE_BY_MEDIA_ID", id);
    }

    @Override
    public int deleteOldMedia(long id) throws SQLException {
        return getSqlMapClient().delete("migrate.delete.oldMedia", id);
    }

    @Override
    public Media findTmpMedia(Long entityId, Long entityType, String mediaType) throws SQLException {
        // The keys must match the parameter names of migrate.find.tmp.media. The lookup returns
        // null when no row matches.
        Map map = new HashMap();
        map.put("MEDIA_TYPE", mediaType);
        map.put("ENTITY_TYPE", entityType);
        map.put("ENTITY_ID", entityId);
        return (Media) getSqlMapClient().queryForObject("migrate.find.tmp.media", map);
    }

    @Override
    public Descriptor findDescriptorById(long entityId) throws SQLException {
        return (Descriptor) getSqlMapClient().queryForObject("migrate.find.descriptor", entityId);
    }

    @Override
    public long addTheme(Theme theme) throws SQLException {
        // A theme without a UUID gets a random one before the insert, so every theme stored here
        // has one.
        if (theme.getUuid() == null) {
            theme.setUuid(UUID.randomUUID().toString());
        }
        // The insert returns the generated key as a Long. That id is written back to the theme and
        // becomes the directory name for its files.
        long id = (Long) getSqlMapClient().insert("migrate.add.theme", theme);
        theme.setId(id);
        // Internal themes are stored only as rows, and no files are written for them.
        if (theme.getThemeSource() == ThemeSource.INTERNAL) {
            return id;
        }
        if (theme.getThemeFiles() == null || theme.getThemeFiles().isEmpty()) {
            return id;
        }
        // Each file takes on the theme's source and display name before it is written under
        // themes/<id>/.
        for (ThemeFile file : theme.getThemeFiles()) {
            file.setThemeSource(theme.getThemeSource());
            file.setThemeName(theme.getDisplayName());
            this.addThemeFile(file, id);
        }
        return id;
    }

    @Override
    public Map findOldTheme(String name) throws SQLException {
        return (Map) getSqlMapClient().queryForObject("migrate.get_oldtheme_by_name", name);
    }

    @Override
    public List<ThemeFile> findOldThemeFiles(long themeId) throws SQLException {
        return getSqlMapClient().queryForList("migrate.find_oldtheme_file", themeId);
    }

    @Override
    public List<Map> getAllOldThemes() throws SQLException {
        return (List<Map>) getSqlMapClient().queryForList("migrate.get_oldthemes");
    }

    @Override
    public int updateTheme(Theme theme) throws SQLException {
        // The stored theme is read first so that its old directory can be removed before new files
        // are written.
        Theme oldTheme = (Theme) getSqlMapClient().queryForObject("THEME.FIND_THEME_BY_ID", theme.getId());
        if (oldTheme.getThemeSource() != ThemeSource.INTERNAL) {
            // Deletes the whole themes/<id> directory of a stored non-internal theme, so files
            // from the previous version do not linger after the rewrite below.
            File f = FileSupport.getDataFile(new StringBuilder("themes").append(File.separator).append(oldTheme.getId()).toString());
            if (f.exists()) {
                FileUtils.deleteQuietly(f);
            }
        }
        // The row is updated only after the directory is removed. An internal or file-less theme
        // ends here with no files on disk.
        int result = getSqlMapClient().update("THEME.UPDATE_THEME", theme);
        if (theme.getThemeSource() == ThemeSource.INTERNAL) {
            return result;
        }

        if (theme.getThemeFiles() == null || theme.getThemeFiles().isEmpty()) {
            return result;
        }

        // Files are rewritten into the emptied directory under the same theme id.
        for (ThemeFile file : theme.getThemeFiles()) {
            file.setThemeSource(theme.getThemeSource());
            file.setThemeName(theme.getDisplayName());
            this.addThemeFile(file, theme.getId());
        }

        return result;
    }

    private void addThemeFile(ThemeFile themeFile, long themeId) {
        // A file marked internal is never written, whatever the caller passed.
        if (themeFile.getThemeSource() == ThemeSource.INTERNAL) {
            return;
        }
        // The path is resolved by FileSupport relative to the data location. For example, theme 42
        // with file style.css becomes themes/42/style.css.
        File file = FileSupport.getDataFile(new StringBuilder("themes").append(File.separator).append(themeId).append(File.separator).append(themeFile.getFileName()).toString());
        try {
            if (!file.getParentFile().exists()) {
                // forceMkdir creates any missing parent directories, so the first file of a new
                // theme can be written.
                FileUtils.forceMkdir(file.getParentFile());
            }

            themeFile.setThemeId(themeId);
            if (themeFile.isBinary()) {
                // Binary files are written as raw bytes, and all others as text through the
                // commons-io string writer.
                FileUtils.writeByteArrayToFile(file, themeFile.getBinaryContent());
            } else {
                FileUtils.writeStringToFile(file, themeFile.getTextContent());
            }
        } catch (IOException e) {
            // IO failures are printed and swallowed, so one unwritable file neither stops the
            // caller's loop nor undoes the theme row already saved.
            e.printStackTrace();
        }
    }

    @Override
    public int getDuplicateUuidBrandsCount() {
        try {
            // Like the other count methods in this class, a SQLException yields 0, so a failed
            // check looks the same as nothing found.
            return (Integer) getSqlMapClient().queryForObject("migrate.selectduplicatebrandcount");
        } catch (SQLException e) {
            return 0;
        }
    }

    @Override
    public List<Long> getDuplicateUuidBrands() throws SQLException {
        // This list variant passes SQLException on to the caller instead of hiding it.
        return getSqlMapClient().queryForList("migrate.selectduplicatebrand");
    }

    @Override
    public List<Long> getDuplicateUuidMenus() throws SQLException {
        return getSqlMapClient().queryForList("migrate.selectduplicatemenu");
    }

    @Override
    public int getDuplicateUuidMenusCount() {
        try {
            return (Integer) getSqlMapClient().queryForObject("migrate.selectduplicatemenucount");
        } catch (SQLException e) {
            return 0;
        }
    }

    @Override
    public int getDuplicateCloudSyncLogCount() {
        try {
            return (Integer) getSqlMapClient().queryForObject("migrate.selectduplicatecloudsynclogcount");
        } catch (SQLException e) {
            return 0;
        }
    }

    @Override
    public List<Long> getDuplicateCloudSyncLog() throws SQLException {
        return getSqlMapClient().queryForList("migrate.selectduplicatecloudsynclog");
    }

    @Override
    public List<Long> getNullCloudSyncLog() throws SQLException {
        return getSqlMapClient().queryForList("migrate.selectnullcloudsynclog");
    }

    @Override
    public int getNullCloudSyncLogCount() {
        try {
            return (Integer) getSqlMapClient().queryForObject("migrate.selectnullcloudsynclogcount");
        } catch (SQLException e) {
            return 0;
        }
    }

    @Override
    public List<Long> getBrandNutrients(long brandid) throws SQLException {
        return getSqlMapClient().queryForList("migrate.brandnutrients", brandid);
    }

    @Override
    public List<Long> getNutrientBrandsCount() throws SQLException {
        return getSqlMapClient().queryForList("migrate.duplicatebrandnutrients");
    }

    @Override
    public int deleteNutrient(long brandId, long nutid) throws SQLException {
        // The keys must match the statement's parameter names. The delete targets one brand and
        // nutrient id pair and returns the number of rows removed.
        Map map = new HashMap();
        map.put("BRAND_ID", brandId);
        map.put("NUTRIENT_ID", nutid);
        return getSqlMapClient().delete("migrate.integrityCheck.deleteDuplicateNutrients", map);
    }

    @Override
    public List<SyncEvent> selectSyncEventByOffset(int offset, int limit) throws SQLException {
        // offset rows are skipped and at most limit rows come back, so events can be read in
        // batches. For example, offset 500 and limit 100 yield events 501 to 600.
        return getSqlMapClient().queryForList("migrate.select.SyncEvents", offset, limit);
    }

    @Override
    public void writeSyncEvent(SyncEvent event) throws SQLException {
        getSqlMapClient().insert("migrate.insert.syncEvent", event);
    }

    @Override
    public int getTemporaryTransportCount() {
        try {
            return (Integer) getSqlMapClient().queryForObject("migrate.select.countTemporaryTransport");
        } catch (SQLException e) {
            return 0;
        }
    }

    @Override
    public List<Descriptor> getTemporaryTransport() throws SQLException {
        return (List<Descriptor>) getSqlMapClient().queryForList("migrate.select.TemporaryTransport");
    }

    @Override
    public int getInvalidMediaCount() {
        try {
            return (Integer) getSqlMapClient().queryForObject("migrate.selectinvalidmediacount");
        } catch (SQLException e) {
            return 0;
        }
    }

    @Override
    public List<Long> getInvalidMedia() throws SQLException {
        return getSqlMapClient().queryForList("migrate.selectinvalidmedia");
    }

    @Override
    public List<Long> getOrphanRecipeSyncLog() throws SQLException {
        return (List<Long>) getSqlMapClient().queryForList("migrate.selectorphanrecipesynclog");
    }

    @Override
    public int getOrphanRecipeSyncLogCount() {
        try {
            return (Integer) getSqlMapClient().queryForObject("migrate.selectorphanrecipesynclogcount");
        } catch (SQLException e) {
            return 0;
        }
    }

    @Override
    public int getRecipeCategoriesCount() {
        try {
            return (Integer) getSqlMapClient().queryForObject("migrate.selectrecipecategorycount");
        } catch (SQLException e) {
            return 0;
        }
    }

    @Override
    public List<Map> getRecipeCategory(int id) throws SQLException {
        // The id is used as a row offset with a page size of 1, so at most one row comes back: id
        // 0 gives the first row and id 5 gives the sixth.
        return (List<Map>) getSqlMapClient().queryForList("migrate.selectrecipecategory", id, 1);
    }

    @Override
    public int updateRecipeCategoryUuid(Map map) throws SQLException {
        return getSqlMapClient().update("migrate.updaterecipecategoryuuid", map);
    }

    @Override
    public int getDuplicateCookbookCount() {
        try {
            return (Integer) getSqlMapClient().queryForObject("migrate.selectduplicatecookbookcount");
        } catch (SQLException e) {
            return 0;
        }
    }

    @Override
    public List<Long> getDuplicateCookbooks() {
        try {
            // Unlike most list methods here, the cookbook and inbox lists swallow errors and
            // return an empty immutable list.
            return getSqlMapClient().queryForList("migrate.selectduplicatecookbook");
        } catch (SQLException e) {
            return Collections.EMPTY_LIST;
        }
    }

    @Override
    public int getDuplicateTitleCookbookCount() {
        try {
            return (Integer) getSqlMapClient().queryForObject("migrate.selectduplicatetitlecookbookcount");
        } catch (SQLException e) {
            return 0;
        }
    }

    @Override
    public List<Long> getDuplicateTitleCookbooks() {
        try {
            return getSqlMapClient().queryForList("migrate.selectduplicatetitlecookbook");
        } catch (SQLException e) {
            return Collections.EMPTY_LIST;
        }
    }

    @Override
    public int getNullProductUuidCookbooksCount() {
        try {
            return (Integer) getSqlMapClient().queryForObject("migrate.selectnullproductuuidcookbookscount");
        } catch (SQLException e) {
            return 0;
        }
    }

    @Override
    public int updateCookbookSyncModelType() throws SQLException {
        // Runs with no parameters and returns the number of sync log rows changed.
        return getSqlMapClient().update("migrate.integrityCheck.updateIncorrectCookbookSyncEventLog");
    }

    @Override
    public int getInboxCookbookCount() {
        try {
            return (Integer) getSqlMapClient().queryForObject("migrate.selectinboxcookbookcount");
        } catch (SQLException e) {
            return 0;
        }
    }

    @Override
    public List<Long> getInboxCookbook() {
        try {
            return getSqlMapClient().queryForList("migrate.selectinboxcookbook");
        } catch (SQLException e) {
            return Collections.EMPTY_LIST;
        }
    }

    @Override
    public int getInboxChapterCount() {
        try {
            return (Integer) getSqlMapClient().queryForObject("migrate.selectinboxchaptercount");
        } catch (SQLException e) {
            return 0;
        }
    }

    @Override
    public List<Long> getInboxChapter() {
        try {
            return getSqlMapClient().queryForList("migrate.selectinboxchapter");
        } catch (SQLException e) {
            return Collections.EMPTY_LIST;
        }
    }

    @Override
    public int getCapturedRecipesChapterCount() {
        try {
            return (Integer) getSqlMapClient().queryForObject("migrate.selectcapturedrecipeschaptercount");
        } catch (SQLException e) {
            return 0;
        }
    }

    @Override
    public List<Long> getCapturedRecipesChapter() {
        try {
            return getSqlMapClient().queryForList("migrate.selectcapturedrecipeschapter");
        } catch (SQLException e) {
            return Collections.EMPTY_LIST;
        }
    }

    @Override
    public int getEmptyUnitEqualsCount() {
        try {
            return (Integer) getSqlMapClient().queryForObject("migrate.selectemptyunitequalscount");
        } catch (SQLException e) {
            return 0;
        }
    }

    @Override
    public List<Long> getEmptyUnitEquals() throws SQLException {
        try {
            // Although the method declares SQLException, the error is caught here and an empty
            // list is returned instead.
            return getSqlMapClient().queryForList("migrate.selectemptyunitequals");
        } catch (SQLException e) {
            return Collections.EMPTY_LIST;
        }
    }

    @Override
    public int getInboxCookbookDuplicateUuidCount() {
        try {
            return (Integer) getSqlMapClient().queryForObject("migrate.selectinboxcookbookduplicateuuidcount");
        } catch (SQLException e) {
            return 0;
        }
    }

    @Override
    public List<Long> getInboxCookbookDuplicateUuid() throws SQLException {
        try {
            return getSqlMapClient().queryForList("migrate.selectinboxcookbookduplicateuuid");
        } catch (SQLException e) {
            return Collections.EMPTY_LIST;
        }
    }
}
