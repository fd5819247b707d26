/*
 * Tests CookBookService together with FolderService on one started host. The tests cover creating
 * books and chapters; lookups by id, uuid, title and chapter; titles holding quote and wildcard
 * characters; duplicate titles, renames and reordering; share and publish state; removal; moving
 * and copying chapters; the temporary import tables; and whether connections are given back.
 * Services are fetched once for the class, and books made by each test stay in the shared store.
 * Tests therefore use distinct titles and display orders and check relative shelf positions or
 * changes in counts, not exact contents.
 */
package com.taldelin.cookn.core.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.CookBookDescriptor;
import com.taldelin.cookn.core.model.DescriptorType;
import com.taldelin.cookn.core.model.Folder;
import com.taldelin.cookn.core.model.PublishState;
import com.taldelin.cookn.core.model.ShareState;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.persistence.exception.PersistenceException;
import com.taldelin.cookn.core.service.CookBookService;
import com.taldelin.cookn.core.service.FolderService;
import com.taldelin.cookn.host.TestHost;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class CookBookServiceTest
{
	private static CookBookService books;
	private static FolderService folders;

	@BeforeClass
	public static void startHost() throws Exception
	{
		books = TestHost.start().getBookShelfService();
		folders = TestHost.start().getFolderService();
	}

	private static CookBook createBook(String title, double order)
	{
		CookBook book = new CookBook();
		book.setTitle(title);
		book.setDisplayOrdinal(order);
		// The returned id is copied onto the object so later calls such as storeCookBook and
		// removeCookBook address this row.
		book.setId(books.createCookBook(book, false, SyncOption.NO_SYNC));
		return book;
	}

	private static long createChapter(String title, long bookId, double order)
	{
		Folder chapter = new Folder();
		chapter.setTitle(title);
		chapter.setDisplayOrdinal(order);
		// Only the new chapter's id is returned; the Folder object is not kept.
		return folders.createFolder(chapter, bookId, SyncOption.NO_SYNC);
	}

	/** titles of all cook books on the shelf, in shelf order */
	private static List<String> shelf()
	{
		List<String> titles = new ArrayList<String>();
		for (CookBook book : books.findAllCookBooks())
			titles.add(book.getTitle());
		return titles;
	}

	@Test
	public void createsCookBooksAndListsThemInDisplayOrder()
	{
		// A count taken before and after, since earlier tests may already have put books on the
		// shelf.
		int before = books.findCookBookCount();
		CookBook soups = createBook("Soups", 20.);
		CookBook breads = createBook("Breads", 10.);

		assertEquals(before + 2, books.findCookBookCount().intValue());
		List<String> titles = shelf();
		// Breads at order 10 must come before Soups at order 20, whatever else is on the shelf.
		assertTrue(titles.indexOf("Breads") >= 0 && titles.indexOf("Breads") < titles.indexOf("Soups"));
		assertTrue(books.findCookBookDisplayOrderMaxValue() >= 20.);

		CookBook read = books.findCookBook(soups.getId());
		assertEquals("Soups", read.getTitle());
		assertEquals(DescriptorType.COOK_BOOK, read.getContentType());
		assertEquals(20., read.getDisplayOrdinal(), 0.);
		assertEquals(soups.getUuid(), read.getUuid());
		assertEquals(breads.getId(), books.findCookBookByName("Breads").getId());
		assertEquals("Breads", books.findCookBookDescriptor(breads.getId()).getTitle());
		assertEquals(breads.getId(), books.findCookBookDescriptorByUuid(breads.getUuid()).getId());
		long chapterId = createChapter("Rolls", breads.getId(), 1.);
		assertEquals("Breads", books.findCookBookDescriptorByChapter(chapterId).getTitle());
	}

	@Test
	public void findsTitlesWithQuotesAndWildcardsLiterally()
	{
		// The title holds a quote, a % and an _. The nearby title differs only where those
		// characters are, so a lookup must treat them literally to find exactly one book.
		CookBook pies = createBook("Mom's 100% Best_Pies", 30.);
		createBook("Moms 100 BestXPies", 31.);

		assertEquals(pies.getId(), books.findCookBookByName("Mom's 100% Best_Pies").getId());
		assertEquals(1, books.findCookBookDescriptorsByName("Mom's 100% Best_Pies", null).size());
		// Passing the book's own id as the second argument leaves that book out, giving an empty
		// list.
		assertTrue(books.findCookBookDescriptorsByName("Mom's 100% Best_Pies", pies.getId()).isEmpty());
	}

	@Test
	public void emptyTitleIsStoredOnceThenRejectedAsDuplicate()
	{
		// An empty title is accepted once; the second create throws PersistenceException whose
		// message shows the title in brackets, here empty.
		CookBook empty = createBook("", 40.);
		assertEquals("", books.findCookBook(empty.getId()).getTitle());
		try
		{
			createBook("", 41.);
			fail("a second cook book with the same title was created");
		}
		catch (PersistenceException e)
		{
			assertEquals("Cookbook with the name [] already exists", e.getMessage());
		}
	}

	@Test
	public void renamesAndReordersCookBook()
	{
		CookBook book = createBook("Salads", 50.);
		createBook("Grill", 51.);
		book.setTitle("Summer Salads");

		assertEquals(1, books.storeCookBook(book, SyncOption.NO_SYNC));
		// Both updates return 1; order 52 puts the book right after Grill at 51.
		assertEquals(1, books.updateCookbookDisplayOrder(book, 52., SyncOption.NO_SYNC));

		assertNull(books.findCookBookByName("Salads"));
		List<String> titles = shelf();
		assertEquals(titles.indexOf("Grill") + 1, titles.indexOf("Summer Salads"));
		assertEquals(52., books.findCookBook(book.getId()).getDisplayOrdinal(), 0.);
	}

	@Test
	public void setsShareAndPublishStateAndProductUuid()
	{
		CookBook book = createBook("Shared Book", 60.);

		assertEquals(1, books.setCookbookShareState(book, ShareState.SHARED, SyncOption.NO_SYNC));
		// A null publish state reads back as PRIVATE.
		assertEquals(1, books.setCookbookPublishState(book, null, SyncOption.NO_SYNC));
		assertEquals(1, books.updateCookbookProductUuid(book, "product-1", SyncOption.NO_SYNC));

		CookBook read = books.findCookBook(book.getId());
		assertEquals(ShareState.SHARED, read.getShareState());
		assertEquals(PublishState.PRIVATE, read.getPublishState());
		assertEquals("product-1", read.getProductUuid());
	}

	@Test
	public void unknownIdFindsNothingAndUpdatesNothing()
	{
		CookBook ghost = new CookBook();
		ghost.setId(987654L);
		ghost.setTitle("Ghost");

		assertNull(books.findCookBook(987654L));
		assertNull(books.findCookBookDescriptor(987654L));
		assertNull(books.findCookBookByName("Ghost"));
		// An unknown id gives 0 from storeCookBook and null from copyChapter, without throwing.
		assertEquals(0, books.storeCookBook(ghost, SyncOption.NO_SYNC));
		assertNull(books.copyChapter(987654L, 1L, null, SyncOption.NO_SYNC));
	}

	@Test
	public void removesCookBookWithItsChapters()
	{
		CookBook book = createBook("Leftovers", 70.);
		long chapterId = createChapter("Monday", book.getId(), 1.);

		// The count is positive, and the book's chapter is removed along with it.
		assertTrue(books.removeCookBook(book, SyncOption.NO_SYNC) > 0);

		assertNull(books.findCookBook(book.getId()));
		assertNull(folders.findFolder(chapterId));
		assertTrue(!shelf().contains("Leftovers"));
	}

	@Test
	public void movesAndCopiesChapterBetweenCookBooks()
	{
		CookBook from = createBook("Cakes", 80.);
		CookBook to = createBook("Tarts", 81.);
		long chapterId = createChapter("Fruit", from.getId(), 1.);
		createChapter("Custard", to.getId(), 1.);

		// The chapter moves to Tarts at order 2, after Custard at 1. Copying it to Cakes at order
		// 5 then gives a new folder with its own uuid, while the original stays in Tarts.
		books.moveChapter(chapterId, to.getId(), 2., SyncOption.NO_SYNC);
		Long copyId = books.copyChapter(chapterId, from.getId(), 5., SyncOption.NO_SYNC);

		List<String> titles = new ArrayList<String>();
		for (Folder chapter : folders.findAllFoldersWithParent(to.getId()))
			titles.add(chapter.getTitle());
		assertEquals("[Custard, Fruit]", titles.toString());
		Folder copy = folders.findFolder(copyId);
		assertEquals("Fruit", copy.getTitle());
		assertEquals(from.getId(), copy.getParentId());
		assertEquals(5., copy.getDisplayOrdinal(), 0.);
		assertTrue(!copy.getUuid().equals(folders.findFolder(chapterId).getUuid()));
	}

	@Test
	public void listsCountsAndClearsTemporaryCookBooksAndChapters() throws Exception
	{
		// Rows go into the temp tables through a plain JDBC connection from the service, which is
		// closed in finally to give it back.
		Connection connection = books.getConnection();
		try
		{
			// pooled connections may come back from iBATIS with auto-commit off
			connection.setAutoCommit(true);
			Statement statement = connection.createStatement();
			statement.executeUpdate("INSERT INTO DESCRIPTOR_TEMP (ID, TYPE, TITLE, DISPLAY_ORDER) VALUES (501, 1, 'Imported', 1)");
			statement.executeUpdate("INSERT INTO COOKBOOK_TEMP (ID, PRODUCT_UUID) VALUES (501, 'p-501')");
			// Chapters 502 and 503 both have parent 501, with orders 2 and 1, so
			// findAllTempChapters lists First before Second.
			statement.executeUpdate("INSERT INTO DESCRIPTOR_TEMP (ID, TYPE, TITLE, DISPLAY_ORDER, PARENT_ID) VALUES (502, 2, 'Second', 2, 501)");
			statement.executeUpdate("INSERT INTO DESCRIPTOR_TEMP (ID, TYPE, TITLE, DISPLAY_ORDER, PARENT_ID) VALUES (503, 2, 'First', 1, 501)");
			statement.close();
		}
		finally
		{
			connection.close();
		}

		CookBook imported = books.findAllTempCookBooks().iterator().next();
		assertEquals("Imported", imported.getTitle());
		assertEquals("p-501", imported.getProductUuid());
		assertEquals(2, folders.findTempChaptersCount());
		assertEquals("First", folders.findAllTempChapters(501).get(0).getTitle());

		// Clearing empties both the temp cook book table and the temp chapter table.
		books.clearTemporaryTables();

		assertTrue(books.findAllTempCookBooks().isEmpty());
		assertEquals(0, folders.findTempChaptersCount());
	}

	@Test
	public void clearingTemporaryTablesGivesItsConnectionBack() throws Exception
	{
		// The session count is taken before and after five clears; an equal count shows each call
		// gave back the connection it used. sessions holds one connection itself in both readings,
		// so that one cancels out.
		int before = sessions();
		for (int i = 0; i < 5; i++)
			books.clearTemporaryTables();
		assertEquals(before, sessions());
	}

	private static int sessions() throws Exception
	{
		Connection connection = books.getConnection();
		try
		{
			// SYSTEM_SESSIONS has one row per open HSQLDB session, the counting connection
			// included.
			ResultSet count = connection.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SYSTEM_SESSIONS");
			count.next();
			return count.getInt(1);
		}
		finally
		{
			connection.close();
		}
	}
}
