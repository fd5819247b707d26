/*
 * Runs a two-workspace sync test against the in-memory cloud server. This JVM builds a cook book
 * with recipes, media, category, menu, brand, label, theme and board preferences, then up-syncs
 * all of it under one lease. A child JVM on its own workspace down-syncs everything, checks it,
 * makes its own changes and up-syncs them, and reports its findings as one JSON line. Back here,
 * an incremental sync must bring in the child's rename and deletions. Session-free calls follow,
 * and last comes a sync after the lease is released. The server, the system property naming its
 * host, and the lease are shared by every step, so the steps must run in this order.
 */
package com.taldelin.cookn.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Category;
import com.taldelin.cookn.core.model.Chapter;
import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.DescriptorType;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.Group;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.Label;
import com.taldelin.cookn.core.model.Media;
import com.taldelin.cookn.core.model.MediaType;
import com.taldelin.cookn.core.model.Menu;
import com.taldelin.cookn.core.model.Nutrient;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.ShoppingList;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Theme;
import com.taldelin.cookn.core.model.ThemeFile;
import com.taldelin.cookn.core.model.ThemeSource;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.model.VolumeWeightConversion;
import com.taldelin.cookn.core.service.BrandService;
import com.taldelin.cookn.core.service.MenuPlannerService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncLease;
import com.taldelin.cookn.core.service.SyncResult;
import com.taldelin.cookn.core.service.SyncResultStatus;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.service.ThemeService;
import com.taldelin.cookn.core.sync.SyncDirection;
import com.taldelin.cookn.core.sync.SyncKind;
import com.taldelin.cookn.core.sync.SyncType;
import com.taldelin.cookn.host.TestHost;
import com.taldelin.cookn.stub.CloudServer;
import com.taldelin.cookn.sync.model.CloudAccount;
import com.taldelin.cookn.sync.model.SyncContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/**
 * Two workspaces (this JVM and a child, {@link CloudSyncChild}) synced through the cloud services
 * stand-in: initial up-sync, initial down-sync (with a theme fetched from the theme library),
 * incremental sync and media.
 */
