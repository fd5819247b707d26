package com.taldelin.cookn.sync;

import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Menu;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.service.BrandService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncLease;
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

import java.util.Base64;

import org.eclipse.ui.PlatformUI;

/**
 * The second workspace of {@link CloudSyncTest}, in its own JVM: logs in to the account as a second
 * device, down-syncs everything (the theme through the theme library, the server as proxy, and a
 * stand-in extension plug-in), reports what it got (one JSON line after {@link #RESULT}), renames
 * the recipe, deletes the menu and the second recipe and syncs that up. Arguments: server port,
 * then the uuids of the cook book, chapter, recipe, category, menu, food group, menu label and
 * second recipe, then the port of the server's https proxy.
 */
public final class CloudSyncChild
{
	static final String RESULT = "RESULT ";

	public static void main(String[] args) throws Exception
	{
		try
		{
			run(args);
		}
		finally
		{
			System.exit(0);
		}
	}

	private static void run(String[] args) throws Exception
	{
		System.setProperty("cookn_cloud_host", "localhost:" + args[0]);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", args[0]);
		System.setProperty("https.proxyHost", "localhost");
		System.setProperty("https.proxyPort", args[9]);
		CloudServer.trustStandIn();
		ServiceFactory factory = TestHost.start();
		TestHost.installExtension("");
		SyncService sync = factory.getSyncService();
		CloudAccount account = sync.login("sync@example.com", "pw", true);
		// both workspaces run on one machine, whose device id is the same: register as another device
		factory.getCloudAccountMgmtClient().registerDevice(account.getAccountId(), account.getPasswordSaltedHash(), "second-device", null, null);
		account = sync.storeCloudAccount(new CloudAccount.Builder(account).deviceId("second-device").build());
		SyncLease lease = sync.requestSyncLease();
		// the initial down-sync blanks the boards stored before it
		PlatformUI.getPreferenceStore().putValue("pinterest_all_boards", "Stale");
		JsonObject out = new JsonObject();
		// the optimized kind: everything is fetched into the local cache first, then processed
		SyncContext down = SyncContext.initialize(account, lease, null, SyncType.FULL, SyncDirection.BOTH, SyncKind.OPTIMIZED);
		out.addProperty("down", CloudSyncTest.status(sync.initialDownSync(down)));
		// the background media job fetches the queued images and returns null
		sync.mediaBackgroundDownSync(down);
		out.addProperty("bookTitle", factory.getCookBookService().findCookBookDescriptorByUuid(args[1]).getTitle());
		out.addProperty("chapterTitle", factory.getFolderService().findChapterByUuid(args[2]).getTitle());
		RecipeDescriptor recipe = factory.getRecipeService().findRecipeDescriptorByUuid(args[3]);
		out.addProperty("recipeTitle", recipe.getTitle());
		out.addProperty("ingredients", factory.getRecipeService().findRecipe(recipe.getId()).getIngredients().size());
		RecipeDescriptor leeks = factory.getRecipeService().findRecipeDescriptorByUuid(args[8]);
		out.addProperty("leekTitle", leeks.getTitle());
		out.addProperty("leekIngredients", factory.getRecipeService().findRecipe(leeks.getId()).getIngredients().size());
		out.addProperty("image", Base64.getEncoder().encodeToString(factory.getMediaService().findImage(recipe.getId(), 4L).getMediaData()));
		out.addProperty("categoryTitle", factory.getCategoryService().findCategoryByUuid(args[4]).getTitle());
		out.addProperty("categoryRecipes", factory.getCategoryService().findRecipesForCategory(factory.getCategoryService().findCategoryByUuid(args[4]).getId()).size());
		Menu menu = factory.getMenuPlannerService().getMenuByUuid(args[5]);
		out.addProperty("menuTitle", menu.getTitle());
		BrandService brands = factory.getBrandService();
		out.addProperty("groupName", brands.findGroupByUuid(args[6]).getName());
		Brand brand = brands.findBrandsByFoodId(factory.getIngredientService().findFoodByName("Tomato").get(0).getId()).get(0);
		out.addProperty("brandUuid", brand.getUuid());
		out.addProperty("brandName", brand.getName());
		out.addProperty("calories", brands.findBrand(brand.getId()).getNutrients().iterator().next().getQuantityString());
		out.addProperty("labelText", factory.getMenuPlannerService().getLabelByUuid(args[7]).getLabelText());
		ThemeService themes = factory.getThemeService();
		out.addProperty("themeStyle", themes.getThemeByName("Harvest").getThemeFile("style.css").getTextContent());
		out.addProperty("bookTheme", themes.getThemeForDescriptor(factory.getCookBookService().findCookBookDescriptorByUuid(args[1]).getId()).getDisplayName());
		out.addProperty("allBoards", PlatformUI.getPreferenceStore().getString("pinterest_all_boards"));
		out.addProperty("boards", PlatformUI.getPreferenceStore().getString("pinterest_boards"));

		recipe.setTitle("Tomato Soup with Basil");
		factory.getRecipeService().updateRecipeDescriptor(recipe, SyncOption.SYNC);
		factory.getMenuPlannerService().deleteMenu(menu, SyncOption.SYNC);
		factory.getRecipeService().deleteRecipe(leeks, SyncOption.SYNC);
		out.addProperty("incremental", CloudSyncTest.status(sync.incrementalSync(CloudSyncTest.context(account, lease, SyncType.INCREMENTAL))));
		System.out.println(RESULT + out);
	}
}
