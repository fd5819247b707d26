package com.taldelin.cookn.core.service;

import com.taldelin.cookn.core.model.Information;

import java.util.Set;

/**
 * Service contract for Information records, which are looked up either by their own key or by the
 * key of their parent object.
 */
public interface InformationService {
	
	/**
	 * Retrieves all information
	 * @return the complete set of Information
	 */
	public Set<Information> getAllInfos();
	
	/**
	 * Persists a new Information object and sets its id
	 * @param info the new Information object
	 */
	public void createInformation(Information info);
	
	/**
	 * Retrieves a single Information object
	 * @param infoId the id of the Information object to retrieve
	 * @return the Information object
	 */
	public Information getInformation(long infoId);
	
	/**
	 * Retrieves a single Information object given the id of the
	 * parent object.  E.g, when a CookBook is selected in the tree,
	 * the .info file associated with the .cbk file is displayed.
	 * @param parentId the id of the parent object
	 * @return the matching Information object
	 */
	public Information getInformationForParent(long parentId);
	
	/**
	 * Updates an existing Information object
	 * @param info the Information object to save
	 * @param parentId the id of the parent object
	 */
	public void updateInformation(Information info, long parentId);
	
	/**
	 * Deletes an Information object
	 * @param infoId the primary key of the Information object to delete
	 * @return the number of Information objects removed (1 on a successful delete)
	 */
	public int deleteInformation(long infoId);
	
	/**
	 * Removes all Information objects associated with the given (parent) id
	 * @param parentId the id referencing all Information objects to delete
	 * @return the number of Information objects removed (should be 1)
	 */
	public int deleteInfoRelatedTo(long parentId);

}
