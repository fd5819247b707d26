package com.taldelin.cookn.core.persistence.dao;

import com.taldelin.cookn.core.model.CookBookDescriptor;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Data Access Object for CookBookDescriptor model elements.
 */
public interface CookBookDescriptorDao {

    /**
     * Retrieve a CookBookDescriptor instance.
     * 
     * @param id
     * @return
     * @throws SQLException
     */
    public CookBookDescriptor findCookBookDescriptor(Long id) throws SQLException;

    /**
     * Retrieve all available CookBookDescriptor instances.
     * 
     * @return
     * 		the list of CookBookDescriptor objects.
     * @throws SQLException
     */
    public List<CookBookDescriptor> getAllCookBookDescriptors() throws SQLException;

    /**
     * Retrieve a List of child CookBookDescriptor objects for the parent specified.
     * 
     * @param parentId
     * 		the parent Descriptor ID.
     * @return
     * 		the List of CookBookDescriptor objects.
     * @throws SQLException
     */
    public List<CookBookDescriptor> getChildCookBookDescriptorsByParent(Long parentId)
            throws SQLException;

	/**
	 * Deletes a CookBookDescriptor.
	 * 
	 * @param id
	 * @return
	 * 		the number deleted.
	 * @throws SQLException
	 */
	public int deleteCookBookDescriptor(Long id) throws SQLException;

	/**
	 * Adds a CookBookDescriptor.
	 * 
	 * @param resource
	 * @return
	 * 		the ID of the added resource.
	 * @throws SQLException
	 */
	public long addCookBookDescriptor(CookBookDescriptor resource) throws SQLException;

	/**
	 * Updates a CookBookDescriptor.
	 * 
	 * @param resource
	 * @return
	 * 		the number updated.
	 * @throws SQLException
	 */
	public int updateCookBookDescriptor(CookBookDescriptor resource) throws SQLException;

	/**
	 * Updates the CookBookDescriptor parent element.  This is the way we move descriptors
	 * around between folders.
	 * 
	 * @param params
	 * @return
	 * 		the number of objects updated.
	 * @throws SQLException
	 */
	public int updateCookBookDescriptorParent(Map params) throws SQLException;

	/**
	 * Removes all CookBookDescriptors with the specified parent descriptor ID.
	 * 
	 * @param parentId
	 * @return
	 * @throws SQLException
	 */
	public int deleteCookBookDescriptorChilds(Long parentId) throws SQLException;

	/**
	 * Retrieve the maximum CookBookDescriptor display order value currently in the data
	 * store.
	 * 
	 * @return
	 * @throws SQLException
	 */
	public double getCookBookDisplayOrdersMaxValue() throws SQLException;

	/**
	 * Update the specified CookBookDescriptor with the display order specified.
	 * 
	 * @param id
	 * @param displayOrder
	 * @return
	 * @throws SQLException
	 */
	public int updateCookbookDisplayOrder(long id, double displayOrder) throws SQLException;

	/**
	 * Find the CookBookDescriptor that lists the chapter ID specified as a 
	 * chapter value.
	 * 
	 * @param chapterId
	 * @return
	 * @throws SQLException
	 */
	public CookBookDescriptor findCookBookDescriptorByChapter(Long chapterId) throws SQLException;

	/**
	 * Find the CookBookDescriptor with the specified UUID.
	 * 
	 * @param uuid
	 * 		the Descriptor UUID.
	 * @return
	 * 		the CookBookDescriptor.
	 * @throws SQLException
	 */
	public CookBookDescriptor findCookBookDescriptorByUuid(String uuid) throws SQLException;

	/**
	 * Sets the cookbook share state.
	 * 
	 * @param params
	 * 		the map of parameters.
	 * @return
	 * 		the number of objects updated.
	 * @throws SQLException
	 */
	public int setCookbookShareState(Map params) throws SQLException;

	/**
	 * Sets the cookbook publish state.
	 * 
	 * @param params
	 * 		the map of parameters.
	 * @return
	 * 		the number of objects updated.
	 * @throws SQLException
	 */
	public int setCookbookPublishState(Map params) throws SQLException;

	/**
	 * Returns a List of CookBookDescriptors matching the specified name and parent ID.
	 * 
	 * @param name
	 * @param parentId
	 * 		the CookBookDescriptor parent ID.
	 * @return
	 * @throws SQLException
	 */
	public List<CookBookDescriptor> findCookBookDescriptorsByName(String name, Long parentId) throws SQLException;

	/**
	 * Returns the list of cookbooks having a null productUuid value;
	 * 
	 * @return
	 * @throws SQLException
	 */
	public List<CookBookDescriptor> getNullProductUuidCookbooks() throws SQLException;

	/**
	 * Returns the count of cookbooks in the datastore.
	 * 
	 * @return
	 * @throws SQLException
	 */
	public Integer findCookBookCount() throws SQLException;
	
}
