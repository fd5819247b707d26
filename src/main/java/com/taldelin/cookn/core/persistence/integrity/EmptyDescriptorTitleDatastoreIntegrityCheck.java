/*
 * Removes descriptors whose title is empty, together with whatever hangs beneath them, and
 * withdraws the pending up-sync events for each removed object. Both the count and the list come
 * from named queries run through the migration DAO, and the count is cached for getTaskCount and
 * hasIntegrity. restoreIntegrity dispatches on each descriptor's content type and deletes rows
 * through the matching service with NO_SYNC. It calls deleteEvent for every object touched,
 * including attached images and theme entries. Progress advances by one per descriptor, and an
 * exception only marks the run unresolved.
 */
package com.taldelin.cookn.core.persistence.integrity;

import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.Folder;
import com.taldelin.cookn.core.model.Media;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.persistence.dao.DatastoreMigrationDao;
import com.taldelin.cookn.core.service.CategoryService;
import com.taldelin.cookn.core.service.CookBookService;
import com.taldelin.cookn.core.service.DatastoreIntegrityService;
import com.taldelin.cookn.core.service.FolderService;
import com.taldelin.cookn.core.service.MediaService;
import com.taldelin.cookn.core.service.MenuPlannerService;
import com.taldelin.cookn.core.service.RecipeService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.sync.SyncEventState;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.model.SyncEvent;
import com.taldelin.cookn.sync.model.SyncWork;

