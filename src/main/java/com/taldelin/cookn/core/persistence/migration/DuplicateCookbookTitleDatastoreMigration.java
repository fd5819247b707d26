/*
 * Strips a " (duplicate " suffix from cookbook titles when that can be done without creating a
 * clash. For each id the DAO reports, the title is cut at the first occurrence of the marker. The
 * rename is made only if no cookbook descriptor matches the base title plus marker pattern and no
 * cookbook already has the bare base title. The count is cached once and drives isMigrated and the
 * progress total.
 */
package com.taldelin.cookn.core.persistence.migration;

import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.CookBookDescriptor;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.persistence.dao.DatastoreMigrationDao;
import com.taldelin.cookn.core.service.CookBookService;
import com.taldelin.cookn.core.service.DatastoreMigrationService;
import com.taldelin.cookn.core.service.ServiceFactory;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class DuplicateCookbookTitleDatastoreMigration extends AbstractIbatisDatastoreMigration
		implements DatastoreMigrationService.DatastoreMigration {

private Integer count = null;
	
	private DatastoreMigrationDao migrationDao;
	
	/**
	 * Marker searched for in titles. Only the text before its first occurrence survives a rename,
	 * and the leading space is dropped along with it.
	 */
	private static final String DUPLICATE=" (duplicate ";
	
	@Override
	public void setDatastoreMigrationDao(DatastoreMigrationDao migrationDao) {
		this.migrationDao=migrationDao;
	}

	@Override
	public int getTaskCount() {
		return getDuplicateTitleCookbooksCount();
	}

	@Override
	public boolean isMigrated() {
		if(getDuplicateTitleCookbooksCount()<1)
			return true;
		
		return false;
	}

	@Override
	public boolean migrate(IProgressMonitor monitor) {
		
		List<Long> books=migrationDao.getDuplicateTitleCookbooks();
		if(books.isEmpty())
			return true;
		
		boolean resolved=true;
		CookBookService bookService=ServiceFactory.getInstance().getCookBookService();
			
		for(Long bookId:books)
		{
			try
			{
				CookBook book=bookService.findCookBook(bookId);
				
				String title=book.getTitle();
				
				if(title.contains(DUPLICATE)){
					
					int index=title.indexOf(DUPLICATE);
					// Example: "Soups (duplicate 2)" has the marker at index 5, giving
					// originalTitle "Soups".
					String originalTitle=title.substring(0, index);
					// The pattern is the base title, the marker and a trailing "%", with the
					// current bookId passed along. Any descriptor returned leaves this book's
					// title as it is.
					List<CookBookDescriptor> _books=bookService.findCookBookDescriptorsByName(originalTitle + DUPLICATE + "%", bookId);
					
					if(_books.size()>0)
						continue;
					
					// The title is also left unchanged if a cookbook already carries the bare base
					// title.
					CookBook _book=bookService.findCookBookByName(originalTitle);
					
					if(_book!=null)
						continue;
					
					book.setTitle(originalTitle);
					
					bookService.storeCookBook(book, SyncOption.SYNC);
				}
				
				
			}
			catch(Exception ex)
			{
				// A failure on one book marks the run unresolved and the loop goes on. Because
				// each continue sits inside the try, the finally block counts a progress unit for
				// every id, including the skipped ones.
				ex.printStackTrace();
				resolved=false;
			}
			finally
			{
				if(monitor!=null)
					monitor.worked(1);
			}	
			
		}
		return resolved;
	}
	
	
	
	private int getDuplicateTitleCookbooksCount()
	{
		if(count==null)
			count=migrationDao.getDuplicateTitleCookbookCount();
		
		return count==null?0:count;
	}

}
