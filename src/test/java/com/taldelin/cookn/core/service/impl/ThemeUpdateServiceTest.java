/*
 * Tests jobs that download from fixed hosts by sending their HTTP and HTTPS traffic through
 * CloudServer, which start sets up once as the JVM-wide proxy. Each test first places files on the
 * server with CloudServer.putFile, then runs the job, and checks what it wrote to the workspace or
 * to the services. The tests cover the theme preview and theme zip download, the version check
 * that reads the update properties file, and the product list that gives cook books their product
 * uuid. stop only stops the server, and the proxy system properties stay set for the rest of the
 * JVM.
 */
package com.taldelin.cookn.core.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.CookBookDescriptor;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Theme;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.ThemeUpdateService;
import com.taldelin.cookn.core.support.CookbookProductUuidSupport;
import com.taldelin.cookn.core.support.FileLocations;
import com.taldelin.cookn.core.util.Version;
import com.taldelin.cookn.core.util.VersionCheckUtil;
import com.taldelin.cookn.core.util.adjust.BooleanObj;
import com.taldelin.cookn.host.TestHost;
import com.taldelin.cookn.stub.CloudServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs that download from hosts fixed in the code: a URL connection (and Jersey, which uses
 * one) honours the JVM's proxy settings, pointed here at the stand-in server.
 */
public class ThemeUpdateServiceTest
{
	/**
	 * Served as the preview image and then compared byte for byte with the file the job saves.
	 */
	private static final byte[] PREVIEW = {(byte) 0xff, (byte) 0xd8, 4, 2};
	private static ServiceFactory factory;
	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		factory = TestHost.start();
		// Port 0 lets the system pick a free port, which the next line reads back for the HTTP
		// proxy settings.
		server = CloudServer.start(0);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		System.setProperty("https.proxyHost", "localhost");
		// HTTPS goes through a separate proxy port, which startHttpsProxy returns.
		System.setProperty("https.proxyPort", String.valueOf(CloudServer.startHttpsProxy()));
		// Called in setup so that it takes effect before any test makes an HTTPS request.
		CloudServer.trustStandIn();
	}

	@AfterClass
	public static void stop()
	{
		// A delay of 0 stops the server at once.
		server.stop(0);
	}

	@Test
	public void themeAndPreviewComeThroughTheProxy() throws Exception
	{
		ThemeUpdateService updates = factory.getThemeUpdateService();
		// updatePreview asks for previewlg.jpg on the host and saves the bytes as
		// data/themes/preview/<theme name>.jpg.
		CloudServer.putFile("/themes/Meadow/previewlg.jpg", PREVIEW);
		assertTrue(updates.updatePreview("Meadow", false));
		assertArrayEquals(PREVIEW, Files.readAllBytes(new File(TestHost.workspace(), "data/themes/preview/Meadow.jpg").toPath()));
		// neither previewlg.jpg nor preview.jpg on the host
		assertFalse(updates.updatePreview("Marsh", false));

		// the theme dates come from the application's extension plug-in: a stand-in of it here
		TestHost.installExtension("Meadow=03/01/2026\n");

		// The zip holds a single entry inside a folder named after the theme, and its text is read
		// back below as the theme's style.css.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip))
		{
			out.putNextEntry(new ZipEntry("Meadow/style.css"));
			out.write("body { color: green; }".getBytes(StandardCharsets.UTF_8));
		}
		CloudServer.putFile("/themes/Meadow.zip", zip.toByteArray());
		// An out parameter: updateTheme sets its value to true when it changed the theme.
		BooleanObj modified = new BooleanObj();
		assertTrue(updates.updateTheme("Meadow", null, true, modified));
		assertTrue(modified.value);
		Theme meadow = factory.getThemeService().getThemeByName("Meadow");
		assertEquals("body { color: green; }", meadow.getThemeFile("style.css").getTextContent());
		// After the update, a file named mdate lies in the folder named after the theme's id.
		assertTrue(new File(TestHost.workspace(), "data/themes/" + meadow.getId() + "/mdate").isFile());
		// the theme-name list goes through a client that ignores the proxy settings
		assertFalse(updates.retrieveLatestThemes(null));
	}

	@Test
	public void currentVersionFileAnswersWithoutTheDialog() throws Exception
	{
		// a file from an earlier check names a newer version; the check downloads it again
		File updateFile = new File(FileLocations.UPDATE_PROPERTIES_FILE_PATH);
		// The parent folder may not exist in a new workspace, and Files.write does not create it.
		updateFile.getParentFile().mkdirs();
		Files.write(updateFile.toPath(), "version.number=99.0.0\n".getBytes(StandardCharsets.UTF_8));
		// The server path is taken from the update URL constant, so the request sent through the
		// proxy finds this file, and the file names the current version.
		CloudServer.putFile(new URL(FileLocations.UPDATE_PROPERTIES_URL).getPath(),
				("version.number=" + Version.getCurrentVersion() + "\n").getBytes(StandardCharsets.UTF_8));
		// The downloaded file replaces the stale 99.0.0 one, so the versions match and the check
		// returns true with no prompt.
		assertTrue(VersionCheckUtil.checkForLatestVersionAndPrompt());
	}

	@Test
	public void productMetadataGivesTheCookbookItsProductUuid() throws Exception
	{
		// This must be served before anything in the JVM uses CookbookProductUuidSupport, because
		// the list is read on the class's first use.
		CloudServer.putFile("/metadata/products.json",
				"{\"cookbooks\":[{\"productTitle\":\"Soups\",\"productUuid\":\"p-17\",\"imageUrl\":\"soups.jpg\"}]}".getBytes(StandardCharsets.UTF_8));
		CookBook soups = new CookBook();
		soups.setTitle("Soups");
		// The book's title equals the productTitle in the list, which is how it is matched to p-17
		// below.
		factory.getCookBookService().createCookBook(soups, false, SyncOption.NO_SYNC);

		// the class's first use fetches the product list
		assertEquals(Collections.singletonList("p-17"), CookbookProductUuidSupport.productUuids);
		assertEquals("soups.jpg", CookbookProductUuidSupport.getUuidTitleMap().get("p-17").get("imageUrl"));
		assertTrue(withoutProductUuid().contains("Soups"));
		// Once the update returns true, Soups no longer appears among the books without a product
		// uuid.
		assertTrue(CookbookProductUuidSupport.updateAllCookbooksProductUuid(null));
		assertFalse(withoutProductUuid().contains("Soups"));
	}

	/**
	 * Titles of the cook books that still have no product uuid.
	 */
	private static List<String> withoutProductUuid()
	{
		List<String> titles = new ArrayList<String>();
		for (CookBookDescriptor book : factory.getCookBookService().getNullProductUuidCookbooks()) titles.add(book.getTitle());
		return titles;
	}
}
