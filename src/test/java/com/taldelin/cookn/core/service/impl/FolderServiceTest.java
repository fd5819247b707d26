/*
 * Exercises the folder service on chapters, the folders that sit under a cook book, and on moving
 * and copying recipes between them. One host and service are held in static fields set once before
 * all tests and shared. Each test therefore makes its own cook book with createBook and checks
 * chapter order by reading titles back through chapters. Chapter order follows the display
 * ordinal, not creation order, and lookups by unknown ids or names return null rather than
 * throwing.
 */
package com.taldelin.cookn.core.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.DescriptorType;
import com.taldelin.cookn.core.model.Folder;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.service.CookBookService;
import com.taldelin.cookn.core.service.FolderService;
import com.taldelin.cookn.core.service.RecipeService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.host.TestHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class FolderServiceTest
{
	/**
	 * Set once in startHost and shared by every test; tests stay apart by working only in cook
	 * books they create themselves.
	 */
	private static ServiceFactory factory;
	private static FolderService folders;

	@BeforeClass
	public static void startHost() throws Exception
	{
		factory = TestHost.start();
		folders = factory.getFolderService();
	}

	/**
	 * Creates a cook book with display ordinal 1 and returns the id that createCookBook gives
	 * back, which callers pass on as the chapter parent.
	 */
	private static long createBook(String title)
	{
		CookBook book = new CookBook();
		book.setTitle(title);
		book.setDisplayOrdinal(1.);
		return factory.getCookBookService().createCookBook(book, false, SyncOption.NO_SYNC);
	}

	/**
	 * Relies on createFolder filling in the id and uuid of the passed Folder, since the tests read
	 * both from the returned object.
	 */
	private static Folder createChapter(String title, long bookId, double order)
	{
		Folder chapter = new Folder();
		chapter.setTitle(title);
		chapter.setDisplayOrdinal(order);
		folders.createFolder(chapter, bookId, SyncOption.NO_SYNC);
		return chapter;
	}

	/** titles of the chapters of a cook book, in display order */
	private static List<String> chapters(long bookId)
	{
		List<String> titles = new ArrayList<String>();
		for (Folder chapter : folders.findAllFoldersWithParent(bookId))
			titles.add(chapter.getTitle());
		return titles;
	}

	@Test
	public void createsFindsRenamesAndReordersChapters()
	{
		long bookId = createBook("Party Food");
		Folder mains = createChapter("Mains", bookId, 2.);
		Folder starters = createChapter("Starters", bookId, 1.);

		// Starters was created second but has ordinal 1 against 2 for Mains, so it is listed
		// first; the maximum ordinal is the 2 of Mains.
		assertEquals("[Starters, Mains]", chapters(bookId).toString());
		assertEquals(2., folders.getMaxDisplayOrderOfChapterInCookBook(bookId), 0.);
		Folder read = folders.findFolder(mains.getId());
		assertEquals(DescriptorType.CHAPTER, read.getContentType());
		assertEquals(Long.valueOf(bookId), read.getParentId());
		// The same chapter is reached by title within its book, by uuid, and upward to its book's
		// title.
		assertEquals(mains.getId(), folders.findChapterByName("Mains", bookId).getId());
		assertEquals(mains.getId(), folders.findChapterByUuid(mains.getUuid()).getId());
		assertEquals("Party Food", folders.findCookBookForFolder(mains.getId()).getTitle());

		read.setTitle("Main Courses");
		assertEquals(1, folders.updateFolder(read, SyncOption.NO_SYNC));
		// Moving Starters to 3 places it after Mains at 2, so the renamed chapter now comes first.
		assertEquals(1, folders.updateChapterDisplayOrder(starters, 3., SyncOption.NO_SYNC));
		assertEquals("[Main Courses, Starters]", chapters(bookId).toString());
	}

	@Test
	public void cookBookWithoutChaptersHasNoMaxOrderAndUnknownNamesFindNothing()
	{
		long bookId = createBook("Empty Shelf");

		// With no chapters the maximum ordinal is null, not zero, so callers must check it before
		// unboxing.
		assertNull(folders.getMaxDisplayOrderOfChapterInCookBook(bookId));
		assertNull(folders.findChapterByName("Nothing", bookId));
		// 987654 is an id assumed absent from the store, so the lookup returns null.
		assertNull(folders.findFolder(987654L));
		assertEquals(0, chapters(bookId).size());
	}

	@Test
	public void movesChapterToAnotherCookBook()
	{
		long from = createBook("Old Book");
		long to = createBook("New Book");
		Folder chapter = createChapter("Sauces", from, 1.);

		// updateChapterParent reports one changed row; afterwards the chapter is listed only under
		// the new book.
		assertEquals(1, folders.updateChapterParent(chapter, to, SyncOption.NO_SYNC));

		assertEquals("[]", chapters(from).toString());
		assertEquals("[Sauces]", chapters(to).toString());
	}

	@Test
	public void deletesChapter()
	{
		long bookId = createBook("Drinks");
		Folder tea = createChapter("Tea", bookId, 1.);
		createChapter("Coffee", bookId, 2.);

		// deleteFolder reports one row; the sibling chapter stays in place.
		assertEquals(1, folders.deleteFolder(tea, SyncOption.NO_SYNC));

		assertNull(folders.findFolder(tea.getId()));
		assertEquals("[Coffee]", chapters(bookId).toString());
	}

	@Test
	public void movesAndCopiesRecipeBetweenChapters()
	{
		RecipeService recipes = factory.getRecipeService();
		long bookId = createBook("Baking");
		Folder cakes = createChapter("Cakes", bookId, 1.);
		Folder cookies = createChapter("Cookies", bookId, 2.);
		Recipe recipe = new Recipe();
		recipe.setTitle("Shortbread");
		recipe.setInstructions("Rub, press, bake.");
		recipe.setCookTime(20);
		recipe.setCookTimeString("20 min");
		recipe.setPrepTime(10);
		recipe.setPrepTimeString("10 min");
		recipes.createRecipe(recipe, cakes, SyncOption.NO_SYNC);

		// The move gives the recipe display order 4 in Cookies; the copy passes null there and is
		// listed after the moved original.
		folders.moveRecipe(recipe.getId(), cookies.getId(), 4., SyncOption.NO_SYNC);
		Long copyId = folders.copyRecipe(recipe.getId(), cookies.getId(), null, SyncOption.NO_SYNC);

		assertEquals(0, recipes.findRecipesByChapterId(cakes.getId()).size());
		List<String> titles = new ArrayList<String>();
		for (RecipeDescriptor desc : recipes.findRecipesByChapterId(cookies.getId()))
			titles.add(desc.getTitle());
		// A copy in the same chapter gets the suffix _copy1 on its title and keeps the
		// instructions of its source.
		assertEquals("[Shortbread, Shortbread_copy1]", titles.toString());
		assertEquals("Rub, press, bake.", recipes.findRecipe(copyId).getInstructions());
	}

	@Test
	public void findsChaptersByPartOfTheirExternalId()
	{
		long bookId = createBook("Imports");
		for (String externalId : new String[] {"import-abc-1", "import-xyz-2"})
		{
			Folder chapter = new Folder();
			chapter.setTitle(externalId);
			chapter.setExternalId(externalId);
			folders.createFolder(chapter, bookId, SyncOption.NO_SYNC);
		}

		// Matching is by substring of the external id: abc matches import-abc-1 and not
		// import-xyz-2.
		List<Folder> found = folders.findChaptersByExternalIdContainingValue("abc");

		assertEquals(1, found.size());
		assertEquals("import-abc-1", found.get(0).getExternalId());
	}
}
