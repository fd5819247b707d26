/*
 * Implements the category service on top of a category DAO and a media DAO, and turns each
 * SQLException into a PersistenceException that needs no throws clause, so it must be unchecked.
 * Writes share one shape: run the DAO call, then, when the sync option is SYNC or null, pass the
 * changed recipe, category or membership uuid to the sync service as an up-sync event. Some writes
 * also stamp a static last-modified time that wasModifiedSince reads, and every instance in the
 * process shares that stamp. Smart-folder queries first look up a folder by one of the fixed
 * names, then query the DAO with that folder's id. The three collaborators are injected through
 * setters and must be set before any service method runs.
 */
package com.taldelin.cookn.core.service.impl;

import com.taldelin.cookn.core.model.Category;
import com.taldelin.cookn.core.model.Media;
import com.taldelin.cookn.core.model.Persistable;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.persistence.dao.CategoryDao;
import com.taldelin.cookn.core.persistence.dao.MediaDao;
import com.taldelin.cookn.core.persistence.exception.PersistenceException;
import com.taldelin.cookn.core.service.CategoryService;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.sync.SyncAction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CategoryServiceImpl implements CategoryService {

	private SyncService syncService;
	private CategoryDao categoryDao;
	/**
	 * Static, so one stamp is shared by all instances; zero is the default and means no stamping
	 * write has run since the class loaded. Only createCategory, removeCategory,
	 * updateCategoryWithTypeInfo and updateCategoryDisplayOrder set it, so other writes such as
	 * storeCategory or addRecipeToCategory leave it unchanged.
	 */
	private static long lastModified;
	private MediaDao mediaDao;
	
	/**
	 * Fixed names that the smart-folder queries pass to findSmartFolderByName; if no stored folder
	 * has the name, those queries return an empty list.
	 */
	public static final String RECENTLY_ADDED_RECIPES = "Recently Added Recipes";
	public static final String MOST_RECENTLY_VIEWED = "Recently Viewed Recipes";
	public static final String MOST_VIEWED_RECIPES = "Most Viewed Recipes";

	/**
	 * @return the syncService
	 */
	public SyncService getSyncService() {
		return syncService;
	}

	/**
	 * @param syncService the syncService to set
	 */
	public void setSyncService(SyncService syncService) {
		this.syncService = syncService;
	}

	public void setCategoryDao(CategoryDao categoryDao) {
		this.categoryDao = categoryDao;
	}
	
	public void setMediaDao(MediaDao mediaDao) {
		this.mediaDao = mediaDao;
	}

	@Override
	public void addRecipeToCategory(RecipeDescriptor recipe, Category category, String uuid, Double displayOrder,final SyncOption syncOption) {
		try {
			categoryDao.addRecipeToCategory(recipe.getId(), category.getId(), uuid, displayOrder);
			// A null option is treated as SYNC. The event carries the recipe rather than the
			// category, so adding a recipe to a category syncs as a recipe update, and it is
			// raised whatever the DAO did.
			if (SyncOption.SYNC == syncOption || syncOption == null) {
				syncService.createUpSyncEvent(recipe, SyncAction.CREATE_UPDATE);
			}
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
		
	}

	@Override
	public Category createCategory(Category category, final SyncOption syncOption) {
		try {
			Category _category = category;
			// The DAO returns the stored identity; when the caller's object had no id, the row is
			// read back by that identity so the result and the sync event carry the stored id,
			// while an object that already had an id is returned as given.
			long identity = categoryDao.insertCategory(category);
			if (category.getId() == null) {
				_category = findCategory(identity);
			}
			// The stamp is set only after the insert succeeds, since an SQLException skips
			// straight to the catch.
			lastModified = System.currentTimeMillis();

			 if (SyncOption.SYNC == syncOption || syncOption == null) {
				 syncService.createUpSyncEvent(_category, SyncAction.CREATE_UPDATE);
			 }
			return _category;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}

	@Override
	public int removeCategory(Category category, final SyncOption syncOption) {
		try {
			// The stamp is set before anything is deleted, so it changes even when no row matches
			// or a later step throws.
			lastModified = System.currentTimeMillis();
			// Attached media with type value 6 are removed before the category row; their delete
			// events follow deleteMedia's own rule, under which a null option raises none.
			deleteMedia(category, 6L, syncOption);
			int updateCount = categoryDao.deleteCategory(category.getId());
			// The category delete event needs at least one removed row; for example, an id that
			// matches nothing gives updateCount 0, no event, and a return of 0.
			if ((syncOption == null || SyncOption.SYNC == syncOption) && updateCount > 0) {
				syncService.createUpSyncEvent(category, SyncAction.DELETE);
			}
			return updateCount;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}

	@Override
	public Set<Category> findAllCategories() {
		try {
			List<Category> cat = categoryDao.selectAllCategories();
			// A LinkedHashSet keeps the DAO's list order while dropping elements that are equal
			// under Category's equals.
			return new LinkedHashSet<Category>(cat);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}

	@Override
	public Category findCategoryByName(String nameFilter) {
		try {
			return categoryDao.selectCategoryByName(nameFilter);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}

	@Override
	public Set<Category> findCategoriesForRecipe(Long recipeId) {
		try {
			return categoryDao.selectCategoriesForRecipe(recipeId);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}

	@Override
	public Category findCategory(Long categoryId) {
		try {
			return categoryDao.selectCategory(categoryId);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}
	
	@Override
	public Category findCategoryByUuid(String uuid) {
		try {
			return categoryDao.selectCategoryByUuid(uuid);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}
	@Override
	public List<RecipeDescriptor> findRecipesForCategory(Long categoryId) {
		try {
			return categoryDao.selectRecipesForCategory(categoryId);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}

	@Override
	public int removeRecipeFromCategory(RecipeDescriptor recipe, Category category, final SyncOption syncOption) {
		try {
			int updateCount = categoryDao.deleteRecipeFromCategory(recipe.getId(), category.getId());
			// As with removeCategory, the recipe update event is raised only if a membership row
			// was actually deleted.
			if ((syncOption == null || SyncOption.SYNC == syncOption) && updateCount > 0) {
				syncService.createUpSyncEvent(recipe, SyncAction.CREATE_UPDATE);
			}
			return updateCount;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}

	@Override
	public int storeCategory(Category category, SyncOption syncOption) {
		try {
			int updateCount = categoryDao.updateCategory(category);
			// Neither stamps lastModified nor raises an event when the update touched no row.
			if ((syncOption == null || SyncOption.SYNC == syncOption) && updateCount > 0) {
				syncService.createUpSyncEvent(category,SyncAction.CREATE_UPDATE);
			}
			return updateCount;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}

	@Override
	public int updateCategoryWithTypeInfo(Category category, SyncOption syncOption) {
		try {
			lastModified = System.currentTimeMillis();
			// Only the category id reaches the DAO; no other field of the passed object is sent,
			// though the whole object goes into the sync event.
			int updateCount = categoryDao.updateCategoryWithTypeInfo(category.getId());
			if ((syncOption == null || SyncOption.SYNC == syncOption) && updateCount > 0) {
				syncService.createUpSyncEvent(category, SyncAction.CREATE_UPDATE);
			}
			return updateCount;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}

	@Override
	public Set<Category> findCategoryByRecipeId(Long recipeId) {
		try {
			return categoryDao.selectCategoryByRecipeId(recipeId);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}

	@Override
	public Long findRecipeIdAvailableInCategory(Long categoryId, Long recipeId) {
		try {
			return categoryDao.selectRecipeIdAvailableInCategory(categoryId, recipeId);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}

	@Override
	public double findMaxDisplayOrderForCategory() {
		try {
			return categoryDao.selectMaxDisplayOrderForCategory();
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}

	@Override
	public int updateCategoryDisplayOrder(Category category, Double displayOrder, SyncOption syncOption) {
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			// Both values reach the DAO in one map under these two keys, so renaming a key changes
			// what the DAO receives.
			map.put("CAT_ID", category.getId());
			map.put("DISP_ORD", displayOrder);
			lastModified = System.currentTimeMillis();
			int updateCount =  categoryDao.updateCategoryDisplayOrder(map);
			if ((syncOption == null || SyncOption.SYNC == syncOption) && updateCount > 0) {
				syncService.createUpSyncEvent(category, SyncAction.CREATE_UPDATE);
			}
			return updateCount;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}

	@Override
	public boolean wasModifiedSince(Long time) {
		// Zero is the static default, so before any stamping write this reports no change for any
		// given time.
		if (lastModified == 0) {
			return false;
		}
		// This returns true when the given time is at or before the last stamped write. For
		// example, with lastModified = 1000, a time of 999 or 1000 gives true and 1500 gives
		// false.
		if (time <= lastModified) {
			return true;
		}
		return false;
	}
	
	/**
	 * Looks up an image, then an audio, then a video for the owner's id and the given type, and
	 * for each one found calls deleteMedia with the owner's id. A delete event for that media is
	 * raised only when the option is exactly SYNC, unlike the public methods, which also treat
	 * null as SYNC. The lookups run in this order, so each later lookup sees the state that any
	 * earlier delete left.
	 */
	private void deleteMedia(Persistable persistable, Long type, SyncOption syncOption) throws SQLException	{
			Media media = mediaDao.getImage(persistable.getId(), type);
			if (media != null) {
				mediaDao.deleteMedia(persistable.getId());
				if(SyncOption.SYNC == syncOption)
					syncService.createUpSyncEvent(media, SyncAction.DELETE);
			}
			media = mediaDao.getAudio(persistable.getId(), type);
			if (media != null) {
				mediaDao.deleteMedia(persistable.getId());
				if(SyncOption.SYNC == syncOption)
					syncService.createUpSyncEvent(media, SyncAction.DELETE);

			}
			media= mediaDao.getVideo(persistable.getId(), type);
			if(media != null) {
				mediaDao.deleteMedia(persistable.getId());
				if(SyncOption.SYNC == syncOption)
					syncService.createUpSyncEvent(media, SyncAction.DELETE);
			}
	}

	@Override
	public double findMinDisplayOrderForCategory() {
		try {
			return categoryDao.selectMinDisplayOrderForCategory();
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}

	@Override
	public double getMinDisplayOrderForUserCategory() {
		try {
			return categoryDao.selectMinDisplayOrderForUserCategory();
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}

	@Override
	public void updateRecipeDisplayOrderInCategory(
			RecipeDescriptor recipe, Category category,
			Double displayOrder, SyncOption syncOption) {
		try {
			// The membership uuid is read before the update, and the sync event carries only this
			// uuid, not the recipe or category objects.
			String uuid = categoryDao.selectUuidOfRecipeInCategory(recipe.getId(), category.getId());
			// A null displayOrder is replaced by the next order the DAO reports for the category,
			// while a non-null value is written as given.
			categoryDao.updateRecipeDisplayOrderInCategory(recipe.getId(), 
				displayOrder ==null? findNextDisplayOrderForRecipeInCategory(category.getId()):displayOrder,
				category.getId());
			// The event is raised whatever the update did, and with a null uuid if the first query
			// found none.
			if (SyncOption.SYNC == syncOption || syncOption == null) {
				syncService.createCategoryMemberShipUpSyncEvent(uuid, SyncAction.CREATE_UPDATE);
			}
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}
	
	@Override
	public double findNextDisplayOrderForRecipeInCategory(Long categoryId) {
		try {
			return categoryDao.selectNextDisplayOrderForRecipeInCategory(categoryId);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	
	}

	@Override
	public Double findMinDisplayOrderForRecipeInCategory(Long categoryId) {
		try {
			return categoryDao.selectMinDisplayOrderForRecipeInCategory(categoryId);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}


	@Override
	public int removeRecipeFromSmartFolderByUuid(String uuid, SyncOption syncOption) {
		try {
			// The delete event is raised whatever the delete count, so a uuid that matched no row
			// still produces an event for that uuid.
			int value = categoryDao.deleteRecipeFromSmartFolderByUuid(uuid);
			 if (syncOption == null || SyncOption.SYNC == syncOption) {
				 syncService.createCategoryMemberShipUpSyncEvent(uuid, SyncAction.DELETE);
			 }
			return value;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}

	@Override
	public String findUuidOfRecipeInCategory(Long recipeId, Long categoryId) {
		try {
			return categoryDao.selectUuidOfRecipeInCategory(recipeId, categoryId);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}

	@Override
	public int updateRecipeInCategory(RecipeDescriptor recipe, Category category, String uuid, Double displayOrder, SyncOption syncOption) {
		try {
			// As above, the membership event is raised even when the update count is 0.
			int value = categoryDao.updateRecipeInCategory(recipe.getId(), category.getId(), uuid, displayOrder);
			 if (syncOption == null || SyncOption.SYNC == syncOption) {
				 syncService.createCategoryMemberShipUpSyncEvent(uuid, SyncAction.CREATE_UPDATE);
			 }
			return value;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}

	@Override
	public int updateRecipeViewCountInCategory(RecipeDescriptor recipe, Category category, Integer viewCount, SyncOption syncOption) {
		try {
			int value = categoryDao.updateRecipeViewCountInCategory(recipe.getId(), category.getId(), viewCount);
			 if (syncOption != null ||  SyncOption.SYNC == syncOption) {
				 ;
			 }
			return value;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}

	@Override
	public int updateRecipeCreatedDateInCategory(RecipeDescriptor recipe,
			Category category, Long createdDate, SyncOption syncOption) {
		try {
			int value = categoryDao.updateRecipeCreatedDateInCategory(recipe.getId(), category.getId(), createdDate);
			if (syncOption != null ||  SyncOption.SYNC == syncOption) {
				 ;
			 }
			return value;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}

	@Override
	public int updateRecipeModifiedDateInCategory(RecipeDescriptor recipe,
			Category category, Long modifiedDate, SyncOption syncOption) {
		try {
			int value = categoryDao.updateRecipeModifiedDateInCategory(recipe.getId(), category.getId(), modifiedDate);
			if (syncOption != null||  SyncOption.SYNC == syncOption) {
				 ;
			 }
			return value;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}

	
	@Override
	public int updateRecipeViewedDateInCategory(RecipeDescriptor recipe,
			Category category, Long viewedDate, SyncOption syncOption) {
		try {
			int value = categoryDao.updateRecipeviewedDateInCategory(recipe.getId(), category.getId(), viewedDate);
			if (syncOption != null||  SyncOption.SYNC == syncOption) {
				 ;
			 }
			return value;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	 
	}
	@Override
	public Integer findRecipeViewCountInSmartFolder(Long recipeId, Long categoryId) {
		try {
			return categoryDao.selectRecipeViewCountInSmartFolder(recipeId, categoryId);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}
	@Override
	public Category createSmartFolder(Category category, SyncOption syncOption) {
		try {
			Category _category = category;
			// Follows createCategory's read-back rule for a missing id, but stamps no lastModified
			// and raises no sync event; syncOption is never read.
			long identity = categoryDao.insertSmartFolder(category);
			if (category.getId() == null) {
				_category = findCategory(identity);
			}
			return _category;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}

	@Override
	public List<Category> findAllSmartFolders() {
		try {
			return categoryDao.selectAllSmartFolders();
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}

	@Override
	public Category findSmartFolderByName(String name) {
		try {
			return categoryDao.selectSmartFolderByName(name);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}

	@Override
	public List<Long> findRecentlyAddedRecipeIds() {
		try {
			Category smartFolder = findSmartFolderByName(RECENTLY_ADDED_RECIPES);
			// A missing folder yields a new empty list rather than null, so callers can iterate
			// without checking.
			if(smartFolder == null) return new ArrayList<Long>();
			return categoryDao.selectRecentlyAddedRecipeIds(smartFolder.getId());
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}

	@Override
	public List<Long> findMostRecentlyViewedRecipeIds() {
		try {
			// Both recently-viewed queries resolve the same named folder, one returning ids and
			// the other descriptors.
			Category smartFolder = findSmartFolderByName(MOST_RECENTLY_VIEWED);
			if(smartFolder == null) return new ArrayList<Long>();
			return categoryDao.selectMostRecentlyViewedRecipeIds(smartFolder.getId());
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}
	
	@Override
	public List<RecipeDescriptor> findMostRecentlyViewedRecipes() {
		try {
			Category smartFolder = findSmartFolderByName(MOST_RECENTLY_VIEWED);
			if(smartFolder == null) return new ArrayList<RecipeDescriptor>();
			return categoryDao.selectMostRecentlyViewedRecipes(smartFolder.getId());
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}

	@Override
	public List<Long> findMostViewedRecipeIds() {
		try {
			// Same folder lookup as above, here for the most-viewed name, so a missing folder
			// again gives an empty list.
			Category smartFolder = findSmartFolderByName(MOST_VIEWED_RECIPES);
			if(smartFolder == null) return new ArrayList<Long>();
			return categoryDao.selectMostViewedRecipeIds(smartFolder.getId());
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}
	
	@Override
	public List<RecipeDescriptor> findMostViewedRecipes() {
		try {
			Category smartFolder = findSmartFolderByName(MOST_VIEWED_RECIPES);
			if(smartFolder == null) return new ArrayList<RecipeDescriptor>();
			return categoryDao.selectMostViewedRecipes(smartFolder.getId());
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}

	@Override
	public Category findSmartFolderById(Long id) {
		try {
			return categoryDao.selectSmartFolderById(id);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}

	@Override
	public int clearSmartFolderHistory(Long id) {
		try {
			// Unlike the other writes, this neither stamps lastModified nor raises a sync event,
			// and returns the DAO's count as is.
			return categoryDao.clearSmartFolderHistory(id);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}

	@Override
	public List<Long> findRecentlyAddedRecipeIds(Long parentId) {
		try {
			// Resolves the folder exactly as the no-argument overload does, then passes parentId
			// to the DAO unchanged alongside the folder id.
			Category smartFolder = findSmartFolderByName(RECENTLY_ADDED_RECIPES);
			if(smartFolder == null) return new ArrayList<Long>();
			return categoryDao.findRecentlyAddedRecipeIds(smartFolder.getId(), parentId);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(),e);
		}
	}
	
}
