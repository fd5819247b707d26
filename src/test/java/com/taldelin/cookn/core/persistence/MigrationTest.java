/*
 * Builds a workspace datastore from the old_shape_db.sql script and starts the host with cloud
 * support on it. The test then checks four things: migration runs once; every migrated table has
 * the same column names and type codes as a datastore built from resources/cookn_db.sql; uuids and
 * the fixed Inbox and Captured Recipes descriptors are filled in; and the used photo's bytes end
 * up in the media folder. A second part stores a Pinterest board in the preference store with a
 * logged-in cloud account, and checks that another migration run rewrites that board's cook book,
 * chapter and recipe.
 */
package com.taldelin.cookn.core.persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.Folder;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.service.DatastoreMigrationService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.host.TestHost;
import com.ibatis.common.jdbc.ScriptRunner;

import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/**
 * A workspace whose datastore has the shape before cloud sync (old_shape_db.sql) is migrated.
 */
public class MigrationTest
{
	@Test
	public void bringsAnOldDatastoreToTheShapeOfANewOne() throws Exception
	{
		// The datastore file is data/dvodb under the workspace that TestHost.startWithCloud later
		// opens; the same url is reused after migration to read the result.
		String url = "jdbc:hsqldb:file:" + new File(TestHost.createWorkspace(), "data/dvodb").getAbsolutePath();
		try (Connection old = DriverManager.getConnection(url, "sa", ""))
		{
			new ScriptRunner(old, true, true).runScript(
					new InputStreamReader(getClass().getResourceAsStream("old_shape_db.sql")));
			// SHUTDOWN closes the database the script built. The host's own connection then opens
			// the file in its old shape.
			old.createStatement().execute("SHUTDOWN");
		}
		ServiceFactory factory = TestHost.startWithCloud();

		DatastoreMigrationService migration = factory.getDatastoreMigrationService();
		// isMigrated must be false first, proving the script left work for performMigration, which
		// returns true because it changed the store.
		assertFalse(migration.isMigrated());
		assertTrue(migration.performMigration(new NullProgressMonitor()));
		// a second run finds nothing to do
		assertTrue(factory.getDatastoreMigrationService().isMigrated());
		assertFalse(factory.getDatastoreMigrationService().performMigration(new NullProgressMonitor()));

		try (Connection db = DriverManager.getConnection(url, "sa", "");
				Connection fresh = DriverManager.getConnection("jdbc:hsqldb:mem:fresh", "sa", ""))
		{
			// An in-memory database built from the current schema script gives the expected
			// columns for each table.
			new ScriptRunner(fresh, true, true).runScript(new FileReader("resources/cookn_db.sql"));
			Map<String, TreeSet<String>> expected = columns(fresh);
			Map<String, TreeSet<String>> migrated = columns(db);
			// Only tables present in the migrated store are compared here, so the four sync tables
			// are required by name in the next loop.
			for (String table : migrated.keySet())
			{
				assertEquals(table, expected.get(table), migrated.get(table));
			}
			for (String table : new String[] {"CLOUD_ACCOUNT", "CLOUD_SYNC_LOG", "SYNC_DELETIONS", "PROBLEM_PIN"})
			{
				assertTrue(table, migrated.containsKey(table));
			}

			for (String table : new String[] {"DESCRIPTOR", "BRAND", "FOOD", "FOOD_GROUP", "UNIT", "LABEL"})
			{
				// Every row of these tables must have been given a uuid during migration.
				assertEquals(table, 0, count(db, "SELECT COUNT(*) FROM " + table + " WHERE UUID IS NULL"));
			}
			// count reads column 1 of the first row, so it also serves for this single display
			// order value, which must be 3.
			assertEquals(3, count(db, "SELECT DISPLAY_ORDER FROM DESCRIPTOR WHERE TITLE = 'Soups'"));

			// the Inbox cook book and chapter have their fixed uuids, the Captured Recipes chapters are
			// one with its fixed uuid and both recipes, and every category membership has a uuid
			assertEquals(1, count(db, "SELECT COUNT(*) FROM DESCRIPTOR WHERE TYPE = 1 AND TITLE = 'Inbox' "
					+ "AND UUID = '00000000-0000-0000-0000-000000000001'"));
			assertEquals(1, count(db, "SELECT COUNT(*) FROM DESCRIPTOR WHERE TYPE = 2 AND TITLE = 'Inbox' "
					+ "AND UUID = '00000000-0000-0000-0000-000000000002'"));
			assertEquals(1, count(db, "SELECT COUNT(*) FROM DESCRIPTOR WHERE TYPE = 2 AND TITLE = 'Captured Recipes'"));
			assertEquals(2, count(db, "SELECT COUNT(*) FROM DESCRIPTOR WHERE TYPE = 4 AND PARENT_ID = "
					+ "(SELECT ID FROM DESCRIPTOR WHERE UUID = '00000000-0000-0000-0000-000000000003')"));
			assertEquals(2, count(db, "SELECT COUNT(*) FROM RECIPE_CATEGORY WHERE UUID IS NOT NULL"));

			// the used photo moved to the media folder, the unused one is gone
			ResultSet media = db.createStatement().executeQuery("SELECT * FROM MEDIA");
			assertTrue(media.next());
			assertEquals(1, media.getLong("ENTITY_ID"));
			assertEquals(1, media.getInt("ENTITY_TYPE"));
			assertEquals("IMAGE", media.getString("MEDIA_TYPE"));
			assertEquals("image/jpeg", media.getString("MEDIA_CONTENT_TYPE"));
			// The file in data/media is named by the row's uuid and must hold exactly these bytes;
			// the next assert requires this to be the only MEDIA row.
			assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0}, Files.readAllBytes(
					new File(TestHost.workspace(), "data/media/" + media.getString("UUID")).toPath()));
			assertFalse(media.next());
		}

		// Pinterest boards in the workbench's preference store, with an active cloud account: the
		// board's cook book and chapter are migrated (the Pinterest API can't be reached, so the
		// book takes the board user's name)
		SyncService sync = factory.getSyncService();
		sync.createCloudAccount("pins@example.com", "pw", "Ann", "", "Pins", "555-0120");
		// login's result is passed to registerDevice; together they give the active account that
		// the Pinterest step of the migration needs.
		sync.registerDevice(sync.login("pins@example.com", "pw", true));
		CookBook book = new CookBook();
		book.setTitle("Pinterest Recipes for ann");
		long bookId = factory.getCookBookService().createCookBook(book, false, SyncOption.NO_SYNC);
		Folder chapter = new Folder();
		chapter.setTitle("Dinner");
		// From this description the migration keeps only the first line, and the pin link's path
		// gives the recipe its external id 123, as asserted below.
		chapter.setDescription("Dinner ideas\nPin: <a href=\"https://www.pinterest.com/pin/123/\">Lentil Stew</a>");
		chapter.setId(factory.getFolderService().createFolder(chapter, bookId, SyncOption.NO_SYNC));
		Recipe recipe = new Recipe();
		recipe.setTitle("Lentil Stew");
		recipe = factory.getRecipeService().createRecipe(recipe, chapter, SyncOption.NO_SYNC);
		IPreferenceStore store = PlatformUI.getPreferenceStore();
		store.putValue("pinit_auth_token", "pin-token");
		// From this entry the migration takes the URL path ann/dinner as the chapter's external id
		// and renames the book to ann's Recipes.
		store.putValue("pinterest_boards", "ann->Dinner->77->https://www.pinterest.com/ann/dinner/");

		assertTrue(factory.getDatastoreMigrationService().performMigration(new NullProgressMonitor()));
		assertEquals("ann's Recipes", factory.getCookBookService().findCookBook(bookId).getTitle());
		Folder migrated = factory.getFolderService().findFolder(chapter.getId());
		assertEquals("ann/dinner", migrated.getExternalId());
		assertEquals("Dinner ideas", migrated.getDescription());
		assertEquals("123", factory.getRecipeService().findRecipe(recipe.getId()).getExternalId());
		// The board preference is left empty once the board has been migrated.
		assertEquals("", store.getString("pinterest_boards"));
	}

	private static Map<String, TreeSet<String>> columns(Connection connection) throws Exception
	{
		Map<String, TreeSet<String>> columns = new TreeMap<String, TreeSet<String>>();
		ResultSet rs = connection.createStatement().executeQuery("SELECT TABLE_NAME, COLUMN_NAME, DATA_TYPE "
				+ "FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC'");
		while (rs.next())
		{
			// Each table maps to a sorted set of "COLUMN TYPECODE" strings, so two tables compare
			// equal only when every column name and its DATA_TYPE agree, whatever the column
			// order.
			columns.computeIfAbsent(rs.getString(1), t -> new TreeSet<String>()).add(rs.getString(2) + " " + rs.getString(3));
		}
		return columns;
	}

	private static int count(Connection connection, String sql) throws Exception
	{
		// Callers pass single-value queries; only the first row's first column is read.
		ResultSet rs = connection.createStatement().executeQuery(sql);
		rs.next();
		return rs.getInt(1);
	}
}
