/*
 * Exercises the recipe service against one cook book created once before all tests and shared
 * through static fields; each test adds its own chapters. The recipe helper builds a recipe with
 * one line of 1 cup per food name and saves it with createRecipe, and search wraps searchRecipess
 * with every filter open. The tests check creation and counts, lines read back, title and
 * ingredient search with its narrowing filters, and lookups by uuid and external id. They also
 * cover display order, moving, rating, names that hold a quote, category links removed with a
 * recipe or category, and lookups of unknown ids.
 */
package com.taldelin.cookn.core.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.Category;
import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.Folder;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.service.CategoryService;
import com.taldelin.cookn.core.service.IngredientService;
import com.taldelin.cookn.core.service.RecipeService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.host.TestHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecipeServiceTest
{
	/**
	 * Shared by every test through the one static factory, so recipes added by one test are
	 * visible to the others; counts are therefore taken relative to before values.
	 */
	private static ServiceFactory factory;
	private static RecipeService recipes;
	private static long bookId;

	@BeforeClass
	public static void start() throws Exception
	{
		factory = TestHost.start();
		recipes = factory.getRecipeService();
		CookBook book = new CookBook();
		book.setTitle("Family Book");
		bookId = factory.getCookBookService().createCookBook(book, false, SyncOption.NO_SYNC);
	}

	/**
	 * Creates a chapter in the shared cook book with no display ordinal; createFolder fills in its
	 * id.
	 */
	static Folder chapter(String title)
	{
		Folder chapter = new Folder();
		chapter.setTitle(title);
		factory.getFolderService().createFolder(chapter, bookId, SyncOption.NO_SYNC);
		return chapter;
	}

	/** A recipe whose ingredients are "1 cup" of each food, created in the chapter. */
	static Recipe recipe(Folder chapter, String title, String... foods)
	{
		IngredientService ingredients = factory.getIngredientService();
		Recipe recipe = new Recipe();
		recipe.setTitle(title);
		recipe.setInstructions("Mix.\nServe.");
		List<Ingredient> lines = new ArrayList<Ingredient>();
		for (String name : foods) {
			Food food = new Food();
			food.setName(name);
			// Each call makes a new Food object for every name, so a name used by two recipes goes
			// through createFoodItem twice.
			ingredients.createFoodItem(food, SyncOption.NO_SYNC);
			Ingredient line = new Ingredient();
			line.setFood(food);
			Amount amount = new Amount();
			amount.setQuantityString("1");
			Unit cup = new Unit();
			// Only the id is set; the first test shows unit 6 reading back with the name cup.
			cup.setId(6L);
			amount.setUnit(cup);
			line.setAmount(amount);
			// Display order follows position in the list: 0, 1, 2 for three foods.
			line.setDisplayOrder(lines.size());
			lines.add(line);
		}
		recipe.setIngredients(lines);
		// Returns the recipe that createRecipe gives back; tests take its id and uuid from it.
		return recipes.createRecipe(recipe, chapter, SyncOption.NO_SYNC);
	}

	static List<String> titles(List<RecipeDescriptor> descriptors)
	{
		List<String> titles = new ArrayList<String>();
		for (RecipeDescriptor descriptor : descriptors) {
			titles.add(descriptor.getTitle());
		}
		return titles;
	}

	static List<RecipeDescriptor> search(String allWords, boolean titleOnly)
	{
		// Fills only the all-words term and leaves the other text filters empty, the flag false,
		// the lowest rank 0 and both time limits at 100000; the last argument limits matching to
		// titles.
		return recipes.searchRecipess(allWords, "", "", "", "", "", false, 0, 100000, 100000, titleOnly);
	}

	@Test
	public void createFindUpdateCopyAndDeleteRecipesInAChapter()
	{
		int before = recipes.selectRecipesCount();
		int ingredientsBefore = factory.getIngredientService().selectIngredientsCount();
		Folder soups = chapter("Soups");
		Recipe tomato = recipe(soups, "Tomato Soup", "tomato", "onion", "basil");
		Recipe leek = recipe(soups, "Leek Soup", "leek", "potato", "cream");
		// Measured against the earlier counts: two recipes with three lines each, so two more
		// recipes and six more ingredients.
		assertEquals(before + 2, recipes.selectRecipesCount());
		assertEquals(ingredientsBefore + 6, factory.getIngredientService().selectIngredientsCount());

		Recipe found = recipes.findRecipe(tomato.getId());
		assertEquals("Tomato Soup", found.getTitle());
		assertEquals(soups.getId(), found.getParentId());
		List<String> foods = new ArrayList<String>();
		for (Ingredient line : found.getIngredients()) {
			foods.add(line.getAmount().getQuantityString() + " " + line.getAmount().getUnit().getName() + " " + line.getFood().getName());
		}
		// Lines come back in display order, with the unit name filled in from the unit id.
		assertEquals("[1 cup tomato, 1 cup onion, 1 cup basil]", foods.toString());
		assertEquals("Soups", recipes.findChapterOfRecipe(tomato.getId()).getTitle());
		// Listed in the order created; neither recipe was given a display order.
		assertEquals("[Tomato Soup, Leek Soup]", titles(recipes.findRecipesByChapterId(soups.getId())).toString());
		// The name lookup ignores case: tomato soup finds Tomato Soup.
		assertEquals(1, recipes.findRecipeByName("tomato soup").size());

		// title search and ingredient (food name) search
		assertEquals("[Leek Soup]", titles(search("leek", true)).toString());
		// potato is only a food of Leek Soup, so it matches when ingredients are searched and
		// finds nothing when the search is limited to titles.
		assertEquals("[Leek Soup]", titles(search("potato", false)).toString());
		assertEquals("[]", titles(search("potato", true)).toString());

		// update: new title, a line changed, one dropped
		found.setTitle("Roast Tomato Soup");
		found.setServes(4);
		List<Ingredient> lines = new ArrayList<Ingredient>(found.getIngredients());
		lines.get(0).setPreQualifier("ripe ");
		// Drops basil, the third line; the update removes its row, so the ingredient count falls
		// from plus 6 to plus 5.
		lines.remove(2);
		found.setIngredients(lines);
		recipes.updateRecipe(found, null, SyncOption.NO_SYNC);
		Recipe updated = recipes.findRecipe(tomato.getId());
		assertEquals("Roast Tomato Soup", updated.getTitle());
		assertEquals(Integer.valueOf(4), updated.getServes());
		// The update keeps the recipe in its chapter.
		assertEquals(soups.getId(), updated.getParentId());
		assertEquals(2, updated.getIngredients().size());
		// The first line read back is the one given the pre-qualifier, so line order is kept
		// through the update.
		assertEquals("ripe ", updated.getIngredients().iterator().next().getPreQualifier());
		assertEquals("[Roast Tomato Soup]", titles(search("roast", true)).toString());
		assertEquals(ingredientsBefore + 5, factory.getIngredientService().selectIngredientsCount());

		// copy into the same chapter, then delete the original
		Long copyId = factory.getFolderService().copyRecipe(leek.getId(), soups.getId(), null, SyncOption.NO_SYNC);
		Recipe copy = recipes.findRecipe(copyId);
		assertEquals("Leek Soup_copy1", copy.getTitle());
		assertEquals(3, copy.getIngredients().size());
		assertEquals(before + 3, recipes.selectRecipesCount());
		recipes.deleteRecipe(leek, SyncOption.NO_SYNC);
		assertNull(recipes.findRecipe(leek.getId()));
		assertEquals(before + 2, recipes.selectRecipesCount());
		assertEquals(ingredientsBefore + 5, factory.getIngredientService().selectIngredientsCount());
		assertEquals("[Roast Tomato Soup, Leek Soup_copy1]", titles(recipes.findRecipesByChapterId(soups.getId())).toString());
	}

	@Test
	public void emptySearchTermsFindEveryRecipe()
	{
		Folder stews = chapter("Stews");
		recipe(stews, "Bean Stew", "bean");
		// Empty search terms match every recipe, titles only or not, so the result size equals the
		// total count.
		assertEquals(recipes.selectRecipesCount(), search("", false).size());
		assertEquals(recipes.selectRecipesCount(), search("", true).size());
	}

	@Test
	public void searchNarrowsByUnwantedWordsChapterAndTimes()
	{
		Folder salads = chapter("Salads");
		Recipe green = recipe(salads, "Green Salad", "lettuce", "cucumber");
		Recipe egg = recipe(salads, "Egg Salad", "egg", "lettuce");
		egg.setPrepTime(10);
		egg.setCookTime(12);
		recipes.updateRecipe(egg, null, SyncOption.NO_SYNC);
		// Results are in title order here; the fifth text filter matches the cook book title and
		// the sixth the chapter title, both ignoring case.
		assertEquals("[Egg Salad, Green Salad]", titles(recipes.searchRecipess("lettuce", "", "", "", "", "salads", false, 0, 100000, 100000, false)).toString());
		// egg in the fourth text filter removes Egg Salad, whose title and one of its foods
		// contain that word.
		assertEquals("[Green Salad]", titles(recipes.searchRecipess("lettuce", "", "", "egg", "", "salads", false, 0, 100000, 100000, false)).toString());
		// Limits of 15 keep Egg Salad, at 10 and 12, and drop Green Salad, which has no times set.
		assertEquals("[Egg Salad]", titles(recipes.searchRecipess("", "", "", "", "family book", "salads", false, 0, 15, 15, false)).toString());
		// A prep limit of 5 is below Egg Salad's 10, and Green Salad drops out as in the call
		// above.
		assertEquals("[]", titles(recipes.searchRecipess("", "", "", "", "", "salads", false, 0, 5, 100000, false)).toString());
		// With the boolean flag set to true, neither salad is returned.
		assertEquals("[]", titles(recipes.searchRecipess("lettuce", "", "", "", "", "salads", true, 0, 100000, 100000, false)).toString());
		// Looks up by title within one chapter, ignoring case.
		assertEquals(green.getId(), recipes.findRecipesNameForGivenChapterId("green salad", salads.getId()).getId());
	}

	@Test
	public void findByUuidAndExternalIdReorderMoveAndRate()
	{
		Folder cakes = chapter("Cakes");
		Folder pies = chapter("Pies");
		Recipe apple = recipe(cakes, "Apple Cake", "apple");
		Recipe plum = recipe(cakes, "Plum Cake", "plum");
		assertEquals("Apple Cake", recipes.findRecipeDescriptorByUuid(apple.getUuid()).getTitle());

		RecipeDescriptor descriptor = recipes.findRecipeDescriptor(apple.getId());
		descriptor.setExternalId("pin-42");
		recipes.updateRecipeDescriptor(descriptor, SyncOption.NO_SYNC);
		assertEquals(apple.getId(), recipes.findRecipeDescriptorByExternalId("pin-42").getId());
		assertEquals(apple.getId(), recipes.findRecipeByExternalId("pin-42", cakes.getId()).getId());
		// The external id matches only within the given chapter; in Pies the same id finds
		// nothing.
		assertNull(recipes.findRecipeByExternalId("pin-42", pies.getId()));

		recipes.updateDisplayOrderForRecipe(2.0, apple, SyncOption.NO_SYNC);
		recipes.updateDisplayOrderForRecipe(1.0, plum, SyncOption.NO_SYNC);
		// With the new orders, Plum at 1.0 comes before Apple at 2.0.
		assertEquals("[Plum Cake, Apple Cake]", titles(recipes.findRecipesByChapterId(cakes.getId())).toString());
		assertEquals(2.0, recipes.getMaxDisplayOrder(cakes.getId()), 0.0);
		// A chapter with no recipes reports a maximum of 0.0, whereas the folder service returns
		// null for a book with no chapters.
		assertEquals(0.0, recipes.getMaxDisplayOrder(pies.getId()), 0.0);

		recipes.updateRecipeParent(plum, pies.getId(), SyncOption.NO_SYNC);
		assertEquals("[Plum Cake]", titles(recipes.findRecipesByChapterId(pies.getId())).toString());
		// rating: only the rated recipe passes a lowest rank of 4
		plum.setRank(5);
		recipes.updateRecipe(plum, null, SyncOption.NO_SYNC);
		assertEquals(Integer.valueOf(5), recipes.findRecipe(plum.getId()).getRank());
		// A lowest rank of 4 with empty terms keeps only Plum Cake at rank 5; the unrated recipes
		// drop out.
		assertEquals("[Plum Cake]", titles(recipes.searchRecipess("", "", "", "", "", "", false, 4, 100000, 100000, true)).toString());
	}

	@Test
	public void namesWithAQuoteAreFound()
	{
		Folder kitchen = chapter("Grandma's Kitchen");
		Recipe stew = recipe(kitchen, "Grandma's Beef Stew", "beef");
		recipe(kitchen, "Lemon Tart", "lemon");
		// A single quote in a name works for exact lookup, lookup within a chapter, copying and a
		// chapter-title search.
		assertEquals(1, recipes.findRecipeByName("Grandma's Beef Stew").size());
		assertEquals(stew.getId(), recipes.findRecipesNameForGivenChapterId("Grandma's Beef Stew", kitchen.getId()).getId());
		Long copyId = factory.getFolderService().copyRecipe(stew.getId(), kitchen.getId(), null, SyncOption.NO_SYNC);
		assertEquals("Grandma's Beef Stew_copy1", recipes.findRecipe(copyId).getTitle());
		assertEquals("[Grandma's Beef Stew, Grandma's Beef Stew_copy1, Lemon Tart]",
				titles(recipes.searchRecipess("", "", "", "", "", "grandma's kitchen", false, 0, 100000, 100000, true)).toString());
	}

	@Test
	public void membershipsGoWithTheirRecipeAndCategory()
	{
		CategoryService categories = factory.getCategoryService();
		Category added = new Category();
		added.setTitle(CategoryServiceImpl.RECENTLY_ADDED_RECIPES);
		added = categories.createSmartFolder(added, SyncOption.NO_SYNC);
		Category loaves = new Category();
		loaves.setTitle("Loaves");
		loaves = categories.createCategory(loaves, SyncOption.NO_SYNC);
		Folder breads = chapter("Breads");
		Recipe rye = recipe(breads, "Rye Bread", "rye");
		// The recipe joins both a smart folder carrying the recently-added title and an ordinary
		// category.
		categories.addRecipeToCategory(rye, added, null, 0.0, SyncOption.NO_SYNC);
		categories.addRecipeToCategory(rye, loaves, null, 0.0, SyncOption.NO_SYNC);

		recipes.deleteRecipe(rye, SyncOption.NO_SYNC);
		// Deleting the recipe removes it from both: the recently-added list and the recipe's
		// categories come back empty.
		assertEquals("[]", categories.findRecentlyAddedRecipeIds().toString());
		assertEquals("[]", categories.findCategoriesForRecipe(rye.getId()).toString());
		assertNull(categories.findRecipeIdAvailableInCategory(loaves.getId(), rye.getId()));

		categories.addRecipeToCategory(recipe(breads, "Spelt Bread", "spelt"), loaves, null, 0.0, SyncOption.NO_SYNC);
		categories.removeCategory(loaves, SyncOption.NO_SYNC);
		// After the category is removed, no recipes are listed under its id.
		assertEquals("[]", titles(categories.findRecipesForCategory(loaves.getId())).toString());
	}

	@Test
	public void updateWithoutIngredientListKeepsTheLines()
	{
		Recipe toast = recipe(chapter("Breakfast"), "Toast", "bread", "butter");
		Recipe edited = recipes.findRecipe(toast.getId());
		edited.setTitle("Buttered Toast");
		// A null ingredient list leaves the stored lines alone: both lines remain after the
		// update.
		edited.setIngredients(null);
		recipes.updateRecipe(edited, null, SyncOption.NO_SYNC);
		assertEquals("Buttered Toast", recipes.findRecipe(toast.getId()).getTitle());
		assertEquals(2, factory.getIngredientService().getAllIngredientsForRecipe(toast.getId()).size());
	}

	@Test
	public void unknownRecipeIdFindsNothing()
	{
		assertNull(recipes.findRecipe(987654L));
		assertNull(recipes.findRecipeDescriptor(987654L));
		assertNull(recipes.findChapterOfRecipe(987654L));
		// Single lookups return null for an unknown id, but the list lookup returns an empty list.
		assertNotNull(recipes.findAllRecipeDescsWithParent(987654L));
		assertEquals(0, recipes.findAllRecipeDescsWithParent(987654L).size());
	}
}
