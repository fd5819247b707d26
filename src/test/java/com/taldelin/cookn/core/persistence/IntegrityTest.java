package com.taldelin.cookn.core.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.Group;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.service.DatastoreIntegrityService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.host.TestHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

/**
 * Faults planted in a new workspace's datastore are found and repaired.
 */
public class IntegrityTest
{
	@Test
	public void repairsThePlantedFaults() throws Exception
	{
		ServiceFactory factory = TestHost.start();
		// a new workspace is migrated at once and has integrity
		assertTrue(factory.getDatastoreMigrationService().isMigrated());
		assertTrue(factory.getDatastoreIntegrityService().hasIntegrity());

		try (Connection db = DriverManager.getConnection(
				"jdbc:hsqldb:file:" + new File(TestHost.workspace(), "data/dvodb").getAbsolutePath(), "sa", ""))
		{
			Statement st = db.createStatement();
			// two menus with one uuid
			st.execute("INSERT INTO DESCRIPTOR (ID, UUID, TYPE, TITLE) VALUES (101, 'menu-uuid', 7, 'Monday'), (102, 'menu-uuid', 7, 'Tuesday')");
			// a brand with its 15 nutrients and one more
			st.execute("INSERT INTO BRAND (ID, UUID, NAME) VALUES (201, 'brand-uuid', 'Acme')");
			for (int type = 1; type <= 16; type++)
				st.execute("INSERT INTO NUTRIENT (BRAND_ID, NUTRIENT_TYPE_ID, QUANTITY) VALUES (201, " + Math.min(type, 15) + ", '1')");
			// a chapter without a title in a cook book
			st.execute("INSERT INTO DESCRIPTOR (ID, UUID, TYPE, TITLE) VALUES (301, 'book-uuid', 1, 'Soups')");
			st.execute("INSERT INTO COOKBOOK (ID) VALUES (301)");
			st.execute("INSERT INTO DESCRIPTOR (ID, UUID, TYPE, TITLE, PARENT_ID) VALUES (302, 'chapter-uuid', 2, ' ', 301)");
			// a sync event that names no model
			st.execute("INSERT INTO CLOUD_SYNC_LOG (ID, MODEL_ID, MODEL_TYPE, ACTION_TYPE, PROCESSING_STATE) VALUES (1, 5, 6, 1, 10)");
			// a photo with no content type and no bytes
			st.execute("INSERT INTO MEDIA (ID, UUID, ENTITY_ID, ENTITY_TYPE, MEDIA_TYPE) VALUES (401, 'media-uuid', 301, 1, 'IMAGE')");
			// a sound and a video with no content type, whose bytes are in the media folder
			st.execute("INSERT INTO MEDIA (ID, UUID, ENTITY_ID, ENTITY_TYPE, MEDIA_TYPE) VALUES (402, 'sound-uuid', 301, 1, 'AUDIO'), "
					+ "(403, 'video-uuid', 301, 1, 'VIDEO')");
			File media = new File(TestHost.workspace(), "data/media");
			media.mkdirs();
			Files.write(new File(media, "sound-uuid").toPath(), "RIFF\0\0\0\0WAVEfmt \0\0\0\0".getBytes(StandardCharsets.US_ASCII));
			Files.write(new File(media, "video-uuid").toPath(), "\0\0\0\u0018ftypmp42\0\0\0\0".getBytes(StandardCharsets.US_ASCII));
			// a recipe whose chapter is gone
			st.execute("INSERT INTO DESCRIPTOR (ID, UUID, TYPE, TITLE, PARENT_ID) VALUES (501, 'recipe-uuid', 4, 'Stew', 999)");
			st.execute("INSERT INTO RECIPE (ID) VALUES (501)");
			// a brand, a food, a group and a unit without names
			factory.getBrandService().createBrand(new Brand(), SyncOption.NO_SYNC);
			factory.getIngredientService().createFoodItem(new Food(), SyncOption.NO_SYNC);
			factory.getBrandService().createGroup(new Group(), SyncOption.NO_SYNC);
			factory.getUnitsService().addUnit(new Unit(), SyncOption.NO_SYNC);

			DatastoreIntegrityService integrity = factory.getDatastoreIntegrityService();
			assertFalse(integrity.hasIntegrity());
			// one task a duplicate menu, brand, empty title, nameless brand, food, group and unit, sync event, media and orphan
			assertEquals(2 + 1 + 1 + 4 + 1 + 3 + 1, integrity.getTaskCount());
			assertTrue(integrity.restoreIntegrity(new NullProgressMonitor(), null));
			// the video, whose type the bytes don't tell, is kept as it is
			assertEquals(1, count(st, "SELECT COUNT(*) FROM MEDIA WHERE ID = 403 AND MEDIA_CONTENT_TYPE IS NULL"));
			st.execute("DELETE FROM MEDIA WHERE ID = 403");
			assertTrue(factory.getDatastoreIntegrityService().hasIntegrity());

			assertEquals(2, count(st, "SELECT COUNT(DISTINCT UUID) FROM DESCRIPTOR WHERE ID IN (101, 102)"));
			assertEquals(0, count(st, "SELECT COUNT(*) FROM DESCRIPTOR WHERE UUID = 'menu-uuid'"));
			assertEquals(15, count(st, "SELECT COUNT(*) FROM NUTRIENT WHERE BRAND_ID = 201"));
			assertEquals(0, count(st, "SELECT COUNT(*) FROM DESCRIPTOR WHERE ID = 302"));
			assertEquals(1, count(st, "SELECT COUNT(*) FROM DESCRIPTOR WHERE ID = 301"));
			// the sound's new content type is the only sync event left
			assertEquals(1, count(st, "SELECT COUNT(*) FROM CLOUD_SYNC_LOG"));
			assertEquals(1, count(st, "SELECT COUNT(*) FROM CLOUD_SYNC_LOG WHERE MODEL_ID = 402"));
			assertEquals(1, count(st, "SELECT COUNT(*) FROM MEDIA"));
			assertEquals(1, count(st, "SELECT COUNT(*) FROM MEDIA WHERE ID = 402 AND MEDIA_CONTENT_TYPE = 'audio/x-wav'"));
			assertEquals(0, count(st, "SELECT COUNT(*) FROM DESCRIPTOR WHERE ID = 501"));
			assertEquals(0, count(st, "SELECT COUNT(*) FROM RECIPE WHERE ID = 501"));
			assertEquals(1, count(st, "SELECT COUNT(*) FROM BRAND"));
			assertEquals(0, count(st, "SELECT COUNT(*) FROM FOOD") + count(st, "SELECT COUNT(*) FROM FOOD_GROUP"));
			assertEquals(16, count(st, "SELECT COUNT(*) FROM UNIT"));
		}
	}

	private static int count(Statement st, String sql) throws Exception
	{
		ResultSet rs = st.executeQuery(sql);
		rs.next();
		return rs.getInt(1);
	}
}
