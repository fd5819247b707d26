/*
 * Gives one "Captured Recipes" chapter the fixed UUID and merges every other chapter the DAO
 * reports into it. If a chapter already carries the UUID, it is kept and renamed to the standard
 * title when its title differs. Otherwise the first listed chapter whose update touches one row
 * takes the UUID. For each other id, recipes are renamed to avoid clashes, moved under the kept
 * chapter with sync, and the emptied folder is deleted. isMigrated and getTaskCount rely on the
 * DAO's chapter count.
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

/**
 * Migration script to update "Captured Recipes" chapter uuid.
 * 
 * The issue with this migration is that there may be more than one chapter titled 'Captured Recipes'.
 */
public class CapturedRecipesChapterUuidWithMergeDatastoreMigration extends AbstractIbatisDatastoreMigration implements DatastoreMigrationService.DatastoreMigration {

	private static final String CAPTURED_RECIPES = "Captured Recipes"; //$NON-NLS-1$
	private final static String UUID = "00000000-0000-0000-0000-000000000003"; //$NON-NLS-1$
	/**
	 * Caches the first count check; null means not checked yet.
	 */
	private Boolean isMigrated = null;

	public int getTaskCount() {
		return getDatastoreMigrationDao().getCapturedRecipesChapterCount() > 0 ? 1 : 0;
	}

	public boolean isMigrated() {
		if (isMigrated == null) {
			isMigrated = (getDatastoreMigrationDao().getCapturedRecipesChapterCount() <= 0);
		}

		return isMigrated;
	}

	public boolean migrate(IProgressMonitor monitor) {

		DatastoreMigrationDao migrationDao = getDatastoreMigrationDao();
		boolean success = false;

		try {
			List<Long> ids = migrationDao.getCapturedRecipesChapter();

			Long chapterId = null;
			FolderService folderService = ServiceFactory.getInstance().getFolderService();
			// An existing holder of the UUID wins, so the UUID is not assigned to a second folder.
			Folder chapterFolder = folderService.findChapterByUuid(UUID);

			if (chapterFolder == null) {
				for (Long id : ids) {
					chapterFolder = folderService.findFolder(id);

					chapterFolder.setUuid(UUID);
					int updateCount = folderService.updateFolder(chapterFolder, SyncOption.SYNC);
					success = (updateCount == 1);

					if (success) {
						chapterId = id;
						monitor.worked(1);
						break;
					}
				}
			} else {
				if (!chapterFolder.getTitle().equalsIgnoreCase(CAPTURED_RECIPES)) {
					chapterFolder.setTitle(CAPTURED_RECIPES);
					int updateCount = folderService.updateFolder(chapterFolder, SyncOption.SYNC);
					// This result is replaced just below: a chapter found by UUID counts as
					// success whatever the rename update returns.
					success = (updateCount == 1);
				}

				chapterId = chapterFolder.getId();
				success = true;
				monitor.worked(1);
			}

			// No chapter took the UUID, because the list was empty or no update returned one row,
			// so nothing is merged.
			if (chapterId == null) {
				return success;
			}

			//merge all other chapters into this chapter
			if (chapterId != null) {
				for (Long id : ids) {
					// Compares primitive values, because two Long objects with equal values need
					// not be the same object; this skips the kept chapter itself.
					if (id.longValue() == chapterId.longValue()) {
						continue;
					}

					/* Copy all the recipes to the chapter
					 *  change the parent id and let the rsync take care of copying the recipes to target master.
					 * 
					 * delete the source folder from local and master.
					 */
					RecipeService recipeService = ServiceFactory.getInstance().getRecipeService();
					Set<RecipeDescriptor> descs = recipeService.findAllRecipeDescsWithParent(id);

					for (RecipeDescriptor desc : descs) {
						// Renames before moving so titles stay unique in the target chapter; for
						// example, an incoming "Soup" becomes "Soup 0" if the chapter already has
						// "Soup".
						String title = getTileName(desc.getTitle(), chapterId);
						desc.setTitle(title);

						desc.setParentId(chapterId);
						recipeService.updateRecipeDescriptor(desc, SyncOption.SYNC);
						recipeService.updateRecipeDescriptorParent(chapterFolder, desc, SyncOption.SYNC);
					}

					//delete chapter folder
					Folder folder = folderService.findFolder(id);
					// Deleted only after its recipes have been re-parented, so the delete does not
					// take them with it.
					folderService.deleteFolder(folder, SyncOption.SYNC);
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
			success = false;
		}

		return success;
	}

	/**
	 * @param title
	 * @param chapterId
	 */
	private String getTileName(String title, long chapterId) {
		// Returns the title unchanged when the chapter has no recipe by that name. Otherwise it
		// tries the title plus " 0", " 1" and so on until the lookup finds nothing. If "Soup" and
		// "Soup 0" both exist, the result is "Soup 1".
		RecipeService recipeService = ServiceFactory.getInstance().getRecipeService();
		RecipeDescriptor tempDesc = recipeService.findRecipesNameForGivenChapterId(title, chapterId);

		if (tempDesc == null) {
			return title;
		}

		String name = title;
		if (tempDesc != null) {
			for (int i = 0; tempDesc != null; ++i) {
				name = title + " " + i; //$NON-NLS-1$
				tempDesc = recipeService.findRecipesNameForGivenChapterId(name, chapterId);
			}
			return name;
		}
		return name;
	}
}
