/*
 * Checks that the kitchen view API, which returns JSON text, follows each change made through the
 * cook book, folder and recipe services. The test builds a cook book with one chapter, lists the
 * chapter, adds two recipes and lists them, then reads one recipe in full. It renames one recipe,
 * deletes the other and lists the chapter again. Each answer is parsed with the program's own
 * JsonObject before it is checked.
 */
package com.taldelin.cookn.core.support;

import static org.junit.Assert.assertEquals;

import com.taldelin.cookn.core.json.JsonArray;
import com.taldelin.cookn.core.json.JsonObject;
import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.Folder;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.service.RecipeService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.host.TestHost;

import org.junit.Test;

public class KitchenViewAPITest
{
	@Test
	public void cookBooksChaptersAndRecipesFollowEachStep() throws Exception
	{
		ServiceFactory factory = TestHost.start();
		RecipeService recipes = factory.getRecipeService();
		// The API is created directly; it reads the data that the services started just above have
		// stored.
		KitchenViewAPI api = new KitchenViewAPI();
		CookBook book = new CookBook();
		book.setTitle("Weekday Meals");
		long bookId = factory.getCookBookService().createCookBook(book, false, SyncOption.NO_SYNC);
		Folder chapter = new Folder();
		chapter.setTitle("Pasta");
		factory.getFolderService().createFolder(chapter, bookId, SyncOption.NO_SYNC);

		JsonObject chapters = new JsonObject(api.getChaptersForCookBook(bookId));
		assertEquals(1, chapters.getAsInt("count"));
		assertEquals("Pasta", chapters.getAsJsonArray("chapters").getAsJsonObject(0).getAsString("title"));

		Recipe carbonara = new Recipe();
		carbonara.setTitle("Carbonara");
		carbonara.setInstructions("Boil the pasta.\nStir in the eggs.");
		carbonara.setServes(2);
		recipes.createRecipe(carbonara, chapter, SyncOption.NO_SYNC);
		Recipe pesto = new Recipe();
		pesto.setTitle("Pesto");
		recipes.createRecipe(pesto, chapter, SyncOption.NO_SYNC);
		// The recipes are listed in the order they were created, and each listing also carries the
		// title of its cook book.
		JsonObject listed = new JsonObject(api.getRecipesForChapter(chapter.getId()));
		assertEquals(2, listed.getAsInt("count"));
		assertEquals("Weekday Meals", listed.getAsJsonObject("cookBook").getAsString("title"));
		JsonArray array = listed.getAsJsonArray("recipes");
		assertEquals("Carbonara", array.getAsJsonObject(0).getAsString("title"));
		assertEquals("Pesto", array.getAsJsonObject(1).getAsString("title"));

		JsonObject recipe = new JsonObject(api.getRecipe(carbonara.getId(), false));
		assertEquals("Pasta", recipe.getAsJsonObject("chapter").getAsString("title"));
		assertEquals("Weekday Meals", recipe.getAsJsonObject("cookBook").getAsString("title"));
		// In the full recipe the title sits under "name", not "title". The instructions text with
		// one line break comes back as an array of 2 steps.
		assertEquals("Carbonara", recipe.getAsJsonObject("recipe").getAsString("name"));
		assertEquals(2, recipe.getAsJsonObject("recipe").getAsInt("serves"));
		assertEquals(2, recipe.getAsJsonObject("recipe").getAsJsonArray("instructions").length());

		carbonara.setTitle("Spaghetti Carbonara");
		// The null second argument passes no chapter to the update; the new listing below still
		// finds the recipe in its chapter.
		recipes.updateRecipe(carbonara, null, SyncOption.NO_SYNC);
		recipes.deleteRecipe(pesto, SyncOption.NO_SYNC);
		listed = new JsonObject(api.getRecipesForChapter(chapter.getId()));
		assertEquals(1, listed.getAsInt("count"));
		assertEquals("Spaghetti Carbonara", listed.getAsJsonArray("recipes").getAsJsonObject(0).getAsString("title"));
		// an unknown recipe gives an empty recipe object and empty chapter and cook book objects
		assertEquals("{\"version\":1,\"cookBook\":{},\"chapter\":{},\"recipe\":{}}", api.getRecipe(987654L, false).replace(" ", ""));
	}
}
