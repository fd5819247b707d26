/*
 * Tests CategoryService on one started host. createRecipes makes a cook book, a Sweets chapter and
 * two recipes, Cake and Pie, once for the class, and every test shares them. Categories order
 * their recipes by a display ordinal kept per membership. Smart folders, named by
 * CategoryServiceImpl constants, order their members by view count, viewed date or created date
 * instead. Since the host and recipes persist across tests, the recently added tests depend on
 * which folder exists first, and one test calls the other to get its members.
 */
package com.taldelin.cookn.core.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taldelin.cookn.core.model.Category;
import com.taldelin.cookn.core.model.Chapter;
import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.service.CategoryService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.host.TestHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Categories, their members and the smart folders.
 */
public class CategoryServiceTest
{
	/**
	 * Set once in createRecipes; changes made by one test stay visible to the tests that follow.
	 */
	private static CategoryService categories;
	private static Recipe cake;
	private static Recipe pie;
	private static Chapter chapter;

	@BeforeClass
	public static void createRecipes() throws Exception
	{
		ServiceFactory factory = TestHost.start();
		categories = factory.getCategoryService();
		CookBook book = new CookBook();
		book.setTitle("Family Book");
		long bookId = factory.getCookBookService().createCookBook(book, false, SyncOption.NO_SYNC);
		chapter = new Chapter();
		chapter.setTitle("Sweets");
		factory.getFolderService().createFolder(chapter, bookId, SyncOption.NO_SYNC);
		cake = recipe(factory, "Cake", chapter);
		pie = recipe(factory, "Pie", chapter);
	}

	private static Recipe recipe(ServiceFactory factory, String title, Chapter chapter)
	{
		Recipe recipe = new Recipe();
		recipe.setTitle(title);
		recipe.setServes(4);
		return factory.getRecipeService().createRecipe(recipe, chapter, SyncOption.NO_SYNC);
	}

	private static List<String> titles(List<RecipeDescriptor> recipes)
	{
		List<String> titles = new ArrayList<String>();
		for (RecipeDescriptor recipe : recipes)
		{
			titles.add(recipe.getTitle());
		}
		return titles;
	}

	private static Category category(String title, double order)
	{
		Category category = new Category();
		category.setTitle(title);
		// The ordinal orders categories in findAllCategories: Soups at 1.0 comes before Desserts
		// at 3.0.
		category.setDisplayOrdinal(order);
		return category;
	}

	@Test
	public void categoryHoldsRecipesInOrder()
	{
		Category desserts = categories.createCategory(category("Desserts", 3.0), SyncOption.NO_SYNC);
		categories.createCategory(category("Soups", 1.0), SyncOption.NO_SYNC);
		// A stored category reads back with type 6 and a 36-character uuid.
		assertEquals(Integer.valueOf(6), categories.findCategory(desserts.getId()).getType());
		assertEquals(36, desserts.getUuid().length());
		List<String> all = new ArrayList<String>();
		for (Category category : categories.findAllCategories())
		{
			all.add(category.getTitle());
		}
		assertEquals(Arrays.asList("Soups", "Desserts"), all);
		assertEquals(3.0, categories.findMaxDisplayOrderForCategory(), 0);
		assertEquals(desserts.getId(), categories.findCategoryByName("Desserts").getId());
		assertEquals("Desserts", categories.findCategoryByUuid(desserts.getUuid()).getTitle());
		assertNull(categories.findCategoryByName("Drinks"));

		categories.addRecipeToCategory(cake, desserts, null, 2.0, SyncOption.NO_SYNC);
		// Each membership has its own ordinal and uuid. Cake gets 2.0 and no uuid is given for it;
		// Pie gets 1.0 and member-pie, so Pie is listed first.
		categories.addRecipeToCategory(pie, desserts, "member-pie", 1.0, SyncOption.NO_SYNC);
		assertEquals(Arrays.asList("Pie", "Cake"), titles(categories.findRecipesForCategory(desserts.getId())));
		assertEquals("member-pie", categories.findUuidOfRecipeInCategory(pie.getId(), desserts.getId()));
		assertEquals(cake.getId(), categories.findRecipeIdAvailableInCategory(desserts.getId(), cake.getId()));
		assertEquals("Desserts", categories.findCategoriesForRecipe(cake.getId()).iterator().next().getTitle());

		// no order given: the pie goes after the highest order in the category (2.0 + 1)
		categories.updateRecipeDisplayOrderInCategory(pie, desserts, null, SyncOption.NO_SYNC);
		// Pie now sorts after Cake, and the lowest ordinal left in the category is Cake's 2.0.
		assertEquals(Arrays.asList("Cake", "Pie"), titles(categories.findRecipesForCategory(desserts.getId())));
		assertEquals(2.0, categories.findMinDisplayOrderForRecipeInCategory(desserts.getId()), 0);

		// Removal returns the row count: 1 the first time, 0 once the membership is gone.
		assertEquals(1, categories.removeRecipeFromCategory(cake, desserts, SyncOption.NO_SYNC));
		assertEquals(0, categories.removeRecipeFromCategory(cake, desserts, SyncOption.NO_SYNC));
		assertEquals(Arrays.asList("Pie"), titles(categories.findRecipesForCategory(desserts.getId())));

		desserts.setTitle("Puddings");
		// storeCategory returns 1 for the renamed row, and the same id reads back with the new
		// title.
		assertEquals(1, categories.storeCategory(desserts, SyncOption.NO_SYNC));
		assertEquals(desserts.getId(), categories.findCategory(desserts.getId()).getId());
		assertEquals("Puddings", categories.findCategory(desserts.getId()).getTitle());
	}

