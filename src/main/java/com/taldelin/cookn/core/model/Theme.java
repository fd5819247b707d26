/*
 * Describes a display theme and loads its files from disk. Where the files live depends on
 * themeSource. An INTERNAL theme reads from the folder themes/<displayName> inside the
 * "com.taldelin.cookn.extension" bundle. Any other source reads from the data folder themes/<id>
 * through FileSupport. Each file found becomes a ThemeFile that carries the theme's name, id and
 * source, plus either bytes or text depending on ThemeFileSupport.isBinary.
 */
package com.taldelin.cookn.core.model;

import com.taldelin.cookn.core.support.FileSupport;
import com.taldelin.cookn.core.support.ThemeFileSupport;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class Theme extends AbstractPersistable implements Model {
	private static final long serialVersionUID = 2802974446449703578L;

	private boolean defaultTheme;
	/**
	 * INTERNAL is the default, so a new Theme looks in the bundle until another source is set.
	 */
	private ThemeSource themeSource = ThemeSource.INTERNAL;
	private String displayName;
	private boolean visible;
	private List<ThemeFile> themeFiles;
	
	public Theme() {
		super();
		this.themeSource = ThemeSource.INTERNAL;
	}

	public boolean isDefaultTheme() {
		return defaultTheme;
	}

	public void setDefaultTheme(boolean defaultTheme) {
		this.defaultTheme = defaultTheme;
	}
	
	/**
	 * Returns -1 when the source is null, for example after setThemeSourceValue was given an
	 * unknown number.
	 */
	public int getThemeSourceValue() {
		return themeSource == null ? -1 : themeSource.value();
	}
	
	/**
	 * Unknown numbers leave themeSource null. Both file loaders then take the data-folder path,
	 * because the source is not INTERNAL.
	 */
	public void setThemeSourceValue(int themeSourceValue) {
		themeSource = ThemeSource.forValue(themeSourceValue);
	}

	public ThemeSource getThemeSource() {
		return themeSource;
	}

	public void setThemeSource(ThemeSource themeSource) {
		this.themeSource = themeSource;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	/**
	 * Builds one file's path from the same folders that getThemeFiles uses. An IOException while
	 * resolving or reading is swallowed, and the method returns null.
	 */
	public ThemeFile getThemeFile(String fileName) {
		ThemeFile themeFile = null;
		try {
			File file = null;
			if (this.themeSource == ThemeSource.INTERNAL) {
				Bundle bundle = Platform.getBundle("com.taldelin.cookn.extension");
				URL fileURL = bundle.getEntry(new StringBuilder("themes/").append(this.getDisplayName()).toString());
				file = new File(
						(new StringBuilder(FileLocator.resolve(fileURL).getFile())).append(File.separator).append(fileName).toString());
			} else {
				file = FileSupport.getDataFile((new StringBuilder("themes").append(File.separator).append(this.getId()).append(File.separator).append(fileName)).toString());
			}
			themeFile = createThemeFile(file);
		} catch (IOException e) {
		}
		return themeFile;
	}

	/**
	 * Returns the list passed to setThemeFiles if there is one. Otherwise it reads the folder
	 * again on every call and does not store the result. It returns null when the folder cannot be
	 * listed. Subfolders and hidden files are skipped. After an IOException it returns the files
	 * read so far.
	 */
	public List<ThemeFile> getThemeFiles() {
		if (this.themeFiles != null) {
			return this.themeFiles;
		}
		File themeDir = null;
		List<ThemeFile> themeFiles = new ArrayList<ThemeFile>();
		try {
			if (this.themeSource == ThemeSource.INTERNAL) {
				Bundle bundle = Platform.getBundle("com.taldelin.cookn.extension");
				URL fileURL = bundle.getEntry(new StringBuilder("themes/").append(this.getDisplayName()).toString());
				themeDir = new File(FileLocator.resolve(fileURL).getFile());
			} else {
				themeDir = FileSupport.getDataFile((new StringBuilder("themes").append(File.separator).append(this.getId())).toString());
			}
			File[] files = themeDir.listFiles();
			if (files == null) {
				return null;
			}
			for (File file : files) {
				if (file.isFile() && !file.isHidden()) {
					ThemeFile themeFile = createThemeFile(file);
					themeFiles.add(themeFile);
				}
			}
			return themeFiles;
		} catch (IOException e) { 
			e.printStackTrace();
		}
		return themeFiles;
	}
	
	/**
	 * The binary flag is chosen from the file name alone. Text is read with
	 * FileUtils.readFileToString without a charset, so the platform default encoding applies.
	 */
	private ThemeFile createThemeFile(File file) throws IOException {
		ThemeFile themeFile = new ThemeFile();
		themeFile.setThemeName(displayName);
		themeFile.setThemeSource(getThemeSource());
		themeFile.setFileName(file.getName());
		themeFile.setThemeId(getId());
		themeFile.setBinary(ThemeFileSupport.isBinary(file.getName()));
		if (themeFile.isBinary()) {
			themeFile.setBinaryContent(FileUtils.readFileToByteArray(file));
		} else {
			themeFile.setTextContent(FileUtils.readFileToString(file));
		}
		return themeFile;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public void setThemeFiles(List<ThemeFile> themeFiles) {
		this.themeFiles = themeFiles;
	}
}
