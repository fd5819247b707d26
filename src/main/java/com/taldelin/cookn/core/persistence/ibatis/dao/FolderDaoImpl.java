/*
 * Maps folder, chapter and descriptor operations onto named iBATIS mapped statements, handing one
 * id, string, entity or parameter map to the shared SqlMapClient and casting or wrapping what
 * comes back. Single-row reads give null when no row matches, updates and deletes return the
 * affected row count, and inserts return the generated key. A few methods reshape results: list
 * results are copied into HashSets, a stored integer becomes a DescriptorType, and missing
 * pagination arguments default to the whole result. No state is kept between calls apart from the
 * client.
 */
package com.taldelin.cookn.core.persistence.ibatis.dao;

import com.taldelin.cookn.core.model.Chapter;
import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.DescriptorType;
import com.taldelin.cookn.core.model.Folder;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.persistence.dao.FolderDao;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Dao implementation for descriptor specific functions (folders, chapters and
 * descriptors).
 * 
 */
public class FolderDaoImpl implements FolderDao {

	/**
	 * Set once by the constructor; every method issues exactly one statement through it.
	 */
	private final SqlMapClient sqlMapClient;

	public FolderDaoImpl(SqlMapClient sqlMapClient) {
		this.sqlMapClient = sqlMapClient;
	}