	@Test
	public void viewedRecipesShowInSmartFolders()
	{
		// no smart folder yet: the lists are empty
		assertTrue(categories.findMostViewedRecipes().isEmpty());

		// Smart folders are created under these names, are later found by them, and read back with
		// type 8.
		Category mostViewed = categories.createSmartFolder(category(CategoryServiceImpl.MOST_VIEWED_RECIPES, 0), SyncOption.NO_SYNC);
		Category recent = categories.createSmartFolder(category(CategoryServiceImpl.MOST_RECENTLY_VIEWED, 1), SyncOption.NO_SYNC);
		assertEquals(Integer.valueOf(8), categories.findSmartFolderById(mostViewed.getId()).getType());
		assertEquals(mostViewed.getId(), categories.findSmartFolderByName(CategoryServiceImpl.MOST_VIEWED_RECIPES).getId());
		for (Recipe recipe : Arrays.asList(cake, pie))
		{
			categories.addRecipeToCategory(recipe, mostViewed, null, 0.0, SyncOption.NO_SYNC);
			categories.addRecipeToCategory(recipe, recent, null, 0.0, SyncOption.NO_SYNC);
		}
		categories.updateRecipeViewCountInCategory(cake, mostViewed, 2, SyncOption.NO_SYNC);
		categories.updateRecipeViewCountInCategory(pie, mostViewed, 5, SyncOption.NO_SYNC);
		categories.updateRecipeViewedDateInCategory(cake, recent, 2000L, SyncOption.NO_SYNC);
		// View counts 2 and 5 put Pie before Cake in the most viewed list. Viewed dates 2000 and
		// 1000 put Cake before Pie in the recently viewed list, newest first.
		categories.updateRecipeViewedDateInCategory(pie, recent, 1000L, SyncOption.NO_SYNC);

		assertEquals(Arrays.asList("Pie", "Cake"), titles(categories.findMostViewedRecipes()));
		assertEquals(Arrays.asList(pie.getId(), cake.getId()), categories.findMostViewedRecipeIds());
		assertEquals(Integer.valueOf(5), categories.findRecipeViewCountInSmartFolder(pie.getId(), mostViewed.getId()));
		assertEquals(Arrays.asList("Cake", "Pie"), titles(categories.findMostRecentlyViewedRecipes()));
		assertEquals(Arrays.asList(cake.getId(), pie.getId()), categories.findMostRecentlyViewedRecipeIds());

		// Clearing removes the folder's 2 members and leaves the recently viewed folder's 2
		// members in place.
		assertEquals(2, categories.clearSmartFolderHistory(mostViewed.getId()));
		assertTrue(categories.findMostViewedRecipes().isEmpty());
		assertEquals(2, categories.findMostRecentlyViewedRecipes().size());
	}

	@Test
	public void recentlyAddedListsNewestFirst()
	{
		Category added = categories.createSmartFolder(category(CategoryServiceImpl.RECENTLY_ADDED_RECIPES, 2), SyncOption.NO_SYNC);
		categories.addRecipeToCategory(pie, added, null, 0.0, SyncOption.NO_SYNC);
		categories.addRecipeToCategory(cake, added, null, 0.0, SyncOption.NO_SYNC);
		categories.updateRecipeCreatedDateInCategory(pie, added, 300L, SyncOption.NO_SYNC);
		// Created dates 300 for Pie and 100 for Cake give newest first: Pie, then Cake.
		categories.updateRecipeCreatedDateInCategory(cake, added, 100L, SyncOption.NO_SYNC);
		assertEquals(Arrays.asList(pie.getId(), cake.getId()), categories.findRecentlyAddedRecipeIds());
	}

	@Test
	public void recentlyAddedOfAChapterComeFromRecentlyAdded()
	{
		// the same members: whichever of the two tests runs first makes the folder found by name
		recentlyAddedListsNewestFirst();
		// The chapter form gives the same order, since both recipes sit in Sweets.
		assertEquals(Arrays.asList(pie.getId(), cake.getId()), categories.findRecentlyAddedRecipeIds(chapter.getId()));
	}

	@Test
	public void modifiedSinceATimeBeforeTheLastChange() throws Exception
	{
		long before = System.currentTimeMillis();
		// The create and the remove both come after before was taken, so the categories count as
		// modified since then.
		categories.removeCategory(categories.createCategory(category("Breads", 0.5), SyncOption.NO_SYNC), SyncOption.NO_SYNC);
		assertTrue(categories.wasModifiedSince(before));
		// The 2 ms sleep moves the clock past the last change, so the later time finds nothing
		// newer.
		Thread.sleep(2);
		assertFalse(categories.wasModifiedSince(System.currentTimeMillis()));
	}
}
