/*
 * Merges cookbooks that share a title into one. For each group of same-titled ids reported by the
 * DAO, the first id met keeps its book. Every other book's chapters are moved into it; where a
 * chapter of the same title already exists there, only the recipes whose titles are not yet in
 * that chapter are moved. Each absorbed cookbook is then removed with sync. The duplicate count is
 * queried once and cached, and it drives isMigrated and the progress total.
 */
package com.taldelin.cookn.core.persistence.migration;

import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.Folder;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.persistence.dao.DatastoreMigrationDao;
import com.taldelin.cookn.core.service.CookBookService;
import com.taldelin.cookn.core.service.DatastoreMigrationService;
import com.taldelin.cookn.core.service.FolderService;
import com.taldelin.cookn.core.service.RecipeService;
import com.taldelin.cookn.core.service.ServiceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Find and resolve duplicate cookbooks in the datastore by merging the chapters
 * of same-titled cookbooks into one cookbook
 *
 */
public class DuplicateCookbookDatastoreMigration extends AbstractIbatisDatastoreMigration implements
		DatastoreMigrationService.DatastoreMigration {

	/**
	 * Null until first asked; a null answer from the DAO is read as 0.
	 */
	private Integer count = null;
	
	private DatastoreMigrationDao migrationDao;
	
	@Override
	public void setDatastoreMigrationDao(DatastoreMigrationDao migrationDao) {
		this.migrationDao=migrationDao;
	}

	@Override
	public int getTaskCount() {
		return getDuplicateCookbooksCount();
	}

	@Override
	public boolean isMigrated() {
		if(getDuplicateCookbooksCount()<1)
			return true;
		
		return false;
	}

	@Override
	public boolean migrate(IProgressMonitor monitor) {
		
		List<Long> books=migrationDao.getDuplicateCookbooks();
		if(books.isEmpty())
			return true;
		
		boolean resolved=true;
		CookBookService bookService=ServiceFactory.getInstance().getCookBookService();
		FolderService folderService=ServiceFactory.getInstance().getFolderService();
		RecipeService recipeService=ServiceFactory.getInstance().getRecipeService();
		
		List<Long> processedBooks=new ArrayList<Long>();
		
		for(Long bookId:books)
		{
			// processedBooks holds every id of a group already handled, so later members of that
			// group are not treated as keepers again. This check sits before the try, so skipped
			// ids add no progress. Example: ids [5, 8, 9], where 5 and 9 share a title. Id 5
			// absorbs 9, id 8 stands alone, and id 9 is skipped, giving 2 progress units.
			if(processedBooks.contains(bookId))
				continue;
			try
			{
				CookBook book=bookService.findCookBook(bookId);
				
				if(book==null)
					continue;
				
				// The whole duplicate list is scanned, so the result also contains bookId itself.
				// That entry is recorded as processed and then skipped in the loop below.
				List<Long> ids=getSameNameIds(book.getTitle(),books);
				
				for(Long id:ids)
				{
					processedBooks.add(id);
					// Compared through longValue because == on two Long objects compares
					// references.
					if(id.longValue()==bookId.longValue())
						continue;
					Set<Folder> folders=folderService.findAllFoldersWithParent(id);
					
					for(Folder folder:folders)
					{
						Folder _folder=folderService.findChapterByName(folder.getTitle(), bookId);
						// When the keeping book has no chapter with this title, the chapter itself
						// is moved under the keeping book.
						if(_folder==null)
							folderService.updateChapterParent(folder, bookId, SyncOption.SYNC);
						else
						{
							//Same name chapter exists
							//Merge the chapters
							Set<RecipeDescriptor> descs=recipeService.findAllRecipeDescsWithParent(folder.getId());
							for(RecipeDescriptor desc:descs)
							{
								RecipeDescriptor recipe=recipeService.findRecipesNameForGivenChapterId(desc.getTitle(), _folder.getId());
								if(recipe==null){
									// Recipes whose title already exists in the target chapter are
									// left under the source chapter.
									recipeService.updateRecipeParent(desc, _folder.getId(), SyncOption.SYNC);
								}
							}
						}
					}
					// The absorbed book is looked up again after its chapters have moved, and it
					// is removed only if it is still found.
					CookBook _book=bookService.findCookBook(id);
					if(_book!=null)
						bookService.removeCookBook(_book, SyncOption.SYNC);
				}
			}
			catch(Exception ex)
			{
				// A failure in one group marks the run unresolved, but the remaining ids are still
				// processed.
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
	
	/**
	 * Returns, in list order, every id in books whose cookbook exists and whose title equals the
	 * given one (case-sensitive). Each call loads every book in the list, so the cost is one
	 * lookup per id for each group.
	 */
	private List<Long> getSameNameIds(String title,List<Long> books)
	{
		List<Long> ids=new ArrayList<Long>();
		CookBookService bookService=ServiceFactory.getInstance().getCookBookService();
		for(Long bookId:books)
		{
			CookBook book=bookService.findCookBook(bookId);
			if(book!=null)
				if(book.getTitle().equals(title))
				{
					ids.add(bookId);
				}
		}
		return ids;
	}
	
	private int getDuplicateCookbooksCount()
	{
		if(count==null)
			count=migrationDao.getDuplicateCookbookCount();
		
		return count==null?0:count;
	}
}
