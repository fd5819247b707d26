package com.taldelin.cookn.core.service;

import com.taldelin.cookn.core.model.Theme;
import com.taldelin.cookn.core.util.adjust.BooleanObj;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Contract for fetching themes and their previews from the server. Progress is reported through
 * Eclipse runtime monitors.
 */
public interface ThemeUpdateService {

  /**
   * SimpleDateFormat-style pattern, in month/day/year order, for the theme modification dates
   * handled here.
   */
  public static final String FORMAT = "MM/dd/yyyy";
  /**
   * Fallback date for when no modification date is known. It has no leading zeros, so it does not
   * match FORMAT character for character; a lenient parse still reads it.
   */
  public static final String DEFAULT_DATE = "1/1/1970";

  /**
   * Connects to the server and retrieves the latest themes for Cookn. Added latest to be available
   * offline.
   * 
   * @param stmProgressRequest
   * 
   * 
   * @return true if there are new themes; false otherwise.
   */
  boolean retrieveLatestThemes(SubMonitor stmProgressRequest);

  /**
   * Updates the named theme.
   * 
   * @param themeName
   * @param progressMonitor
   * @param background
   * @param result
   * @return true if successful; false otherwise
   */
  boolean updateTheme(String themeName, IProgressMonitor progressMonitor, boolean background,
      BooleanObj result);

  /**
   * Adds the modification date for the theme.
   * 
   * @param themeName
   * @param useTheme
   * @param mdate
   */
  void addMdate(String themeName, Theme useTheme, String mdate);

  /**
   * @return names of all themes
   */
  List<String> getAllThemeNames();

  /**
   * Updates the theme previews.
   */
  void updatePreview();

  /**
   * Updates the preview of the named theme.
   * 
   * @param themeName
   * @param background
   * @return true if successful; false otherwise
   */
  boolean updatePreview(String themeName, boolean background);

}
