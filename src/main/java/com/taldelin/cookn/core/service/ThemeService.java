package com.taldelin.cookn.core.service;

import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.DescriptorType;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Theme;
import com.taldelin.cookn.core.model.ThemeFile;
import com.taldelin.cookn.core.model.ThemeSource;

import java.util.List;
import java.util.Map;

/**
 * Contract for storing, finding and assigning themes. Methods that take a SyncOption let the
 * caller choose whether the change should also be recorded for sync. Temporary themes are kept
 * apart from regular ones and are looked up by cookbook, chapter or recipe id.
 */
public interface ThemeService {

  /**
   * The file parameters are passed as a raw Map, so the compiler checks neither the keys nor the
   * value types; callers and implementations must agree on them.
   */
  void createUpgradeTheme(Map fileParams);

  /**
   * Returns an int result code rather than a boolean, like the other update and delete calls here.
   */
  int deleteTheme(Theme theme, SyncOption option);

  Theme getThemeForDescriptor(long descriptorId);

  List<ThemeFile> getThemeFiles(long themeId);

  List<ThemeFile> getAllTempUpgradeThemeFiles(long themeId);

  List<ThemeFile> getAllExportedThemeFiles(long themeId);

  /**
   * Each element is a raw Map describing one theme, so consumers depend on key names the type
   * system does not check.
   */
  List<Map> getAllExportThemes();

  /**
   * Uses the same raw Map element shape as getAllExportThemes.
   */
  List<Map> getAllUpgradeThemes();

  Theme selectThemeByUuid(String uuid);

  /**
   * Returns the id of the new theme as a long.
   */
  long addTheme(Theme updateTheme, SyncOption syncOption);

  Theme getThemeById(long themeId);

  Theme getThemeByName(String name);

  /**
   * Returns a String for the id, not a Theme object.
   */
  String getOldThemeById(long themeId);

  /**
   * Call this before setDefaultTheme if only one theme should stay marked as the default.
   */
  int clearDefaultTheme();

  int setDefaultTheme(long themeId);

  Theme findDefaultTheme();

  int updateDescriptorTheme(long themeId, Descriptor descriptor, SyncOption syncOption);

  /**
   * Temporary themes are written without a SyncOption, unlike addTheme.
   */
  long addTempTheme(Theme theme);

  Theme findTempCookbookTheme(long cookbookId);

  Theme findTempChapterTheme(long chapterId);

  Theme findTempRecipeTheme(long recipeId);

  List<Theme> getAllVisibleThemes();

  List<Theme> getAllTempThemes();

  void updateTheme(Theme targetTheme, SyncOption syncOption);

  List<Theme> getAllThemes();

  /**
   * The SyncOption is passed by the caller, so setting visibility can be recorded for up sync.
   */
  int setVisible(Theme selectedTheme, SyncOption syncOptUpSync);

  /**
   * Counts all themes, including hidden ones; getVisibleThemesCount counts only visible themes.
   */
  int getThemesCount();

  int getVisibleThemesCount();

  /**
   * @param thObj -- theme to update
   * @param themeSource -- new source of the theme
   * @return result of the update
   */
  int updateThemeSource(Theme thObj, ThemeSource themeSource);

  /**
   * @param sourceTheme -- theme to copy from
   * @param targetTheme -- theme to copy to
   * @return true if successful; false otherwise
   */
  boolean copyTheme(Theme sourceTheme, Theme targetTheme);

  /**
   * @param descriptorUuid -- uuid of the descriptor
   * @param descriptorType -- type of descriptor to assign the theme to
   * @param themeName -- name of the theme to assign
   * @return result of the assignment
   */
  int assignTheme(String descriptorUuid, DescriptorType descriptorType, String themeName);

}
