/*
 * Gives one inbox chapter the fixed UUID and folds every other reported inbox chapter into it.
 * Chapters are updated in id order until one update returns exactly 1, and that id becomes the
 * target. For each remaining id, its recipes are retitled uniquely for the target by getTileName
 * and re-parented there, then the emptied chapter is deleted with sync. isMigrated caches whether
 * the DAO reports no inbox chapters, while getTaskCount asks again on each call.
 */
package com.taldelin.cookn.core.persistence.migration;

import com.taldelin.cookn.core.model.Folder;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.persistence.dao.DatastoreMigrationDao;
import com.taldelin.cookn.core.service.DatastoreMigrationService;
import com.taldelin.cookn.core.service.FolderService;
import com.taldelin.cookn.core.service.RecipeService;
import com.taldelin.cookn.core.service.ServiceFactory;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class InboxChapterUuidWithMergeDatastoreMigration extends AbstractIbatisDatastoreMigration
		implements DatastoreMigrationService.DatastoreMigration {

	private static final String UUID = "00000000-0000-0000-0000-000000000002";
	private Boolean isMigrated=null;
	
	@Override
	public int getTaskCount() {
		return getDatastoreMigrationDao().getInboxChapterCount() > 0 ? 1 : 0;
	}

	@Override
	public boolean isMigrated() {
		if (isMigrated == null) {
			isMigrated = getDatastoreMigrationDao().getInboxChapterCount() <= 0;
		}
		return isMigrated;
	}

	@Override
	public boolean migrate(IProgressMonitor monitor) {
		DatastoreMigrationDao migrationDao = getDatastoreMigrationDao();
		boolean success = false;
		try {
			List<Long> ids = migrationDao.getInboxChapter();
			// Id of the chapter that received the UUID. It stays null when no update succeeds, and
			// in that case nothing is merged and false is returned.
			Long _id=null;
			for (Long id : ids) {
				FolderService folderService=ServiceFactory.getInstance().getFolderService();
				Folder folder=folderService.findFolder(id);
				folder.setUuid(UUID);
				int value=folderService.updateFolder(folder, SyncOption.SYNC);
				success=value==1;
				
				if (success){
					_id=id;
					// Only this successful update reports progress; the merge work that follows
					// adds no units.
					monitor.worked(1);
					break;	
				}
			}
			
			if(_id==null)
				return success;
			
			if(_id!=null){
				
				for(Long id:ids){
					
					// Compared through longValue because == on two Long objects compares
					// references.
					if(id.longValue()==_id.longValue())
						continue;
					
					RecipeService recipeService=ServiceFactory.getInstance().getRecipeService();
					//Merge and rename the duplicate title
					Set<RecipeDescriptor> descs=recipeService.findAllRecipeDescsWithParent(id);
					for(RecipeDescriptor desc:descs){						
						// The title is made unique within the target chapter before re-parenting,
						// so moved recipes do not share a title with recipes already there.
						String title=getTileName(desc.getTitle(),_id);
						desc.setTitle(title);
						desc.setParentId(_id);
						recipeService.updateRecipeDescriptor(desc, SyncOption.SYNC);
					}
					
					FolderService folderService=ServiceFactory.getInstance().getFolderService();
					Folder folder=folderService.findFolder(id);
					// The source chapter is deleted only after all of its recipes have been moved
					// to the target.
					folderService.deleteFolder(folder, SyncOption.SYNC);
					
				}
			}
			
		} catch (SQLException e) {
			// Any SQLException sets the result to false.
			success=false;
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Returns title unchanged when no recipe in chapterId has it; otherwise it appends " 0", " 1"
	 * and so on until a free name is found. Example: with "Soup" and "Soup 0" taken, the first
	 * lookup finds "Soup", "Soup 0" is also found, "Soup 1" is free and is returned.
	 */
	private String getTileName(String title,long chapterId) {
		
		RecipeService recipeService=ServiceFactory.getInstance().getRecipeService();
		RecipeDescriptor tempDesc = recipeService.findRecipesNameForGivenChapterId(title, chapterId);

		if (tempDesc == null) { // duplicate recipe name does not exists
			return title;
		}

		String name = title;

		if (tempDesc != null) {
			int i = 0;
			while (tempDesc != null) {
				name = title + " " + i;
				tempDesc = recipeService.findRecipesNameForGivenChapterId(name, chapterId);
				i++;
			}
			return name;
		}

		return name;
	}
}
