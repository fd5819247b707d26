/*
 * Declares the storage contract for themes: creating, finding, updating, copying and deleting
 * them, and marking or clearing the default theme. It also reads a theme's files and the
 * descriptors that use it. Temporary themes have their own add, find and list methods, kept apart
 * from the regular ones. Every method declares SQLException, so storage failures reach callers as
 * checked exceptions. Several methods take or return a raw Map or List<Map> instead of model
 * types, so the keys in those maps are agreed between caller and implementation and are not
 * checked by the compiler.
 */
package com.taldelin.cookn.core.persistence.dao;

import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.DescriptorType;
import com.taldelin.cookn.core.model.Theme;
import com.taldelin.cookn.core.model.ThemeFile;
import com.taldelin.cookn.core.model.ThemeList;
import com.taldelin.cookn.core.model.ThemeSource;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface ThemeDao
{
    long addTempTheme(Theme theme) throws SQLException;

    /**
     * themeId is a boxed Long, unlike the primitive long ids in the rest of this interface, so a
     * caller can pass null here.
     */
    int assignTheme(String descriptorUuid, DescriptorType descriptorType, Long themeId) throws SQLException;

    /**
     * Returns a boolean rather than a row count, so callers learn only whether the copy succeeded.
     */
    boolean copyTheme(Theme sourceTheme, Theme targetTheme) throws SQLException;

    int clearDefaultTheme() throws SQLException;

    int setDefaultTheme(long themeId) throws SQLException;

    /**
     * paramMap is a raw Map, so the key names and value types it must hold are not checked by the
     * compiler.
     */
    int updateDescriptorTheme(Map paramMap) throws SQLException;

    /**
     * Returns nothing, unlike addTheme and addTempTheme, so a caller gets no key for the inserted
     * row.
     */
    void insertUpgradeTheme(Map upgradeTheme) throws SQLException;

    int deleteTheme(Theme theme) throws SQLException;

    Theme findDefaultTheme() throws SQLException;

    /**
     * Temporary-theme lookups are split by owner: one each for a cookbook id, a chapter id and a
     * recipe id.
     */
    Theme findTempCookbookTheme(long cookbookId) throws SQLException;

    Theme findTempChapterTheme(long chapterId) throws SQLException;

    Theme findTempRecipeTheme(long recipeId) throws SQLException;

    long addTheme(Theme theme) throws SQLException;

    List<ThemeFile> getThemeFiles(long themeId) throws SQLException;

    /**
     * Returns the theme row as a raw Map, whereas getThemeById returns a Theme model for the same
     * kind of id.
     */
    Map getTheme(long themeId) throws SQLException;

    Theme getThemeForDescriptor(long descriptorId) throws SQLException;

    String selectThemeName(long themeId) throws SQLException;

    /**
     * Each element is a raw Map, so callers read fields by key name.
     */
    List<Map> getAllUpgradeThemes() throws SQLException;

    List<Map> getAllExportThemes() throws SQLException;

    Theme selectThemeByUuid(String uuid) throws SQLException;

    Theme getThemeById(long themeId) throws SQLException;

    Theme getThemeByName(String themeName) throws SQLException;

    String getOldThemeById(long themeId) throws SQLException;

    /**
     * Works from a Theme object; the overload below works from two ids instead.
     */
    int updateTheme(Theme theme) throws SQLException;

    /**
     * Sets the theme with themeId on the descriptor with descriptorId. Returns the number of rows
     * changed.
     */
    int updateTheme(long themeId, long descriptorId) throws SQLException;

    /**
     * The ThemeSource is passed apart from the Theme, so the caller chooses which source is
     * written.
     */
    int updateThemeSource(Theme theme, ThemeSource themeSource) throws SQLException;

    int setVisible(Theme theme) throws SQLException;

    List<Descriptor> getDescriptorsForTheme(long themeId) throws SQLException;

    List<Theme> getAllThemes() throws SQLException;

    List<Theme> getAllVisibleThemes() throws SQLException;

    List<Theme> getAllVisibleThemesMinimal() throws SQLException;

    List<Theme> getAllTempThemes() throws SQLException;

    /**
     * Exported and temporary-upgrade file lists are separate queries, each keyed by theme id.
     */
    List<ThemeFile> getAllExportedThemeFiles(long themeId)
        throws SQLException;

    List<ThemeFile> getAllTempUpgradeThemeFiles(long themeId)
        throws SQLException;

    /**
     * Returns the count as an int; getVisibleThemesCount below is the visible-only counterpart of
     * this count.
     */
    int getThemesCount() throws SQLException;

    int getVisibleThemesCount() throws SQLException;

    ThemeList getThemeList() throws SQLException;
}

// eof
