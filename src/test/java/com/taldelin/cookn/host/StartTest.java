/*
 * Checks a first start on a new workspace. It looks for the files the start makes, the resolution
 * of plug-in resources, and the service factory handing out each service. A fresh start also has
 * no cloud account.
 */
package com.taldelin.cookn.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taldelin.cookn.core.service.ServiceFactory;

import java.io.File;
import java.net.URL;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startsThePluginOnANewWorkspace() throws Exception
	{
		ServiceFactory factory = TestHost.start();

		// the activator configured log4j from the bundled file: its log lands in the workspace
		org.apache.log4j.Logger.getLogger("SyncService").info("started");
		// The log file is looked for only after something has been logged through the logger.
		assertTrue(new File(TestHost.workspace(), "sync/sync.log").isFile());
		// a new workspace gets its datastore
		assertTrue(new File(TestHost.workspace(), "data/dvodb.properties").isFile());
		// the plug-in's resources resolve through platform URLs
		assertNotNull(new URL("platform:/plugin/com.taldelin.cookn.core/resources/cookn_db.sql").openStream());

		assertTrue(factory.getSyncService().isInitialized());
		// A fresh workspace has no active cloud account, even though the sync service reports
		// itself initialized.
		assertNull(factory.getSyncService().findActiveCloudAccount());
		assertNotNull(factory.getCookBookService());
		assertNotNull(factory.getBookShelfService());
		assertNotNull(factory.getRecipeService());
		assertNotNull(factory.getIngredientService());
		assertNotNull(factory.getBrandService());
		assertNotNull(factory.getUnitsService());
		assertNotNull(factory.getFolderService());
		assertNotNull(factory.getVolumeWeightConverstionService());
		assertNotNull(factory.getMenuPlannerService());
		assertNotNull(factory.getCategoryService());
		assertNotNull(factory.getEmailService());
		assertNotNull(factory.getMediaService());
		assertNotNull(factory.getThemeService());
		assertNotNull(factory.getThemeUpdateService());
		assertNotNull(factory.getProblemPinService());
		assertNotNull(factory.getPreferencesService());
		assertNotNull(factory.getDatastoreIntegrityService());
		assertNotNull(factory.getDatastoreMigrationService());
		assertNotNull(factory.getUsageMetricsService());
		assertNotNull(factory.getCloudAccountMgmtClient());
		assertNotNull(factory.getSocialService());
		assertNotNull(factory.getExportService());
		// This test sets no cloud host, and the login URL is built from host localhost:8765, the
		// v2 path and the service name.
		assertEquals("http://localhost:8765/v2/login", factory.getCloudServiceUrl("login"));
	}
}