import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class EmptyDescriptorTitleDatastoreIntegrityCheck implements DatastoreIntegrityService.DatastoreIntegrityCheck {

	
	private DatastoreMigrationDao migrationDao;
	
	/**
	 * Cached result of the count query; null until first asked.
	 */
	private Integer count = null;
	
	private String GET_EMPTY_TITLE_DESCRIPTOR_COUNT = 
		"migrate.integrityCheck.getEmptyTitleDescriptorCount";
	
	private String GET_EMPTY_TITLE_DESCRIPTORS = 
		"migrate.integrityCheck.getEmptyTitleDescriptors";
	
	
	public EmptyDescriptorTitleDatastoreIntegrityCheck() {
		
	}

	public void setDatastoreMigrationDao(DatastoreMigrationDao migrationDao) {
		this.migrationDao = migrationDao;
	}
	
	@Override
	public int getTaskCount() {
		return getEmptyTitleCount();
	}
	
	@Override
	public boolean hasIntegrity() {
		if (getEmptyTitleCount() < 1) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean restoreIntegrity(IProgressMonitor monitor, SyncWork syncWork) {
		// The query result is used as a list of Descriptor without a checked cast, which is why
		// the method suppresses unchecked warnings.
		List<Descriptor> descs = 
			migrationDao.queryForList(GET_EMPTY_TITLE_DESCRIPTORS, null, null);
		if (descs.isEmpty()) {
			return true;
		}
		boolean resolved = true;
		RecipeService recipeService = ServiceFactory.getInstance().getRecipeService();
		CookBookService bookService = ServiceFactory.getInstance().getCookBookService();
		FolderService folderService = ServiceFactory.getInstance().getFolderService();
		CategoryService categoryService = ServiceFactory.getInstance().getCategoryService();
		MenuPlannerService menuService = ServiceFactory.getInstance().getMenuPlannerService();
		MediaService mediaService = ServiceFactory.getInstance().getMediaService();	
		// findImage owner kinds: 1 = cook book, 2 = chapter, 4 = recipe
		for (Descriptor desc: descs) {
			try {
				// A descriptor without a content type cannot be routed to a service, so it is
				// skipped, though it still counts toward progress through the finally block.
				if (desc.getContentType() == null) {
					continue;
				}
				Long id = desc.getId();
				switch(desc.getContentType()) {					
					// For a cook book, each chapter is walked first. The image, recipe and theme
					// events of each recipe are withdrawn, then the chapter's own image, chapter
					// and theme events, and only then is the book itself removed. The chapter and
					// recipe rows are not deleted one by one here; only their events are.
					case COOK_BOOK:
						Set<Folder> chapters = folderService.findAllFoldersWithParent(id);
						for (Folder chapter: chapters) {
							Media chapterMedia = mediaService.findImage(chapter.getId(), 2L);
							if (chapterMedia != null) {
								deleteEvent(chapterMedia.getId(), chapterMedia.getUuid(), 
										SyncModelType.MEDIA, syncWork);
							}
							List<RecipeDescriptor> children= 
								recipeService.getRecipeDescriptorsByParentId(chapter.getId());
							for (RecipeDescriptor child: children) {
								Media recipeMedia = mediaService.findImage(child.getId(), 4L);
								if (recipeMedia != null) {
									deleteEvent(recipeMedia.getId(), recipeMedia.getUuid(), 
											SyncModelType.MEDIA, syncWork);
								}
								deleteEvent(child.getId(), child.getUuid(), 
										SyncModelType.RECIPE, syncWork);
								deleteEvent(child.getId(), child.getUuid(), 
										SyncModelType.THEME, syncWork);
							}
							deleteEvent(chapter.getId(), chapter.getUuid(), 
								SyncModelType.CHAPTER, syncWork);
							deleteEvent(chapter.getId(), chapter.getUuid(), 
									SyncModelType.THEME, syncWork);
						}
						Media bookMedia = mediaService.findImage(id, 1L);
						if (bookMedia != null) {
							deleteEvent(bookMedia.getId(), bookMedia.getUuid(), 
									SyncModelType.MEDIA, syncWork);
						}
						// Only the cook book row is deleted through the service. Its own cook book
						// and theme events are withdrawn right after it.
						bookService.removeCookBook(bookService.findCookBook(id), SyncOption.NO_SYNC);
						deleteEvent(id, desc.getUuid(), SyncModelType.COOKBOOK, syncWork);
						deleteEvent(id, desc.getUuid(), SyncModelType.THEME, syncWork);
						break;
					// A chapter repeats the inner recipe loop above, then withdraws its own image
					// event before the folder is deleted.
					case CHAPTER:
						List<RecipeDescriptor> children= 
							recipeService.getRecipeDescriptorsByParentId(id);
						for (RecipeDescriptor child: children) {
							Media recipeMedia = mediaService.findImage(child.getId(), 4L);
							if (recipeMedia != null) {
								deleteEvent(recipeMedia.getId(), recipeMedia.getUuid(), 
										SyncModelType.MEDIA, syncWork);
							}
							deleteEvent(child.getId(), child.getUuid(), 
									SyncModelType.RECIPE, syncWork);
							deleteEvent(child.getId(), child.getUuid(), 
									SyncModelType.THEME, syncWork);
						}
						Media chapterMedia = mediaService.findImage(id, 2L);
						if (chapterMedia != null) {
							deleteEvent(chapterMedia.getId(), chapterMedia.getUuid(), 
									SyncModelType.MEDIA, syncWork);
						}						
						folderService.deleteFolder(folderService.findFolder(id), 
								SyncOption.NO_SYNC);
						deleteEvent(id, desc.getUuid(), SyncModelType.CHAPTER, syncWork);
						deleteEvent(id, desc.getUuid(), SyncModelType.THEME, syncWork);
						break;
					case RECIPE:
						// A recipe row is deleted before its image is looked up; after that the
						// image, recipe and theme events are withdrawn.
						recipeService.deleteRecipe(recipeService.findRecipe(id), SyncOption.NO_SYNC);
						Media recipeMedia = mediaService.findImage(id, 4L);
						if (recipeMedia != null) {
							deleteEvent(recipeMedia.getId(), recipeMedia.getUuid(), 
									SyncModelType.MEDIA, syncWork);
						}
						deleteEvent(id, desc.getUuid(), SyncModelType.RECIPE, syncWork);
						deleteEvent(id, desc.getUuid(), SyncModelType.THEME, syncWork);
						break;
					// Categories and menus have no image or theme events here; only the row and
					// its own event are removed. Other content types pass through the switch
					// untouched.
					case CATEGORY:
						categoryService.removeCategory(categoryService.findCategory(id), 
								SyncOption.NO_SYNC);
						deleteEvent(id, desc.getUuid(), SyncModelType.CATEGORY, syncWork);
						break;
					case MENU:
						menuService.deleteMenu(menuService.getMenu(id), SyncOption.NO_SYNC);
						deleteEvent(id, desc.getUuid(), SyncModelType.MENU, syncWork);
						break;
				
				}
			} catch (Exception e) {
				resolved = false;
			} finally {
				if (monitor != null) {
					monitor.worked(1);
				}
			}	
		}
		return resolved;
	}
	
	/**
	 * Builds a probe event from the id, uuid and model type, in state UPSYNC_PROCESSING with no
	 * date, and hands it to removeSyncEvent. The sync work tally for that model type grows by one
	 * only when the removal reports success, so objects with no pending event are not counted.
	 */
	private void deleteEvent(Long id, String uuid, SyncModelType modelType, SyncWork syncWork) {
		SyncService syncService = ServiceFactory.getInstance().getSyncService();
		SyncEvent syncEvent = new SyncEvent();
		syncEvent.setEventDate(null);
		syncEvent.setModelId(id);
		syncEvent.setModelUuid(uuid);
		syncEvent.setModelType(modelType);
		syncEvent.setState(SyncEventState.UPSYNC_PROCESSING);
		boolean value = syncService.removeSyncEvent(syncEvent);
		if (syncWork != null && value) {
			syncWork.worked(modelType, 1);
		}
	}
	
	/**
	 * A null result from the count query is reported as 0 and leaves the cache empty, so the query
	 * runs again on the next call.
	 */
	private int getEmptyTitleCount() {
		if (count == null) {
			count = migrationDao.queryForCount(GET_EMPTY_TITLE_DESCRIPTOR_COUNT);
		}
		return count == null ? 0 : count;
	}
}