public class CloudSyncTest
{
	/**
	 * Uploaded as media on the tomato recipe and compared byte for byte after the round trip
	 * through the server and the child; package-private like the other constants, so other classes
	 * of the package can read them.
	 */
	static final byte[] PHOTO = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff};
	static final String STYLE = "body { color: orange; }";
	/**
	 * One board line written to the preference store, expected back unchanged in the second
	 * workspace; the server keys board-list elements by the whole line.
	 */
	static final String BOARD = "sam->Soups->42->https://www.pinterest.com/sam/soups/";

	@Test
	public void syncsTwoWorkspacesThroughTheServer() throws Exception
	{
		HttpServer server = CloudServer.start(0);
		System.setProperty("cookn_cloud_host", "localhost:" + server.getAddress().getPort());
		ServiceFactory factory = TestHost.start();
		SyncService sync = factory.getSyncService();

		CookBook book = new CookBook();
		book.setTitle("Soup Book");
		long bookId = factory.getCookBookService().createCookBook(book, false, SyncOption.NO_SYNC);
		Chapter chapter = new Chapter();
		chapter.setTitle("Hot Soups");
		factory.getFolderService().createFolder(chapter, bookId, SyncOption.NO_SYNC);
		Recipe recipe = recipe(factory, chapter, "Tomato Soup", "Tomato", "Basil");
		Recipe leeks = recipe(factory, chapter, "Leek Soup", "Leek", "Potato");
		Media image = new Media();
		image.setEntityId(recipe.getId());
		image.setEntityType(4);
		image.setMediaType(MediaType.IMAGE);
		image.setMediaContentType("image/png");
		image.setMediaData(PHOTO);
		factory.getMediaService().addMedia(image, SyncOption.NO_SYNC);
		Category category = new Category();
		category.setTitle("Starters");
		category = factory.getCategoryService().createCategory(category, SyncOption.NO_SYNC);
		factory.getCategoryService().addRecipeToCategory(recipe, category, null, 1.0, SyncOption.NO_SYNC);
		Menu menu = new Menu();
		menu.setTitle("Sunday Lunch");
		menu = factory.getMenuPlannerService().createMenu(menu, SyncOption.NO_SYNC);
		// a food group, a brand of the tomato with a nutrient, and a menu label
		BrandService brands = factory.getBrandService();
		Group group = new Group();
		group.setName("Produce");
		group.setOrder(Integer.valueOf(1));
		group.setId(brands.createGroup(group, SyncOption.NO_SYNC));
		Brand brand = new Brand();
		brand.setName("Acme Tomatoes");
		brand.setGroup(group);
		brand.setNutrients(new ArrayList<Nutrient>());
		brand.setVolumeWeightConversions(new ArrayList<VolumeWeightConversion>());
		Nutrient calories = new Nutrient();
		calories.setType(brands.findNutrientTypeByID(1));
		calories.setQuantityString("20");
		brand.getNutrients().add(calories);
		// The brand id returned by insertBrandToDb links the brand to the food of the first
		// ingredient the created recipe yields.
		brands.addBrandToFood(recipe.getIngredients().iterator().next().getFood(), brands.insertBrandToDb(brand, SyncOption.NO_SYNC), SyncOption.NO_SYNC);
		Label label = new Label();
		label.setLabelText("Weeknight");
		label.setDisplayOrder(1);
		// upsert returns an id, and the label is read back by it, so label holds the stored uuid
		// that is later handed to the child.
		label = factory.getMenuPlannerService().getLabel(factory.getMenuPlannerService().upsert(label, MenuPlannerService.MENU, SyncOption.NO_SYNC));
		// a user theme with one file for the cook book; the theme library serves its zip
		ThemeService themes = factory.getThemeService();
		Theme harvest = new Theme();
		harvest.setDisplayName("Harvest");
		harvest.setThemeSource(ThemeSource.USER);
		harvest.setVisible(true);
		ThemeFile style = new ThemeFile();
		style.setFileName("style.css");
		style.setTextContent(STYLE);
		harvest.setThemeFiles(new ArrayList<ThemeFile>(Arrays.asList(style)));
		themes.addTheme(harvest, SyncOption.NO_SYNC);
		themes.assignTheme(book.getUuid(), DescriptorType.COOK_BOOK, "Harvest");
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// try-with-resources closes the ZipOutputStream before toByteArray is called, so the
		// archive's central directory has been written by then.
		try (ZipOutputStream out = new ZipOutputStream(zip))
		{
			out.putNextEntry(new ZipEntry("Harvest/style.css"));
			out.write(STYLE.getBytes(StandardCharsets.UTF_8));
		}
		// The server answers this path for any host, including requests tunnelled through its
		// https proxy, so the child's theme download finds the zip.
		CloudServer.putFile("/themes/Harvest.zip", zip.toByteArray());

		// the Pinterest boards kept in the workbench's preference store
		PlatformUI.getPreferenceStore().putValue("pinterest_all_boards", "Soups\nBreads");
		PlatformUI.getPreferenceStore().putValue("pinterest_boards", BOARD);

		sync.createCloudAccount("sync@example.com", "pw", "Sam", "", "Sync", "555-0110");
		// The server checks the salted SHA-1 hash the client sends against the one it made from
		// the password given at account creation.
		CloudAccount account = sync.login("sync@example.com", "pw", true);
		// The lease is held through both syncs of this workspace and released only for the final
		// check.
		SyncLease lease = sync.requestSyncLease();
		SyncContext up = context(account, lease, SyncType.FULL);
		assertEquals("SUCCESS", status(sync.initialUpSync(up)));
		// the background media job runs with the configuration the sync before it loaded; it returns null
		assertNull(sync.mediaBackgroundUpSync(up));

		// the second workspace: initial down-sync, then an edit and a deletion up by incremental sync
		JsonObject second = child(server.getAddress().getPort(), factory.getCookBookService().findCookBook(bookId).getUuid(),
			chapter.getUuid(), recipe.getUuid(), category.getUuid(), menu.getUuid(), group.getUuid(), label.getUuid(), leeks.getUuid());
		// Every key checked below was filled by the child from its own workspace after its
		// down-sync, so each one shows that a value made here crossed the server.
		assertEquals("SUCCESS", second.get("down").getAsString());
		assertEquals("Soup Book", second.get("bookTitle").getAsString());
		assertEquals("Hot Soups", second.get("chapterTitle").getAsString());
		assertEquals("Tomato Soup", second.get("recipeTitle").getAsString());
		// recipe() adds one line per food name, and each recipe here has two names.
		assertEquals(2, second.get("ingredients").getAsInt());
		assertEquals("Leek Soup", second.get("leekTitle").getAsString());
		assertEquals(2, second.get("leekIngredients").getAsInt());
		assertArrayEquals(PHOTO, Base64.getDecoder().decode(second.get("image").getAsString()));
		assertEquals("Starters", second.get("categoryTitle").getAsString());
		assertEquals(1, second.get("categoryRecipes").getAsInt());
		assertEquals("Sunday Lunch", second.get("menuTitle").getAsString());
		assertEquals("Produce", second.get("groupName").getAsString());
		assertEquals(brand.getUuid(), second.get("brandUuid").getAsString());
		assertEquals("Acme Tomatoes", second.get("brandName").getAsString());
		assertEquals("20", second.get("calories").getAsString());
		assertEquals("Weeknight", second.get("labelText").getAsString());
		assertEquals(STYLE, second.get("themeStyle").getAsString());
		assertEquals("Harvest", second.get("bookTheme").getAsString());
		// Both preference values travel as v3 list up-syncs; each one replaces the account's whole
		// list, keyed by line.
		assertEquals("Soups\nBreads", second.get("allBoards").getAsString());
		assertEquals(BOARD, second.get("boards").getAsString());
		// The child's incremental sync is what sent the rename and the two deletions checked next.
		assertEquals("SUCCESS", second.get("incremental").getAsString());

		// This device's last sync timestamp lies before the child's writes, and those writes come
		// from another device id, so the new session's snapshot holds them.
		assertEquals("SUCCESS", status(sync.incrementalSync(context(account, lease, SyncType.INCREMENTAL))));
		assertEquals("Tomato Soup with Basil", factory.getRecipeService().findRecipeDescriptorByUuid(recipe.getUuid()).getTitle());
		// For a DELETION element the server drops the stored object of that model type and keeps
		// the deletion, which this session then down-syncs.
		assertNull(factory.getMenuPlannerService().getMenuByUuid(menu.getUuid()));
		assertNull(factory.getRecipeService().findRecipeDescriptorByUuid(leeks.getUuid()));

		// the shopping list and a capture fix-up go up outside any session
		ShoppingList list = new ShoppingList();
		list.setTitle("Groceries");
		// SHOPPING has an up-sync path on the server but is not among its down-sync types, so the
		// list is stored and never served back.
		sync.syncShoppingList(list);
		sync.captureFixUp("http://recipes.example/soup", factory.getRecipeService().findRecipe(recipe.getId()));
		// captureFixups is static and never cleared here, so this count covers every fix-up this
		// JVM's server received.
		assertEquals(1, CloudServer.captureFixups.size());
		assertEquals("http://recipes.example/soup", CloudServer.captureFixups.get(0).get("url").getAsString());

		// without the lease the incremental sync is refused before any call
		sync.releaseSyncLease(lease);
		assertEquals(SyncResultStatus.INVALID_LEASE, sync.incrementalSync(context(account, lease, SyncType.INCREMENTAL)).getStatus());
		server.stop(0);
	}

	/** A recipe in the chapter with a line of 2 cups of each food, new foods of these names. */
	private static Recipe recipe(ServiceFactory factory, Chapter chapter, String title, String... foods)
	{
		Recipe recipe = new Recipe();
		recipe.setTitle(title);
		List<Ingredient> lines = new ArrayList<Ingredient>();
		for (String name : foods)
		{
			Food food = new Food();
			food.setName(name);
			factory.getIngredientService().createFoodItem(food, SyncOption.NO_SYNC);
			Ingredient line = new Ingredient();
			line.setFood(food);
			Amount amount = new Amount();
			amount.setQuantityString("2");
			Unit cup = new Unit();
			cup.setId(6L);
			amount.setUnit(cup);
			line.setAmount(amount);
			// Taking the size before the add numbers the lines from zero, e.g. Tomato 0 and Basil
			// 1.
			line.setDisplayOrder(lines.size());
			lines.add(line);
		}
		recipe.setIngredients(lines);
		// Each food is created before its line, so the recipe is saved with foods that already
		// exist in the workspace.
		return factory.getRecipeService().createRecipe(recipe, chapter, SyncOption.NO_SYNC);
	}

	static SyncContext context(CloudAccount account, SyncLease lease, SyncType type)
	{
		// Both directions and the standard kind are used for every context in this test; only the
		// sync type varies.
		return SyncContext.initialize(account, lease, null, type, SyncDirection.BOTH, SyncKind.STANDARD);
	}

	/** The status's name; an exception the sync ended with is printed. */
	static String status(SyncResult result)
	{
		// Printing the stack trace first means a failed sync shows its cause even though only the
		// status name is compared.
		if (result.hasException()) result.getException().printStackTrace();
		return result.getStatus().name();
	}

	/** Runs {@link CloudSyncChild} on its own workspace and returns the JSON line it prints. */
	private static JsonObject child(int port, String... uuids) throws Exception
	{
		// Argument order: the server port, then the uuids as passed (cook book, chapter, recipe,
		// category, menu, group, label, leek recipe), then the proxy port.
		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(port));
		args.addAll(Arrays.asList(uuids));
		// Each call starts a new HTTPS server and CONNECT proxy; the child is given the proxy's
		// port.
		args.add(String.valueOf(CloudServer.startHttpsProxy()));
		// Merging stderr into stdout lets one reader drain both streams, so the child never blocks
		// on a full error pipe.
		ProcessBuilder builder = TestHost.java(CloudSyncChild.class, args.toArray(new String[0])).redirectErrorStream(true);
		Process process = builder.start();
		JsonObject result = null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		// The loop ends at end of stream, which comes when the child closes its output; every
		// other line is echoed with a prefix.
		for (String line = reader.readLine(); line != null; line = reader.readLine())
		{
			// If the child prints several result lines, the last one wins.
			if (line.startsWith(CloudSyncChild.RESULT)) result = JsonParser.parseString(line.substring(CloudSyncChild.RESULT.length())).getAsJsonObject();
			else System.out.println("child> " + line);
		}
		process.waitFor();
		// A child that dies before printing its result fails here with this message instead of a
		// NullPointerException in the asserts.
		assertNotNull("the child printed no result", result);
		return result;
	}
}
