package com.taldelin.cookn.core.persistence.dao;

import com.taldelin.cookn.core.model.Chapter;
import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.DescriptorType;
import com.taldelin.cookn.core.model.Folder;
import com.taldelin.cookn.core.model.Recipe;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data access object for querying, creating, updating, and removing
 * folder data, which can represent Folder, Chapter, or Recipe objects.
 */
public interface FolderDao {

    /**
     * These queries treat folders, chapters and recipes as descriptor records.
     */
    public Folder selectFolderById(Long id) throws SQLException;

    public List<Folder> selectAllFolders() throws SQLException;

    /**
     * Null skip or max values are passed to the query unchanged.
     */
    public List<Chapter> selectAllChaptersIncludeParentDescriptor(Integer skipResults, Integer maxResults) throws SQLException;

    public Chapter selectChapterByUuid(String uuid) throws SQLException;

    public Chapter selectChapterByIdIncludeParentDescriptor(Long id) throws SQLException;

    /**
     * Returns the chapters whose parent is the given id.
     */
    public List<Chapter> getChildFoldersByParentId(Long id) throws SQLException;

    /**
     * Returns a Set, so duplicate chapters collapse.
     */
    public Set<Chapter> findAllFoldersWithParent(long id) throws SQLException;

    /**
     * Returns the recipes in the given chapter as a Set.
     */
    public Set<Recipe> findRecipesByChapterId(long id) throws SQLException;

    /**
     * Returns all chapters.
     */
    List<Folder> findAllChapters() throws SQLException;

    /**
     * Returns the temporary chapters for the given id.
     */
    List<Folder> findAllTempChapters(long id) throws SQLException;
    
    /**
     * Returns the number of temporary chapters.
     */
    public int findTempChaptersCount() throws SQLException;

    /**
     * The recipes value is passed as a single string.
     */
    public List<Folder> findChaptersByRecipes(String recipes) throws SQLException;

    /**
     * Takes a raw parameter map whose keys must match the mapped statement.
     */
    public Folder findChapterByName(Map params) throws SQLException;

    /**
     * The external id is a string, not a descriptor id.
     */
    public Folder findChapterByExternalId(String id) throws SQLException;

    /**
     * Returns the chapters that have an external id set.
     */
    public List<Folder> findChaptersWithExternalId() throws SQLException;

    /**
     * Returns the chapters whose external id contains the given value.
     */
    public List<Folder> findChaptersByExternalIdContainingValue(String value) throws SQLException;

    /**
     * Finds the cookbook that contains the given folder.
     */
    public CookBook findCookBookForFolder(Long id) throws SQLException;

    /**
     * Returns the descriptor type for the given id.
     */
    public DescriptorType selectDescriptorType(long id) throws SQLException;

	/**
	 * Returns the number of rows deleted.
	 */
	public int deleteFolder(Long id) throws SQLException;

	/**
	 * Returns the id of the added folder.
	 */
	public long addFolder(Folder folder) throws SQLException;

	/**
	 * Returns the number of rows updated.
	 */
	public int updateFolder(Folder folder) throws SQLException;

	/**
	 * Moves a folder by setting its parent id.
	 */
	public int updateFolderParent(Long parentId, Long folderId) throws SQLException;

    /**
     * Returns the number of rows updated.
     */
    public int updateFolderTypeValue(Long id) throws SQLException;

	/**
	 * Returns a boxed Double, so an empty cookbook may give null.
	 */
	public Double getMaxDisplayOrderOfChapterInCookBook(long cookBookId) throws SQLException;

    /**
     * Returns the number of rows updated.
     */
    public int updateChapterDisplayOrder(double displayOrder, Long chapterId) throws SQLException;

	/**
	 * Takes a raw parameter map whose keys must match the mapped statement.
	 */
	public Descriptor findDescriptorByUuidAndType(Map params) throws SQLException;

	/**
	 * Selects a descriptor by id.
	 */
	public Descriptor findDescriptorById(Long id) throws SQLException;

	/**
	 * Returns all descriptors as Folder objects.
	 */
	public List<Folder> selectAllDescriptors() throws SQLException;

	/**
	 * Returns the number of Descriptor records in the data store.
	 * 
	 * @return
	 * @throws SQLException
	 */
	public Integer selectAllDescriptorsCount() throws SQLException;

	/**
	 * Sets the folder share state.
	 * 
	 * @param params
	 * 		the map of parameters for the call.
	 * @return
	 * 		the number of records updated.
	 * @throws SQLException
	 */
	public int setFolderShareState(Map params) throws SQLException;

	/**
	 * Sets the folder publish state.
	 * 
	 * @param params
	 * 		the map of parameters for the call.
	 * @return
	 * 		the number of records updated.
	 * @throws SQLException
	 */
	public int setFolderPublishState(Map params) throws SQLException;

	/**
	 * Updates the Chapter parent element.  This is the way we move Chapters 
	 * around between folders or cookbooks.
	 * 
	 * @param childId
	 * @param parentId
	 * @return
	 * @throws SQLException
	 */
	public int updateChapterParent(Long childId, Long parentId) throws SQLException;

}
