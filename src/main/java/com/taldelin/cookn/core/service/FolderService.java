/*
 * Declares the operations for reading and changing folders, chapters, cookbooks and descriptors,
 * and for moving and copying recipes into a target folder. Lookups accept a uuid, a numeric id, a
 * title with a parent id, or an external id, and return single objects or Set and List
 * collections. Write calls such as createFolder, updateFolder and setFolderShareState take a
 * SyncOption and report an int or long result. Of the two deletes, only deleteSyncFolder takes no
 * SyncOption.
 */
package com.taldelin.cookn.core.service;

import com.taldelin.cookn.core.model.Chapter;
import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.Folder;
import com.taldelin.cookn.core.model.PublishState;
import com.taldelin.cookn.core.model.ShareState;
import com.taldelin.cookn.core.model.SyncOption;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public interface FolderService {

	Chapter findChapterByUuid(String uuid);

	Set<Folder> findAllFolders();

	@SuppressWarnings("rawtypes")
	List<Folder> findAllTempChapters(long key);

	int findTempChaptersCount();

	Set<Folder> findAllFoldersWithParent(long key);

	/**
	 * The id is a boxed Long, while findAllFoldersWithParent takes a primitive long, so only this
	 * lookup accepts null at compile time.
	 */
	Folder findFolder(Long folderId);

	long createFolder(Folder folder, long parentFolderId, SyncOption syncOption);

	int deleteFolder(Folder folder, SyncOption syncOption);

	int deleteSyncFolder(Folder folder);

	int updateFolder(Folder folder, SyncOption syncOption);

	int updateFolderParent(Long sourceId, Long targetId, SyncOption syncOption);

	int updateFolderTypeValue(Folder folder, SyncOption syncOption);

	long addFolder(Folder folder, SyncOption syncOption);

	List<Folder> findAllChapters();

	@SuppressWarnings({ "rawtypes", "unchecked" })
	List<Folder> findChaptersByRecipes(String string);

	@SuppressWarnings({ "rawtypes", "unchecked" })
	Folder findChapterByName(String title, long parentId);

	Folder findChapterByExternalId(String externalId);

	List<Folder> findChaptersByExternalIdContainingValue(String containingValue);

	List<Folder> findChaptersWithExternalId();

	CookBook findCookBookForFolder(Long folderId);

	/**
	 * The result is a boxed Double, so an implementation may return null; unboxing it straight
	 * into a double would then throw NullPointerException.
	 */
	Double getMaxDisplayOrderOfChapterInCookBook(long parentId);

	int updateChapterDisplayOrder(Folder folder, double displayOrder, SyncOption syncOption);

	Descriptor findDescriptorByUuidAndType(String uuid, int type);

	/**
	 * Only findDescriptorById and selectAllDescriptors declare the checked SQLException, so
	 * callers of these two must catch or rethrow it.
	 */
	Descriptor findDescriptorById(Long id) throws SQLException;

	List<Folder> selectAllDescriptors() throws SQLException;

	Integer selectAllDescriptorsCount();

	/**
	 * moveRecipe takes a primitive double display order and returns nothing, while copyRecipe
	 * takes a nullable Double and returns a Long.
	 */
	void moveRecipe(Long recipeId, Long targetFolderId, double displayOrder, SyncOption syncOption);

	Long copyRecipe(Long recipeId, Long targetFolderId, Double displayOrder, SyncOption syncOption);

	int setFolderShareState(Folder folder, ShareState shareState, SyncOption syncOption);

	int setFolderPublishState(Folder folder, PublishState publishState, SyncOption syncOption);

	int updateChapterParent(Folder folder, Long parentId, SyncOption syncOption);
}
