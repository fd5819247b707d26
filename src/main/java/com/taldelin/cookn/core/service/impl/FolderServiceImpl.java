/*
 * Manages recipe folders and chapters on top of FolderDao and the recipe, media, ingredient and
 * theme DAOs. Each DAO SQLException is rethrown as PersistenceException, except in moveRecipe and
 * copyRecipe. After most writes it records an up-sync event through SyncService; some methods do
 * this when the SyncOption is null or SYNC, others only when it is SYNC. Deleting a folder first
 * removes the media of its child recipe descriptors and then its own media before removing the
 * folder row. Copying a recipe inserts a new descriptor, then the recipe row, its ingredients, its
 * media and its theme link.
 */
package com.taldelin.cookn.core.service.impl;

import com.taldelin.cookn.core.model.Chapter;
import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.Folder;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.Media;
import com.taldelin.cookn.core.model.Persistable;
import com.taldelin.cookn.core.model.PublishState;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.ShareState;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Theme;
import com.taldelin.cookn.core.persistence.dao.FolderDao;
import com.taldelin.cookn.core.persistence.dao.InformationDescriptorDao;
import com.taldelin.cookn.core.persistence.dao.IngredientDao;
import com.taldelin.cookn.core.persistence.dao.MediaDao;
import com.taldelin.cookn.core.persistence.dao.RecipeDao;
import com.taldelin.cookn.core.persistence.dao.RecipeDescriptorDao;
import com.taldelin.cookn.core.persistence.dao.ThemeDao;
import com.taldelin.cookn.core.persistence.exception.PersistenceException;
import com.taldelin.cookn.core.service.FolderService;
import com.taldelin.cookn.core.service.RecipeService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.sync.SyncAction;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.core.util.StringUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collaborators are injected through setters and are not checked for null, so every DAO and the
 * SyncService a method touches must be set before that method is called.
 */
public class FolderServiceImpl implements FolderService {
	FolderDao folderDao;
	RecipeDescriptorDao recipeDescDao;
	InformationDescriptorDao infoDescDao;
	private SyncService syncService;
	private MediaDao mediaDao;
	private RecipeDao recipeDao;
	private IngredientDao ingredientDao;
	private ThemeDao themeDao;

	public SyncService getSyncService() {
		return syncService;
	}

	public void setSyncService(SyncService syncService) {
		this.syncService = syncService;
	}
	
	public FolderDao getFolderDao() {
		return folderDao;
	}
	public void setFolderDao(FolderDao folderDao) {
		this.folderDao = folderDao;
	}

	public RecipeDescriptorDao getRecipeDescDao() {
		return recipeDescDao;
	}

	public void setRecipeDescDao(RecipeDescriptorDao recipeDescDao) {
		this.recipeDescDao = recipeDescDao;
	}
	
	public void setMediaDao(MediaDao mediaDao) {
		this.mediaDao = mediaDao;
	}

	public InformationDescriptorDao getInfoDescDao() {
		return infoDescDao;
	}

	public void setInfoDescDao(InformationDescriptorDao infoDescDao) {
		this.infoDescDao = infoDescDao;
	}
	
	
	public RecipeDao getRecipeDao() {
		return recipeDao;
	}

	public void setRecipeDao(RecipeDao recipeDao) {
		this.recipeDao = recipeDao;
	}

	public IngredientDao getIngredientDao() {
		return ingredientDao;
	}

	public void setIngredientDao(IngredientDao ingredientDao) {
		this.ingredientDao = ingredientDao;
	}

	public MediaDao getMediaDao() {
		return mediaDao;
	}
	
	public ThemeDao getThemeDao() {
		return themeDao;
	}

	public void setThemeDao(ThemeDao themeDao) {
		this.themeDao = themeDao;
	}

	/**
	 * Looked up from the ServiceFactory singleton on every call instead of being stored in a
	 * field.
	 */
	private RecipeService getRecipeService() {
		return ServiceFactory.getInstance().getRecipeService();
	}