	/**
	 * Loads all folders from database
	 */
	@Override
	public List<Folder> selectAllFolders() throws SQLException {
		return this.sqlMapClient.queryForList("FOLDERS.GET_ALL_FOLDER");
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Chapter> getChildFoldersByParentId(Long id) throws SQLException {
		// Runs the same statement as findAllFoldersWithParent but keeps row order and any
		// duplicates that a set would drop.
		return this.sqlMapClient.queryForList(
				"FOLDERS.GET_ALL_FOLDER_BY_PARENT_ID", id);
	}

	/**
	 * Selects a folder by its id
	 */
	@Override
	public Folder selectFolderById(Long id) throws SQLException {
		// queryForObject gives null when no folder has this id.
		return (Folder) this.sqlMapClient.queryForObject(
				"FOLDERS.FIND_FOLDER", id);
	}

	@Override
	public DescriptorType selectDescriptorType(long id) throws SQLException {
		// The statement yields the stored type as an Integer, and a missing row gives null here.
		Integer type = (Integer) this.sqlMapClient.queryForObject(
				"folders.findDescriptorType", id);

		// Null is returned as is rather than handed to forValue, so an id with no row yields null
		// instead of a DescriptorType.
		return type == null ? null : DescriptorType.forValue(type);
	}

	@Override
	public CookBook findCookBookForFolder(Long id) throws SQLException {
		return (CookBook) this.sqlMapClient.queryForObject(
				"FOLDERS.FIND_COOKBOOK_FOR_FOLDER", id);
	}

	/**
	 * Deletes a folder/chapter from database
	 */
	@Override
	public int deleteFolder(Long id) throws SQLException {
		// Returns the number of rows the statement removed, so 0 means no folder had that id.
		return this.sqlMapClient.delete("FOLDERS.DELETE_FOLDER", id);
	}

	/**
	 * Adds a folder/chapter to database
	 */
	@Override
	public long addFolder(Folder folder) throws SQLException {
		// A random UUID is stored on the caller's folder before the insert, so the same object
		// carries it afterwards; an existing UUID is kept, and a null folder skips this step.
		if (folder != null && folder.getUuid() == null) {
			folder.setUuid(UUID.randomUUID().toString());
		}
		// The insert returns the generated key as an Object; the double cast unboxes it, so a
		// statement that yields no key makes this line throw NullPointerException.
		return (long) (Long) this.sqlMapClient.insert("FOLDERS.ADD_FOLDER",
				folder);
	}

	/**
	 * Updates a folder/chapter to database
	 */
	@Override
	public int updateFolder(Folder folder) throws SQLException {
		return this.sqlMapClient.update("FOLDERS.UPDATE_FOLDER", folder);
	}

	/**
	 * Updates the type value of folders
	 */
	@Override
	public int updateFolderTypeValue(Long value) throws SQLException {
		return this.sqlMapClient
				.update("FOLDERS.UPDATE_FOLDER_TYPE_VALUE", value);
	}

	@Override
	public int updateFolderParent(Long parentId, Long folderId) throws SQLException {

		// The keys PARENT_DESC_ID and DESC_ID must match the parameter names the mapped statement
		// reads.
		Map<String, Long> map = new HashMap<String, Long>();
		map.put("PARENT_DESC_ID", parentId);
		map.put("DESC_ID", folderId);
		return this.sqlMapClient.update("FOLDERS.UPDATE_FOLDER_PARENT", map);
	}

	@Override
	public Set<Chapter> findAllFoldersWithParent(long id) throws SQLException {
		// Copying the list into a HashSet loses row order, and chapters equal under Chapter's
		// equals collapse to one.
		return new HashSet<Chapter>(this.sqlMapClient.queryForList(
				"FOLDERS.GET_ALL_FOLDER_BY_PARENT_ID", id));
	}

	@Override
	public Set<Recipe> findRecipesByChapterId(long id) throws SQLException {
		return new HashSet<Recipe>(this.sqlMapClient.queryForList(
				"RECIEPES.FIND_RECIEPES_BY_CHAPTERID", id));
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Folder> findAllChapters() throws SQLException {
		return this.sqlMapClient.queryForList("FOLDERS.GET_ALL_CHAPTERS");
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Chapter> selectAllChaptersIncludeParentDescriptor(
			Integer skip, Integer take) throws SQLException {
		// A null skip starts at the first row and a null take becomes Integer.MAX_VALUE, which in
		// effect removes the limit; for example, skip 20 and take 10 return the 21st to 30th rows.
		return this.sqlMapClient.queryForList(
				"folders.selectAllChapters.includeParentDescriptor",
				skip == null ? 0 : skip.intValue(), take == null ? Integer.MAX_VALUE
						: take.intValue());
	}

	@Override
	public Chapter selectChapterByIdIncludeParentDescriptor(Long id) throws SQLException {
		// Null when no chapter has this id.
		return (Chapter) this.sqlMapClient.queryForObject(
				"folders.selectChapterById.includeParentDescriptor", id);
	}

	@Override
	public Chapter selectChapterByUuid(String uuid) throws SQLException {
		return (Chapter) this.sqlMapClient.queryForObject(
				"folders.selectChapterByUuid", uuid);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Folder> findAllTempChapters(long id) throws SQLException {
		return this.sqlMapClient.queryForList("FOLDERS.GET_ALL_TEMP_CHAPTERS",
				id);
	}

	@Override
	public int findTempChaptersCount() throws SQLException {
		// The count is cast to Integer and unboxed to int, so a null result throws
		// NullPointerException.
		return (Integer) this.sqlMapClient
				.queryForObject("FOLDERS.GET_TEMP_CHAPTERS_COUNT");
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Folder> findChaptersByRecipes(String recipes)
			throws SQLException {
		return this.sqlMapClient.queryForList("FOLDERS.FIND_FOLDER_OF_RECIPES",
				recipes);
	}

	@Override
	public Folder findChapterByName(Map map) throws SQLException {
		// The caller's map is passed unchanged as the parameter object, so its keys must be the
		// names the statement reads.
		return (Folder) this.sqlMapClient.queryForObject(
				"FOLDERS.FIND_CHAPTER_BY_NAME", map);
	}

	@Override
	public Double getMaxDisplayOrderOfChapterInCookBook(long cookBookId)
			throws SQLException {
		return (Double) this.sqlMapClient.queryForObject(
				"FOLDERS.GET_MAX_DISPLAY_ORDER_OF_CHAPTER_IN_COOKBOOK",
				cookBookId);
	}

	@Override
	public int updateChapterDisplayOrder(double displayOrder, Long chapterId)
			throws SQLException {
		// displayOrder is autoboxed to Double in the map; DISP_ORD and CHAP_ID must match the
		// statement's parameter names.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("DISP_ORD", displayOrder);
		map.put("CHAP_ID", chapterId);
		return this.sqlMapClient.update("FOLDERS.UPDATE_CHAPTER_DISPLAY_ORDER",
				map);
	}

	@Override
	public Descriptor findDescriptorByUuidAndType(Map map) throws SQLException {
		return (Descriptor) this.sqlMapClient.queryForObject(
				"folder.selectDescriptorByUuidAndType", map);
	}

	@Override
	public Descriptor findDescriptorById(Long id) throws SQLException {
		return (Descriptor) this.sqlMapClient.queryForObject(
				"folders.findDescriptor", id);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Folder> selectAllDescriptors() throws SQLException {
		return this.sqlMapClient.queryForList("FOLDERS.GET_ALL_DESCRIPTORS");
	}

	@Override
	public Integer selectAllDescriptorsCount() throws SQLException {
		// Left boxed, so a query that returns no row gives the caller null.
		return (Integer) this.sqlMapClient
				.queryForObject("FOLDERS.GET_ALL_DESCRIPTORS_COUNT");
	}

	@Override
	public int setFolderShareState(Map mapVal) throws SQLException {
		// As with the other map-taking methods, the caller builds the map, and the return is the
		// number of rows changed.
		return this.sqlMapClient.update("FOLDERS.UPDATE_FOLDER_SHARE_STATE",
				mapVal);
	}

	@Override
	public int setFolderPublishState(Map mapVal) throws SQLException {
		return this.sqlMapClient.update("FOLDERS.UPDATE_FOLDER_PUBLISH_STATE",
				mapVal);
	}

	@Override
	public int updateChapterParent(Long folderId, Long newCookbookId)
			throws SQLException {
		// Raw map pairing the chapter id under ID with the target cookbook id under NEW_ID, the
		// names the update statement reads.
		Map map = new HashMap();
		map.put("ID", folderId);
		map.put("NEW_ID", newCookbookId);
		return this.sqlMapClient.update("FOLDERS.UPDATE_CHAPTER_PARENT", map);
	}

	@Override
	public Folder findChapterByExternalId(String externaId) throws SQLException {
		List<Folder> list = this.sqlMapClient.queryForList(
				"FOLDERS.FIND_CHAPTER_BY_EXTERNAL_ID", externaId);

		// Several chapters with the same external id resolve to the first row in the statement's
		// order; a null or empty list gives null.
		return list != null && !list.isEmpty() ? list.get(0) : null;
	}

	@Override
	public List<Folder> findChaptersWithExternalId() throws SQLException {
		return this.sqlMapClient
				.queryForList("FOLDERS.FIND_CHAPTERS_WITH_EXTERNAL_ID");
	}

	@Override
	public List<Folder> findChaptersByExternalIdContainingValue(String string)
			throws SQLException {
		return this.sqlMapClient
				.queryForList("FOLDERS.FIND_CHAPTERS_BY_EXTERNAL_ID_CONTAINING", string);
	}
}
