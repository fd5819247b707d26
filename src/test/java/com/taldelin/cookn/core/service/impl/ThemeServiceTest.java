/*
 * Walks the theme service through a user theme's life on a local host: two themes are added with
 * their files, looked up by name and id, made default in turn, assigned to a cookbook, copied
 * into, hidden by delete and finally updated. Theme files live in a folder under the workspace at
 * data/themes/<id>. The files helper reads a theme's file list back into a name-sorted map, so the
 * checks do not depend on list order.
 */
package com.taldelin.cookn.core.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.DescriptorType;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Theme;
import com.taldelin.cookn.core.model.ThemeFile;
import com.taldelin.cookn.core.model.ThemeSource;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.ThemeService;
import com.taldelin.cookn.host.TestHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class ThemeServiceTest
{
	/**
	 * Binary content given to every .jpg file; it is compared byte for byte after the round trip.
	 */
	private static final byte[] PREVIEW = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};

	@Test
	public void userThemeIsDefaultAndAssignedToACookbook() throws Exception
	{
		ServiceFactory factory = TestHost.start();
		ThemeService themes = factory.getThemeService();
		// quote and '_' exercise the escaping of the name lookup
		Theme kitchen = theme("Grandma's_Kitchen", file("style.css"), file("preview.jpg"));
		// addTheme returns the new theme's id.
		long kitchenId = themes.addTheme(kitchen, SyncOption.NO_SYNC);
		long plainId = themes.addTheme(theme("Plain"), SyncOption.NO_SYNC);

		Theme found = themes.getThemeByName("Grandma's_Kitchen");
		assertEquals(kitchenId, found.getId().longValue());
		assertEquals(kitchen.getUuid(), found.getUuid());
		assertEquals(ThemeSource.USER, found.getThemeSource());
		// The form with a space finds nothing, so '_' in the stored name matches only itself.
		assertNull(themes.getThemeByName("Grandma's Kitchen"));
		Map<String, ThemeFile> files = files(themes.getThemeById(kitchenId));
		// The TreeMap puts preview.jpg before style.css.
		assertEquals(Arrays.asList("preview.jpg", "style.css"), new ArrayList<String>(files.keySet()));
		assertEquals("body { color: brown; }", files.get("style.css").getTextContent());
		assertTrue(files.get("preview.jpg").isBinary());
		assertArrayEquals(PREVIEW, files.get("preview.jpg").getBinaryContent());

		assertEquals(1, themes.setDefaultTheme(plainId));
		assertEquals(1, themes.setDefaultTheme(kitchenId));
		assertEquals(kitchenId, themes.findDefaultTheme().getId().longValue());
		// Making the kitchen theme default cleared the flag on Plain, so one default remains.
		assertFalse(themes.getThemeById(plainId).isDefaultTheme());
		assertEquals(2, themes.getVisibleThemesCount());
		List<Map> exported = themes.getAllExportThemes();
		assertEquals(2, exported.size());
		// Exports are maps keyed by column name, with the kitchen theme first.
		assertEquals("Grandma's_Kitchen", exported.get(0).get("DISPLAY_NAME"));

		CookBook book = new CookBook();
		book.setTitle("Desserts");
		long bookId = factory.getCookBookService().createCookBook(book, false, SyncOption.NO_SYNC);
		// no theme of its own: the default one
		assertEquals(kitchenId, themes.getThemeForDescriptor(bookId).getId().longValue());
		assertEquals(1, themes.assignTheme(book.getUuid(), DescriptorType.COOK_BOOK, "Plain"));
		// The assignment made by book uuid and theme name overrides the default.
		assertEquals(plainId, themes.getThemeForDescriptor(bookId).getId().longValue());
		// an unknown descriptor has no type and so no theme
		assertNull(themes.getThemeForDescriptor(999999L));

		// copy the files into Plain, then delete it: it is hidden, its files go, the book gets the default
		assertTrue(themes.copyTheme(themes.getThemeById(kitchenId), themes.getThemeById(plainId)));
		// Plain now has the same file names as the kitchen theme.
		assertEquals(files.keySet(), files(themes.getThemeById(plainId)).keySet());
		assertEquals(1, themes.deleteTheme(themes.getThemeById(plainId), SyncOption.NO_SYNC));
		assertFalse(new File(TestHost.workspace(), "data/themes/" + plainId).exists());
		assertFalse(themes.getThemeById(plainId).isVisible());
		assertEquals(1, themes.getAllVisibleThemes().size());
		// The deleted row stays but is hidden: two themes in all, one of them visible.
		assertEquals(2, themes.getThemesCount());
		assertEquals(kitchenId, themes.getThemeForDescriptor(bookId).getId().longValue());

		// an update replaces the file set
		Theme update = theme("Grandma's Kitchen", file("style.css"));
		// The id makes this an update of the kitchen theme; the default flag is kept set.
		update.setId(kitchenId);
		update.setDefaultTheme(true);
		themes.updateTheme(update, SyncOption.NO_SYNC);
		assertEquals("Grandma's Kitchen", themes.getThemeById(kitchenId).getDisplayName());
		// preview.jpg was not in the update, so it is gone.
		assertEquals(Arrays.asList("style.css"), new ArrayList<String>(files(themes.getThemeById(kitchenId)).keySet()));
	}

	private static Theme theme(String name, ThemeFile... files)
	{
		Theme theme = new Theme();
		theme.setDisplayName(name);
		theme.setThemeSource(ThemeSource.USER);
		theme.setVisible(true);
		// Wrapped in an ArrayList because Arrays.asList alone gives a fixed-size list.
		theme.setThemeFiles(new ArrayList<ThemeFile>(Arrays.asList(files)));
		return theme;
	}

	private static ThemeFile file(String name)
	{
		ThemeFile file = new ThemeFile();
		file.setFileName(name);
		// Files ending in .jpg get PREVIEW as binary content; all others get the same CSS text.
		file.setBinary(name.endsWith(".jpg"));
		if (file.isBinary()) file.setBinaryContent(PREVIEW);
		else file.setTextContent("body { color: brown; }");
		return file;
	}

	/** the files of a theme as read back from its folder, by name */
	private static Map<String, ThemeFile> files(Theme theme)
	{
		// A later file with the same name would replace an earlier one in the map.
		Map<String, ThemeFile> files = new TreeMap<String, ThemeFile>();
		for (ThemeFile file : theme.getThemeFiles()) files.put(file.getFileName(), file);
		return files;
	}
}