	@Override
	public Chapter findChapterByUuid(String uuid) {
		try {
			return folderDao.selectChapterByUuid(uuid);
		} catch (SQLException e){
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public long createFolder(Folder folder, long id, SyncOption syncOption) {
		// The three steps run in this order: the insert gives the folder its id, which the next
		// two calls read. With a null or SYNC option, each step records its own CREATE_UPDATE
		// event, so one create produces three events.
		long folderId = addFolder(folder, syncOption);
		updateFolderTypeValue(folder, syncOption);
		// The parameter id is used as the new parent id. The folder is then re-read inside
		// updateFolderParent, so its event carries the stored row.
		updateFolderParent(id, folder.getId(), syncOption);
		return folderId;
	}
	
	@Override
	public long addFolder(Folder folder, SyncOption syncOption) {
		try {
			long currentlyCreatedFolderValue = folderDao.addFolder(folder);
			// The generated id is written back into the caller's Folder before the sync event, so
			// the event refers to the persisted row.
			folder.setId(currentlyCreatedFolderValue);
			if(syncOption == null || SyncOption.SYNC==syncOption) {
				syncService.createUpSyncEvent(folder, SyncAction.CREATE_UPDATE);
			}
			return currentlyCreatedFolderValue;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public int deleteFolder(Folder folder, SyncOption syncOption) {
		try {
			int recipeCount = 0;
			// Children are read once, before anything is deleted. The same list drives media
			// removal, sync-event cleanup and the deleted-recipe count.
			List<RecipeDescriptor> children = recipeDescDao.selectRecipeDescriptorsByParentId(folder.getId());
			for (RecipeDescriptor child : children) {
				// 4 is the media type code this class passes with recipe descriptors, and 2 is the
				// one it passes with the folder itself.
				deleteMedia(child, 4l, syncOption);
				recipeCount++;
			}
			// Pending RECIPE sync events for the children are dropped when the option is null or
			// SYNC, but the folder's DELETE event below is recorded only for an explicit SYNC.
			if(syncOption == null || SyncOption.SYNC==syncOption) {
				for (RecipeDescriptor child : children) {
					syncService.removeSyncEvents(child.getUuid(),SyncModelType.RECIPE);	
				}
			}
			deleteMedia(folder, 2l, syncOption);
			int result = folderDao.deleteFolder(folder.getId());
			if (SyncOption.SYNC==syncOption) {
				syncService.createUpSyncEvent(folder, SyncAction.DELETE);
			}
			// The counter grows by the number of child descriptors. For example, a folder holding
			// three recipes adds 3, and an empty folder adds 0.
			getRecipeService().incrementRecipesDeleted(recipeCount);
			return result;
		} catch (SQLException e){
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}		
	}

	@Override
	public int deleteSyncFolder(Folder folder) {
		try {
			int recipeCount = 0;
			List<RecipeDescriptor> children = recipeDescDao.selectRecipeDescriptorsByParentId(folder.getId());
			for (RecipeDescriptor child : children) {
				deleteSyncMedia(child, 4l);
				recipeCount++;
			}
			for (RecipeDescriptor child : children) {
				syncService.removeSyncEvents(child.getUuid(),SyncModelType.RECIPE);	
			}
			deleteSyncMedia(folder, 2l);
			int result = folderDao.deleteFolder(folder.getId());
			getRecipeService().incrementRecipesDeleted(recipeCount);
			return result;
		} catch (SQLException e){
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}	
		
	}

	@Override
	public Set<Folder> findAllFolders() {
		try {
			List<Folder> folders = folderDao.selectAllFolders();
			// A HashSet drops the DAO's ordering and collapses folders that are equal by
			// Folder.equals.
			return new HashSet<Folder>(folders);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Set<Folder> findAllFoldersWithParent(long id) {
		try {
			List<Chapter> folders = folderDao.getChildFoldersByParentId(id);
			// A LinkedHashSet keeps the order in which the DAO returned the child chapters.
			return new LinkedHashSet<Folder>(folders);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Folder findFolder(Long id) {
		try {
			return folderDao.selectFolderById(id);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public CookBook findCookBookForFolder(Long id) {
		try {
			return folderDao.findCookBookForFolder(id);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}
	
	@Override
	public int updateFolder(Folder folder, SyncOption syncOption) {
		try {
			int result = folderDao.updateFolder(folder);
			if(syncOption == null || SyncOption.SYNC==syncOption) {
				syncService.createUpSyncEvent(folder, SyncAction.CREATE_UPDATE);
			}
			return result;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public int updateFolderParent(Long parentId, Long folderId, SyncOption syncOption) {
		try {
			int result = folderDao.updateFolderParent(parentId, folderId);
			if(syncOption == null || SyncOption.SYNC==syncOption) {
				// The folder is re-read by id after the update, so the event sees the new parent
				// rather than a caller-held object.
				syncService.createUpSyncEvent(findFolder(folderId), SyncAction.CREATE_UPDATE);
			}
			return result;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}
	
	@Override
	public int updateFolderTypeValue(Folder folder, SyncOption syncOption) {
		try {
			int result = folderDao.updateFolderTypeValue(folder.getId());
			if(syncOption == null || SyncOption.SYNC==syncOption) {
				syncService.createUpSyncEvent(folder, SyncAction.CREATE_UPDATE);
			}
			return result;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public List<Folder> findAllChapters() {
		try {
			return folderDao.findAllChapters();
		} catch (SQLException e){
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public List<Folder> findAllTempChapters(long id) {
		try {
			return folderDao.findAllTempChapters(id);
		} catch (SQLException e){
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}
	@Override
	public int findTempChaptersCount() {
		try {
			return folderDao.findTempChaptersCount();
		} catch (SQLException e){
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public List<Folder> findChaptersByRecipes(String recipes) {
		try {
			return folderDao.findChaptersByRecipes(recipes);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Folder findChapterByName(String chapterName, long bookId) {
		try {
			// The name is passed through StringUtil.escape before it reaches the query map. The
			// CHAP_NAME and BOOK_ID keys are the names the DAO receives.
			String _chapterName = StringUtil.escape(chapterName);
			Map map = new HashMap();
			map.put("CHAP_NAME", _chapterName);
			map.put("BOOK_ID", bookId);
			return folderDao.findChapterByName(map);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Double getMaxDisplayOrderOfChapterInCookBook(long cookbookId) {
		try {
			return folderDao.getMaxDisplayOrderOfChapterInCookBook(cookbookId);
		} catch (SQLException e){
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public int updateChapterDisplayOrder(Folder folder, double dispOrd, SyncOption syncOption) {
		try{			
			int result = folderDao.updateChapterDisplayOrder(dispOrd, folder.getId());
			if(syncOption == null || SyncOption.SYNC==syncOption) {
				syncService.createUpSyncEvent(folder, SyncAction.CREATE_UPDATE);
			}
			return result;
		}catch (SQLException e){
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Descriptor findDescriptorByUuidAndType(String uuid, int contentType) {
		try{
			// A raw map carries the predicates; UUID and TYPE are the keys handed to the DAO.
			Map predicates = new HashMap();
			predicates.put("UUID", uuid);
			predicates.put("TYPE", contentType);
			return folderDao.findDescriptorByUuidAndType(predicates);
		}catch (SQLException e){
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Descriptor findDescriptorById(Long id) throws SQLException {
		try{			
			return folderDao.findDescriptorById(id);
		}catch (SQLException e){
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public List<Folder> selectAllDescriptors() throws SQLException {
		try{			
			return folderDao.selectAllDescriptors();
		}catch (SQLException e){
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Integer selectAllDescriptorsCount() {
		try {
			return folderDao.selectAllDescriptorsCount();
		} catch (SQLException e){
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}		
	}
	@Override
	public void moveRecipe(Long recipeId, Long targetChapterId, double displayOrder, SyncOption syncOption) {
		try {
			RecipeDescriptor desc = recipeDescDao.selectRecipeDescriptor(recipeId);
			if(desc == null) {
				return;
			}
			desc.setParentId(targetChapterId);
			desc.setDisplayOrdinal(displayOrder);
			recipeDescDao.updateParentId(targetChapterId, recipeId);
			recipeDescDao.updateDisplayOrderForRecipe(displayOrder, recipeId);
			if(syncOption == null || SyncOption.SYNC==syncOption) {
				syncService.createUpSyncEvent(desc, SyncAction.CREATE_UPDATE);
			}			
		} catch (SQLException e) {
			// The exception is printed and swallowed, so the caller returns normally whether or
			// not the update reached the database.
			e.printStackTrace();
		}
	}
	
	@Override
	public Long copyRecipe(Long recipeId, Long targetChapterId, Double displayOrder, SyncOption syncOption) {
		try {
			Folder folder = folderDao.selectFolderById(targetChapterId);
			if(folder == null) {
				return null;
			}
			final RecipeDescriptor desc = recipeDescDao.selectRecipeDescriptor(recipeId);
			if(desc == null) {
				return null;
			}
			// The copy's title is made unique within the target chapter before the insert. For
			// example, "Soup" becomes "Soup_copy1" if "Soup" already exists there.
			desc.setTitle(getTileName(desc.getTitle(), targetChapterId));
			desc.setParentId(targetChapterId);
			if(displayOrder != null) {
				desc.setDisplayOrdinal(displayOrder);
			}
			// Clearing id and uuid makes the loaded source descriptor insert as a new row instead
			// of referring to the original.
			desc.setId(null);
			desc.setUuid(null);
			final long newRecipeId = recipeDescDao.insertRecipeDescriptor(desc);
			recipeDescDao.updateParentId(targetChapterId, newRecipeId);
			// The recipe row reuses the new descriptor id and whatever uuid desc holds after the
			// insert, so both share one identity.
			Recipe recipe = copyRecipeInternal(newRecipeId, recipeId, targetChapterId, desc.getUuid());
			copyIngredientInternal(recipe, recipeId);
			// The recipe and folder events are recorded before media and theme are copied. Those
			// helpers add their own events, so the recipe may get a second CREATE_UPDATE from the
			// theme step.
			if(syncOption == null || SyncOption.SYNC==syncOption) {
				syncService.createUpSyncEvent(recipe, SyncAction.CREATE_UPDATE);
				syncService.createUpSyncEvent(folder, SyncAction.CREATE_UPDATE);
			}			
			copyMediaInternal(recipe, recipeId, syncOption);
			copyThemeInternal(recipe, recipeId, syncOption);
			return newRecipeId;
		} catch (SQLException e) {
			e.printStackTrace();
			// On a SQLException the rows written before the failure stay in place and null is
			// returned.
			return null;
		}
	}

	private void copyThemeInternal(Recipe recipe, Long recipeId, SyncOption syncOption) throws SQLException {
		// The theme is looked up by the source recipe id and attached to the new recipe id.
		// Nothing happens when the source has no theme or the theme has no id.
		Theme theme = themeDao.getThemeForDescriptor(recipeId);
		if(theme != null && theme.getId() != null) {
			Map predicates = new HashMap();
			predicates.put("THEME_ID", theme.getId());
			predicates.put("ID", recipe.getId());
			themeDao.updateDescriptorTheme(predicates);
			if(syncOption == null || SyncOption.SYNC==syncOption) {
				syncService.createUpSyncEvent(recipe, SyncAction.CREATE_UPDATE);	
			}		
		}
	}
	
	private void copyMediaInternal(Recipe recipe, Long sourceRecipeId, SyncOption syncOption) throws SQLException {
		// Image, audio and video are each copied only when present and holding media data.
		// Clearing id and uuid and pointing entityId at the new recipe makes createMedia store a
		// separate row.
		Media media = mediaDao.getImage(sourceRecipeId, 4l);
		if(media != null && media.getMediaData() != null) {
			media.setId(null);
			media.setUuid(null);
			media.setEntityId(recipe.getId());
			mediaDao.createMedia(media);
			if(syncOption == null || SyncOption.SYNC==syncOption) {
				syncService.createUpSyncEvent(media, SyncAction.CREATE_UPDATE);	
			}
		}
		media = mediaDao.getAudio(sourceRecipeId, 4l);
		if(media != null && media.getMediaData() != null) {
			media.setId(null);
			media.setUuid(null);
			media.setEntityId(recipe.getId());
			mediaDao.createMedia(media);
			if(syncOption == null || SyncOption.SYNC==syncOption) {
				syncService.createUpSyncEvent(media, SyncAction.CREATE_UPDATE);	
			}
		}		
		media = mediaDao.getVideo(sourceRecipeId, 4l);
		if(media != null && media.getMediaData() != null) {
			media.setId(null);
			media.setUuid(null);
			media.setEntityId(recipe.getId());
			mediaDao.createMedia(media);
			if(syncOption == null || SyncOption.SYNC==syncOption) {
				syncService.createUpSyncEvent(media, SyncAction.CREATE_UPDATE);	
			}
		}		
	}

	private void copyIngredientInternal(Recipe recipe, Long sourceRecipeId) throws SQLException {
		// Reloads the source recipe to get its ingredient objects. These are modified in place and
		// re-inserted under the new recipe.
		Recipe source = recipeDao.selectRecipe(sourceRecipeId);
		List<Ingredient> ingList = (List<Ingredient>) source.getIngredients();
		for (Ingredient ingredient : ingList) {
			RecipeDescriptor recipeIng = null;
			// An ingredient that references another recipe descriptor gets a freshly loaded
			// descriptor by that id. An ingredient with no reference keeps null.
			if(ingredient.getRecipeDescriptor() != null) {
				recipeIng = recipeDescDao.selectRecipeDescriptor(ingredient.getRecipeDescriptor().getId());	
			}
			ingredient.setRecipeDescriptor(recipeIng);
			// Clearing the id and setting the parent to the new recipe makes createIngredient
			// insert a copy rather than touch the source's row.
			ingredient.setId(null);
			ingredient.setParentId(recipe.getId());
			ingredientDao.createIngredient(ingredient);
		}
	}

	private Recipe copyRecipeInternal(Long recipeId, Long sourceRecipeId, Long targetChapterId, String uuid) throws SQLException {
		final Recipe recipe = new Recipe();
		recipe.setUuid(uuid);
		recipe.setId(recipeId);

		// The empty recipe row is inserted first, then filled from the source and written again
		// with updateRecipe, so the row exists under the new id before its fields are set.
		recipeDao.insertRecipe(recipe);
		final Recipe source = recipeDao.selectRecipe(sourceRecipeId);

		// An empty cook-time string is replaced by another empty string, so the copy keeps the
		// source's value either way.
		String cookTimeString = (source.getCookTimeString().isEmpty())?"":source.getCookTimeString();
		recipe.setCookTimeString(cookTimeString);

		Integer cookTime = (source.getCookTime().toString().isEmpty())?0:source.getCookTime().intValue();
		recipe.setCookTime(cookTime);

		String prepTimeString = (source.getPrepTimeString().isEmpty())?"":source.getPrepTimeString();
		recipe.setPrepTimeString(prepTimeString);
		Integer prepTime = (source.getPrepTime().toString().isEmpty())?0:source.getPrepTime().intValue();
		recipe.setPrepTime(prepTime);
		recipe.setYield(source.getYield());
		recipe.setInstructions(source.getInstructions());	
		recipe.setServes(source.getServes());
		// The rank is read from the new Recipe object, not from the source.
		recipe.setRank(recipe.getRank() == null ? 0 : recipe.getRank().intValue());
		recipeDao.updateRecipe(recipe);
		return recipe;
	}

	// Finds a title not yet used in the chapter by appending "_copy1", "_copy2", ... up to 100.
	private String getTileName(String title, long chapterId) throws SQLException {
		// If the title is free in the chapter it is returned unchanged and no suffix is tried.
		RecipeDescriptor tempDesc = recipeDescDao.selectRecipeByNameAndChapterId(title, chapterId);
		if(tempDesc == null) {
			return title;
		}
		String name = title;
		if(tempDesc != null) {

			// Candidates run from _copy1 to _copy100, stopping at the first one not found. If all
			// 100 are taken, the loop ends with name holding title_copy100.
			for(int i=1; i<=100; i++) {
				name = title+"_copy"+i;
				if(recipeDescDao.selectRecipeByNameAndChapterId(name, chapterId)==null) {
					break;
				} 					
			}
		}
		return name;
	}

	/**
	 * Each media kind is fetched by owner id and type code and deleted if found. DELETE events are
	 * recorded only for an explicit SYNC option, never for null.
	 */
	private void deleteMedia(Persistable persistable, Long type, SyncOption syncOption) throws SQLException  {
		Media media = mediaDao.getImage(persistable.getId(), type);
		if(media != null) {
			mediaDao.deleteMedia(media.getId());
			if(SyncOption.SYNC == syncOption) {
				syncService.createUpSyncEvent(media, SyncAction.DELETE);
			}
		}
		media = mediaDao.getAudio(persistable.getId(), type);
		if(media != null) {
			mediaDao.deleteMedia(media.getId());
			if(SyncOption.SYNC == syncOption) {
				syncService.createUpSyncEvent(media, SyncAction.DELETE);
			}
		}		
		media = mediaDao.getVideo(persistable.getId(), type);
		if(media != null) {
			mediaDao.deleteMedia(media.getId());
			if(SyncOption.SYNC == syncOption) {
				syncService.createUpSyncEvent(media, SyncAction.DELETE);
			}
		}
	}
	/**
	 * Deletes the same three media kinds as deleteMedia, but instead of creating events it removes
	 * any pending MEDIA sync events by each media uuid.
	 */
	private void deleteSyncMedia(Persistable persistable, Long type) throws SQLException  {
		Media media = mediaDao.getImage(persistable.getId(), type);
		if(media != null) {
			mediaDao.deleteMedia(media.getId());
			syncService.removeSyncEvents(media.getUuid(), SyncModelType.MEDIA);
		}
		media = mediaDao.getAudio(persistable.getId(), type);
		if(media != null) {
			mediaDao.deleteMedia(media.getId());
			syncService.removeSyncEvents(media.getUuid(), SyncModelType.MEDIA);
		}		
		media = mediaDao.getVideo(persistable.getId(), type);
		if(media != null) {
			mediaDao.deleteMedia(media.getId());
			syncService.removeSyncEvents(media.getUuid(), SyncModelType.MEDIA);
		}

	}
	
	@Override
	public int setFolderShareState(Folder folder, ShareState shareState, SyncOption syncOption) {
		try{
			Map map = new HashMap();
			map.put("ID", folder.getId());
			// A null shareState is stored as PRIVATE's value. The update event is recorded only
			// for an explicit SYNC option.
			map.put("SHARE_STATE", shareState==null ? ShareState.PRIVATE.value() : shareState.value());
			int value = folderDao.setFolderShareState(map);
			if(SyncOption.SYNC == syncOption) {
				syncService.createUpSyncEvent(folder, SyncAction.CREATE_UPDATE);
			}
			return value;
		}catch (SQLException e){
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}	
		
	}
	
	@Override
	public int setFolderPublishState(Folder folder, PublishState publishState, SyncOption syncOption) {
		try{
			Map map = new HashMap();
			map.put("ID", folder.getId());
			// A null publishState falls back to PRIVATE's value, just as the share state does
			// above.
			map.put("PUBLISH_STATE", publishState==null ? PublishState.PRIVATE.value() : publishState.value());
			int value = folderDao.setFolderPublishState(map);
			if(SyncOption.SYNC == syncOption) {
				syncService.createUpSyncEvent(folder, SyncAction.CREATE_UPDATE);
			}
			return value;
		}catch (SQLException e){
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}	
		
	}

	@Override
	public int updateChapterParent(Folder folder, Long newCookBookId, SyncOption syncOption) {
		try {
			// The chapter is moved to another cookbook by id; the passed Folder object itself is
			// not updated with the new parent.
			int value = folderDao.updateChapterParent(folder.getId(), newCookBookId);
			if(SyncOption.SYNC == syncOption) {
				syncService.createUpSyncEvent(folder, SyncAction.CREATE_UPDATE);
			}
			return value;
		} catch (SQLException e){
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}
	
	@Override
	public Folder findChapterByExternalId(String externalId) {
		try {
			return folderDao.findChapterByExternalId(externalId);
		} catch (SQLException e){
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}
	
	@Override
	public List<Folder> findChaptersWithExternalId() {
		try {
			return folderDao.findChaptersWithExternalId();
		} catch (SQLException e){
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}
	
	@Override
	public List<Folder> findChaptersByExternalIdContainingValue(String externalId) {
		try {
			return folderDao.findChaptersByExternalIdContainingValue(externalId);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}
}
