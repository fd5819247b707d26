package com.taldelin.cookn.core;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Defines a service for loading user themes.
 *
 */
public interface IThemeLoader {

	/**
	 * Loads the specified theme archive into the
	 * synchronization directory.
	 * 
	 * @param filePath 		theme to import during synchronization
	 * @param themeName 	requested theme name (pick first theme if null or invalid)
	 * @param overwrite 	true if overwriting existing themes
	 * @param inactive 		true if the theme will be inactive and persisted to be activated later
	 */
	public abstract void loadThemes(IProgressMonitor monitor, String filePath, boolean overwrite, boolean inactive);
	
	/**
	 * Exports the default homepage templates and supporting files to the specified directory.
	 * 
	 * @param destination 	name of the destination directory
	 */
	public abstract void exportDefaultHomepageFiles(File destination);
	
	/**
	 * Loads the specified themes.
	 * 
	 * @param themes 		themes to import during synchronization
	 * @param inactive 		true if the theme will be inactive and persisted to be activated later
	 */
	public abstract void loadThemes(IProgressMonitor monitor, List<String> themes, boolean inactive);
}
