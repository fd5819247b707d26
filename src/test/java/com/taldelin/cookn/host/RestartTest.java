package com.taldelin.cookn.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.service.CookBookService;

import java.io.File;

import org.junit.Test;

/**
 * What a call stored is on disk when it returns: a program ended right after its first start and
 * a few changes (a child JVM, halted) leaves a workspace that the next start opens with them.
 */
public class RestartTest
{
	@Test
	public void keepsWhatWasStoredWhenTheProgramEndsAtOnce() throws Exception
	{
		File workspace = TestHost.createWorkspace();
		// The child ends with halt(0), so a nonzero exit code means it failed before halting;
		// waitFor blocks until then.
		assertEquals(0, TestHost.java(RestartTest.class, workspace.getAbsolutePath()).inheritIO().start().waitFor());

		// Opens the same workspace the child wrote to, since createWorkspace returns the folder
		// made above.
		CookBookService books = TestHost.start().getCookBookService();
		assertEquals("Kept Book", books.findCookBookByName("Kept Book").getTitle());
		assertNull(books.findCookBookByName("Draft Book"));
		assertNull(books.findCookBookByName("Gone Book"));
	}

	/** The child: starts on the workspace, creates, renames and deletes cook books, ends at once. */
	public static void main(String[] args) throws Exception
	{
		CookBookService books = Start.start(new File(args[0])).getCookBookService();
		CookBook kept = new CookBook();
		kept.setTitle("Draft Book");
		// The returned id must be set for the store and remove calls below to address the stored
		// book.
		kept.setId(books.createCookBook(kept, false, SyncOption.NO_SYNC));
		kept.setTitle("Kept Book");
		books.storeCookBook(kept, SyncOption.NO_SYNC);
		CookBook gone = new CookBook();
		gone.setTitle("Gone Book");
		gone.setId(books.createCookBook(gone, false, SyncOption.NO_SYNC));
		books.removeCookBook(gone, SyncOption.NO_SYNC);
		// halt skips shutdown hooks, so only what each call wrote before returning can survive.
		Runtime.getRuntime().halt(0);
	}
}
