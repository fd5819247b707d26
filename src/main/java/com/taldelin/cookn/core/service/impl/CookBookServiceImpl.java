/*
 * Manages cookbooks and their chapters on top of several DAOs, turning each SQLException into an
 * unchecked PersistenceException; moveChapter and copyChapter instead print the error and swallow
 * it. Writes go to the DAO first, and then the SyncOption decides whether an up-sync event is
 * recorded through syncService. Most methods treat a null option like SYNC, but the share state,
 * publish state, product uuid and media-delete paths act only on an explicit SYNC. Removal walks
 * from chapters down to recipes and deletes owned media bottom-up before it deletes the cookbook
 * descriptor. All collaborators are injected through setters and must be set before any call.
 */
package com.taldelin.cookn.core.service.impl;

import com.taldelin.cookn.core.model.Chapter;
import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.CookBookDescriptor;
import com.taldelin.cookn.core.model.DescriptorType;
import com.taldelin.cookn.core.model.Folder;
import com.taldelin.cookn.core.model.Media;
import com.taldelin.cookn.core.model.Persistable;
import com.taldelin.cookn.core.model.PublishState;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.ShareState;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Theme;
import com.taldelin.cookn.core.persistence.dao.CookBookDao;
import com.taldelin.cookn.core.persistence.dao.CookBookDescriptorDao;
import com.taldelin.cookn.core.persistence.dao.FolderDao;
import com.taldelin.cookn.core.persistence.dao.InformationDescriptorDao;
import com.taldelin.cookn.core.persistence.dao.MediaDao;
import com.taldelin.cookn.core.persistence.dao.RecipeDescriptorDao;
import com.taldelin.cookn.core.persistence.dao.ThemeDao;
import com.taldelin.cookn.core.persistence.exception.PersistenceException;
import com.taldelin.cookn.core.service.CookBookService;
import com.taldelin.cookn.core.service.RecipeService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.sync.SyncAction;
import com.taldelin.cookn.core.sync.SyncModelType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CookBookServiceImpl implements CookBookService
{
	/**
	 * Records up-sync events for changed entities (CREATE_UPDATE or DELETE) and removes pending
	 * events by uuid and model type.
	 */
	private SyncService syncService;
	private CookBookDao cookBookDao;
	private CookBookDescriptorDao cookBookDescDao;
	private MediaDao mediaDao;
	private InformationDescriptorDao infoDao;
	private FolderDao folderDao;
	private RecipeDescriptorDao recipeDescDao;
	private ThemeDao themeDao;
	
	/**
	 * @return the syncService
	 */
	public SyncService getSyncService()
	{
		return syncService;
	}

	/**
	 * @param syncService the syncService to set
	 */
	public void setSyncService(SyncService syncService)
	{
		this.syncService = syncService;
	}

	public void setCookBookDao(CookBookDao cookBookDao)
	{
		this.cookBookDao = cookBookDao;
	}

	public void setCookBookDescDao(CookBookDescriptorDao cookBookDescDao)
	{
		this.cookBookDescDao = cookBookDescDao;
	}

	/**
	 * @param mediaDao the mediaDao to set
	 */
	public void setMediaDao(MediaDao mediaDao)
	{
		this.mediaDao = mediaDao;
	}

	public void setInfoDao(InformationDescriptorDao infoDao)
	{
		this.infoDao = infoDao;
	}

	/**
	 * @return the folderDao
	 */
	public FolderDao getFolderDao()
	{
		return folderDao;
	}

	/**
	 * @param folderDao the folderDao to set
	 */
	public void setFolderDao(FolderDao folderDao)
	{
		this.folderDao = folderDao;
	}

	/**
	 * @return the recipeDescDao
	 */
	public RecipeDescriptorDao getRecipeDescDao()
	{
		return recipeDescDao;
	}

	/**
	 * @param recipeDescDao the recipeDescDao to set
	 */
	public void setRecipeDescDao(RecipeDescriptorDao recipeDescDao)
	{
		this.recipeDescDao = recipeDescDao;
	}

	/**
	 * @return the themeDao
	 */
	public ThemeDao getThemeDao()
	{
		return themeDao;
	}

	/**
	 * @param themeDao the themeDao to set
	 */
	public void setThemeDao(ThemeDao themeDao)
	{
		this.themeDao = themeDao;
	}

	/**
	 * Looked up from ServiceFactory on each call rather than injected; here it is used only to
	 * report how many recipes a cookbook removal took with it.
	 */
	private RecipeService getRecipeService() 
	{
		return ServiceFactory.getInstance().getRecipeService();
	}
	
	@Override
	public List<CookBookDescriptor> findAllCookBookDescriptors() {
		
		try {
			return cookBookDescDao.getAllCookBookDescriptors();
		}
		catch (SQLException e) 
		{
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Set<CookBook> findAllCookBooks()
	{
		try
		{
			List<CookBook> cookbookList = cookBookDao.selectAllCookBooks();
			// The LinkedHashSet keeps the order the DAO returned and drops entries that are equal
			// under CookBook's equals.
			return new LinkedHashSet<CookBook>(cookbookList);
		}
		catch (SQLException e)
		{
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Set<CookBook> findAllTempCookBooks()
	{
		try
		{
			List<CookBook> cookbookList = cookBookDao.getAllTempCookBooks();
			return new LinkedHashSet<CookBook>(cookbookList);
		}
		catch (SQLException e)
		{
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Only the descriptor's id is used, so the descriptor must be non-null; the result is whatever
	 * the DAO returns for that id.
	 */
	@Override
	public CookBook findCookBook(final CookBookDescriptor cookBookDescriptor)
	{
		
		CookBook result = null; 
		
		try
		{
			result = cookBookDao.selectCookBook(cookBookDescriptor.getId());
		}
		catch (SQLException e) 
		{
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
		
		return result;
	}


	@Override
	public CookBook findCookBook(Long cookBookId) {
			CookBook result = null; 
			
			try
			{
				result = cookBookDao.selectCookBook(cookBookId);
			}
			catch (SQLException e) 
			{
				throw new PersistenceException(e.getLocalizedMessage(), e);
			}
			
			return result;
	}

	@Override
	public CookBookDescriptor findCookBookDescriptor(Long cookBookId) {
		try 
		{
			CookBookDescriptor bookDesc = cookBookDescDao.findCookBookDescriptor(cookBookId);
			return bookDesc;
		}
		catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}

	}

	/**
	 * On create (isUpdate false) the title must be unused, a uuid is generated if absent, the
	 * descriptor row is inserted and its generated id becomes the cookbook's id, and then the
	 * cookbook row and its type value are written. On update it delegates to storeCookBook, which
	 * applies its own sync rule, and then records a CREATE_UPDATE event here as well when the
	 * option is null or SYNC.
	 */
	@Override
	public long createCookBook(CookBook cookbook, boolean isUpdate, SyncOption syncOption)
	{
		try {
			if (!isUpdate){
				// The duplicate-name PersistenceException is unchecked, so it passes the
				// SQLException catch below and reaches the caller unwrapped.
				CookBook _book = findCookBookByName(cookbook.getTitle());
				if (_book != null)
					throw new PersistenceException("Cookbook with the name [" + cookbook.getTitle() + "] already exists");
				
				if (cookbook != null && cookbook.getUuid() == null)
					cookbook.setUuid(UUID.randomUUID().toString());
				
				// The descriptor must be inserted first: the id it returns is set on the cookbook
				// before addCookBook, so both rows share one id.
				Long id = cookBookDescDao.addCookBookDescriptor(cookbook);			
				cookbook.setId(id);
	
				cookBookDao.addCookBook(cookbook);
				
				// Keeps the in-memory content type in step with the type value that
				// updateTypeValueForCookBook writes for this id.
				cookbook.setContentType(DescriptorType.COOK_BOOK);
				cookBookDao.updateTypeValueForCookBook(id);
		
				if (syncOption == null || SyncOption.SYNC == syncOption)
					syncService.createUpSyncEvent(cookbook, SyncAction.CREATE_UPDATE);
			} else {
	
				storeCookBook(cookbook, syncOption);
				
				if (syncOption == null || SyncOption.SYNC == syncOption)
					syncService.createUpSyncEvent(cookbook, SyncAction.CREATE_UPDATE);
				
			}
			
			// Returns the newly generated id on create, or the id the caller supplied on update.
			return cookbook.getId();
		} catch (SQLException e){
			throw new PersistenceException(e.getLocalizedMessage(), e);		
		}
	}

	/**
	 * Counts the recipes under every chapter and deletes the media of each recipe (owner type 4),
	 * each chapter (2) and the cookbook itself (1), then deletes the cookbook descriptor. Recipe
	 * and chapter rows are not deleted by this method itself. For example, two chapters holding 3
	 * and 0 recipes give recipeCount 3, which is passed to the recipe service whatever the
	 * descriptor delete returns. The return value is the descriptor delete count.
	 */
	@Override
	public int removeCookBook(CookBookDescriptor cookBook, SyncOption syncOption)
	{
		try {
			int recipeCount = 0;
			List<Chapter> chapters = folderDao.getChildFoldersByParentId(cookBook.getId());
			for (Chapter chapter : chapters){
				List<RecipeDescriptor> recipes = recipeDescDao.selectRecipeDescriptorsByParentId(chapter.getId());
				for (RecipeDescriptor recipe : recipes){
					// media owner types: 4 = recipe, 2 = chapter, 1 = cookbook
					deleteMedia(recipe, 4L, syncOption);
					recipeCount++;
					// Pending recipe and chapter events are cleared only on an explicit SYNC,
					// while a null option still records the cookbook DELETE below.
					if (SyncOption.SYNC == syncOption)
						syncService.removeSyncEvents(recipe.getUuid(), SyncModelType.RECIPE);
				}
				deleteMedia(chapter, 2L, syncOption);
				if (SyncOption.SYNC == syncOption)
					syncService.removeSyncEvents(chapter.getUuid(), SyncModelType.CHAPTER);
			}
			deleteMedia(cookBook, 1L, syncOption);
			
			int updateCount = cookBookDescDao.deleteCookBookDescriptor(cookBook.getId());
			
			// A DELETE event is recorded only when a descriptor row was actually removed.
			if (( syncOption == null || SyncOption.SYNC == syncOption) && updateCount > 0)
				syncService.createUpSyncEvent(cookBook, SyncAction.DELETE);
			
			getRecipeService().incrementRecipesDeleted(recipeCount);
			
			return updateCount;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);		
		}
	}

	/**
	 * Makes the same walk as removeCookBook but records no new events. It removes the pending sync
	 * events of every recipe, chapter and deleted media item and deletes the descriptor.
	 */
	@Override
	public int removeSyncCookBook(CookBookDescriptor cookBook)
	{

		try {
			int recipeCount = 0;
			List<Chapter> chapters = folderDao.getChildFoldersByParentId(cookBook.getId());
			for (Chapter chapter : chapters){
				List<RecipeDescriptor> recipes = recipeDescDao.selectRecipeDescriptorsByParentId(chapter.getId());
				for (RecipeDescriptor recipe : recipes){
					deleteSyncMedia(recipe, 4L);
					recipeCount++;
					syncService.removeSyncEvents(recipe.getUuid(), SyncModelType.RECIPE);
				}
				deleteSyncMedia(chapter, 2L);
				syncService.removeSyncEvents(chapter.getUuid(), SyncModelType.CHAPTER);
			}
			deleteSyncMedia(cookBook, 1L);
			
			int updateCount = cookBookDescDao.deleteCookBookDescriptor(cookBook.getId());
			
			getRecipeService().incrementRecipesDeleted(recipeCount);	
			return updateCount;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);		
		}
	}
	
	/**
	 * A missing uuid is filled in before the update so the stored descriptor carries one. The sync
	 * event depends on at least one row being updated.
	 */
	@Override
	public int storeCookBook(CookBook cookbook, SyncOption syncOption)
	{
		if (cookbook != null && cookbook.getUuid() == null)
			cookbook.setUuid(UUID.randomUUID().toString());
		
		try {
			
			int updateCount = cookBookDescDao.updateCookBookDescriptor(cookbook);
			
			if (( syncOption == null || SyncOption.SYNC == syncOption) && updateCount > 0)
				syncService.createUpSyncEvent(cookbook, SyncAction.CREATE_UPDATE);
			
			return updateCount;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);		
		}
	}

	/**
	 * SQLException is declared but never escapes, because the catch converts it to
	 * PersistenceException.
	 */
	@Override
	public int updateTypeValueForCookBook(CookBook cookBook, SyncOption syncOption) throws SQLException{

		try {
			
			int updateCount = cookBookDao.updateTypeValueForCookBook(cookBook.getId());
			
			if (( syncOption == null || SyncOption.SYNC == syncOption) && updateCount > 0)
				syncService.createUpSyncEvent(cookBook, SyncAction.CREATE_UPDATE);
			
			return updateCount;

		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);				
		}
		
	}

	@Override
	public CookBook findCookBookByName (String nameFilter){

		try {
			return cookBookDao.findCookBookByName(nameFilter);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);		
		}

	}

	@Override
	public double findCookBookDisplayOrderMaxValue() {		
		try {
			return cookBookDescDao.getCookBookDisplayOrdersMaxValue();
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}

	}

	@Override
	public int updateCookbookDisplayOrder(CookBook cookBook, double displayOrder, SyncOption syncOption) {
		int count;
		try {
			count = cookBookDescDao.updateCookbookDisplayOrder(cookBook.getId(), displayOrder);
			if (( syncOption == null || SyncOption.SYNC == syncOption) && count > 0)
				syncService.createUpSyncEvent(cookBook, SyncAction.CREATE_UPDATE);

		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
		return count;
	}

	@Override
	public CookBookDescriptor findCookBookDescriptorByChapter(
			Long chapterId) {
		try 
		{
			return cookBookDescDao.findCookBookDescriptorByChapter(chapterId);
		}
		catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}

	}

	@Override
	public CookBookDescriptor findCookBookDescriptorByUuid(
			String uuid) {
		try 
		{
			return cookBookDescDao.findCookBookDescriptorByUuid(uuid);
		}
		catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}

	}

	/**
	 * Exposes the cookbook DAO's JDBC connection directly to callers.
	 */
	@Override
	public Connection getConnection() {
		try
		{
			return cookBookDao.getConnection();
		}
		catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void clearTemporaryTables() {
		try {
			cookBookDao.clearTemporaryTables();
		}
		catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Re-parents a chapter and sets its display order in two separate DAO updates. An unknown
	 * chapter id returns quietly. The loaded folder is updated in memory first so that the sync
	 * event carries the new parent and ordinal. A SQLException is printed and not rethrown, so the
	 * caller cannot tell it happened.
	 */
	@Override
	public void moveChapter(Long chapterId, Long targetCookBookId, double displayOrder, SyncOption syncOption) 
	{
		try
		{
			Folder folder = folderDao.selectFolderById(chapterId);
			
			if (folder == null)
				return;
			
			folder.setParentId(targetCookBookId);
			folder.setDisplayOrdinal(displayOrder);
			
			folderDao.updateFolderParent(targetCookBookId, chapterId);
			folderDao.updateChapterDisplayOrder(displayOrder, chapterId);
			
			if (syncOption == null || SyncOption.SYNC == syncOption)
				syncService.createUpSyncEvent(folder, SyncAction.CREATE_UPDATE);
			
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * Copies one chapter folder into the target cookbook and returns the new folder id, or null
	 * when the source is missing or a SQLException occurs. A null displayOrder keeps the source's
	 * ordinal. Only the folder row, its media and its theme link are copied here; recipes under
	 * the source chapter are not touched.
	 */
	@Override
	public Long copyChapter(Long chapterId, Long targetCookBookId, Double displayOrder, SyncOption syncOption)
	{
		Long folderId = null;
		
		try
		{
			Folder folder = folderDao.selectFolderById(chapterId);
			
			if (folder == null)
				return null;
			
			// Clearing the id and uuid makes addFolder insert the loaded folder as a new row
			// instead of reusing the source's identity.
			folder.setUuid(null);
			folder.setId(null);
			if (displayOrder != null)
				folder.setDisplayOrdinal(displayOrder);
			
			// The insert still carries the source's parent id; the new parent is written
			// afterwards by updateFolderParent.
			folderId = folderDao.addFolder(folder);
			folder.setId(folderId);
			folder.setParentId(targetCookBookId);
			
			folderDao.updateFolderTypeValue(folder.getId());
			folderDao.updateFolderParent(targetCookBookId, folder.getId());

			// Both the new chapter and the target cookbook receive a CREATE_UPDATE event, so the
			// cookbook is re-sent with its added chapter.
			if (syncOption == null || SyncOption.SYNC == syncOption){
				syncService.createUpSyncEvent(folder, SyncAction.CREATE_UPDATE);			
				syncService.createUpSyncEvent(findCookBook(targetCookBookId), SyncAction.CREATE_UPDATE);
			}
			
			copyMediaInternal(folder, chapterId, syncOption);
			copyThemeInternal(folder, chapterId, syncOption);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			return null;
		}
		
		return folderId;
		
	}

	
	
	/**
	 * Links the source chapter's theme id to the new folder through the map keys THEME_ID and ID;
	 * the theme itself is not duplicated. Without a theme or theme id, nothing is written and no
	 * event is recorded.
	 */
	private void copyThemeInternal(
			Folder folderInstance, 
			Long chapterId, SyncOption syncOption) 
			throws SQLException
	{
		Theme theme = themeDao.getThemeForDescriptor(chapterId);
		if (theme == null || theme.getId() == null)
			return;
		
		Map map = new HashMap();
		map.put("THEME_ID", theme.getId());
		map.put("ID",folderInstance.getId());
		themeDao.updateDescriptorTheme(map);

		
		if (syncOption == null || SyncOption.SYNC == syncOption)
			syncService.createUpSyncEvent(folderInstance, SyncAction.CREATE_UPDATE);
		
	}

	/**
	 * For each of image, audio and video owned by the source chapter (owner type 2), copies it to
	 * the new folder by clearing its id and uuid and pointing entityId at the folder before
	 * createMedia. Media that has no data is skipped.
	 */
	private void copyMediaInternal 
			(
					Folder folderInstance, 
					Long chapterId, SyncOption syncOption) 
			throws SQLException
	{
		// 2 = chapter media owner type
		Media media = mediaDao.getImage(chapterId, 2L);
		
		if (media != null && media.getMediaData() != null)
		{
			media.setId(null);
			media.setUuid(null);
			media.setEntityId(folderInstance.getId());
			mediaDao.createMedia(media);
			if (syncOption == null || SyncOption.SYNC == syncOption)
				syncService.createUpSyncEvent(media, SyncAction.CREATE_UPDATE);
		}

		media = mediaDao.getAudio(chapterId, 2L);
		
		if (media != null && media.getMediaData() != null)
		{
			media.setId(null);
			media.setUuid(null);
			media.setEntityId(folderInstance.getId());
			mediaDao.createMedia(media);
			if (syncOption == null || SyncOption.SYNC == syncOption)
				syncService.createUpSyncEvent(media, SyncAction.CREATE_UPDATE);
		}

		media = mediaDao.getVideo(chapterId, 2L);
		
		if (media != null && media.getMediaData() != null)
		{
			media.setId(null);
			media.setUuid(null);
			media.setEntityId(folderInstance.getId());
			mediaDao.createMedia(media);
			if (syncOption == null || SyncOption.SYNC == syncOption)
				syncService.createUpSyncEvent(media, SyncAction.CREATE_UPDATE);
		}

	}
	
	/**
	 * Looks up at most one image, one audio and one video for the owner id and type and deletes
	 * each one found. A DELETE event is recorded only on an explicit SYNC, so a null option
	 * deletes without syncing.
	 */
	private void deleteMedia(Persistable persistable, Long type, SyncOption syncOption) throws SQLException{

		Media image = mediaDao.getImage(persistable.getId(), type);
		if (image != null){
			mediaDao.deleteMedia(image.getId());
			if (SyncOption.SYNC == syncOption)
				syncService.createUpSyncEvent(image, SyncAction.DELETE);
		}

		Media audio = mediaDao.getAudio(persistable.getId(), type);
		if (audio != null){
			mediaDao.deleteMedia(audio.getId());
			if (SyncOption.SYNC == syncOption)	
				syncService.createUpSyncEvent(audio, SyncAction.DELETE);
		}
		
		Media video = mediaDao.getVideo(persistable.getId(), type);
		if (video != null){
			mediaDao.deleteMedia(video.getId());
			if (SyncOption.SYNC == syncOption)
				syncService.createUpSyncEvent(video, SyncAction.DELETE);
		}
		
	}
	
	/**
	 * Deletes the same three media kinds as deleteMedia, but instead of recording DELETE events it
	 * removes any pending MEDIA events for their uuids.
	 */
	private void deleteSyncMedia(Persistable persistable, Long type) throws SQLException{

		Media image = mediaDao.getImage(persistable.getId(), type);
		if (image != null){
			mediaDao.deleteMedia(image.getId());			
			syncService.removeSyncEvents(image.getUuid(), SyncModelType.MEDIA);
		}

		Media audio = mediaDao.getAudio(persistable.getId(), type);
		if (audio != null){
			mediaDao.deleteMedia(audio.getId());
			syncService.removeSyncEvents(audio.getUuid(), SyncModelType.MEDIA);
		}
		
		Media video = mediaDao.getVideo(persistable.getId(), type);
		if (video != null){
			mediaDao.deleteMedia(video.getId());
			syncService.removeSyncEvents(video.getUuid(), SyncModelType.MEDIA);
		}
		
	}

	/**
	 * A null share state is stored as PRIVATE. The sync event needs an explicit SYNC and is
	 * recorded even when no row was updated.
	 */
	@Override
	public int setCookbookShareState(CookBookDescriptor book, ShareState shareState, SyncOption syncOption) 
	{
		try
		{
			Map map = new HashMap();
			map.put("ID", book.getId());
			map.put("SHARE_STATE", (shareState == null ? ShareState.PRIVATE.value() : shareState.value()));
			
			int value = cookBookDescDao.setCookbookShareState(map);
			
			if (SyncOption.SYNC == syncOption)
				syncService.createUpSyncEvent(book, SyncAction.CREATE_UPDATE);

			
			return value;
		}
		catch (SQLException e)
		{
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
		
	}

	/**
	 * A null publish state is stored as PRIVATE. As with share state, only an explicit SYNC
	 * records an event, whatever the update count.
	 */
	@Override
	public int setCookbookPublishState(CookBookDescriptor book, PublishState publishState, SyncOption syncOption) 
	{
		try
		{
			Map map = new HashMap();
			map.put("ID", book.getId());
			map.put("PUBLISH_STATE", (publishState == null ? PublishState.PRIVATE.value() : publishState.value()));
			
			int value = cookBookDescDao.setCookbookPublishState(map);
			
			if (SyncOption.SYNC == syncOption)
				syncService.createUpSyncEvent(book, SyncAction.CREATE_UPDATE);

			return value;
		}
		catch (SQLException e)
		{
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
		
	}

	/**
	 * Passes both arguments straight to the DAO, where excludeId names a cookbook to leave out of
	 * the name match.
	 */
	@Override
	public List<CookBookDescriptor> findCookBookDescriptorsByName(String filter, Long excludeId) {

		try
		{
			return cookBookDescDao.findCookBookDescriptorsByName(filter, excludeId);
		}
		catch (SQLException e)
		{
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Returns the DAO's update count, 0 if nothing matched. The event is recorded only for an
	 * explicit SYNC, even when nothing was updated.
	 */
	@Override
	public int updateCookbookProductUuid(CookBookDescriptor book, String productUuid, SyncOption sync) 
	{
		int updated = 0;
		
		try {
			updated = cookBookDao.updateCookbookProductUuid(book.getId(), productUuid);
			
			if (sync == SyncOption.SYNC)
			{
				syncService.createUpSyncEvent(book, SyncAction.CREATE_UPDATE);
			}
			
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
		
		return updated;
	}

	@Override
	public List<CookBookDescriptor> getNullProductUuidCookbooks() 
	{
		try {
			return cookBookDescDao.getNullProductUuidCookbooks();
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Integer findCookBookCount() 
	{
		try {
			return cookBookDescDao.findCookBookCount();
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}
}
