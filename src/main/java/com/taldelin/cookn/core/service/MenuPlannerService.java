package com.taldelin.cookn.core.service;

import com.taldelin.cookn.core.model.Label;
import com.taldelin.cookn.core.model.Menu;
import com.taldelin.cookn.core.model.SyncOption;

import java.util.List;

/**
 * Service contract for labels and menus.
 */
public interface MenuPlannerService {
	
	/**
	 * Label type constants passed to getAllLabel and upsert; MENU is 7 and PLANNER is 8, so the
	 * two must stay distinct.
	 */
	int MENU = 7;
	int PLANNER = 8;

	/**
	 * Returns the Label object that corresponds to the 
	 * provided id.
	 * @param id the primary key of the Label object to retrieve
	 * @return the Label object
	 */
	Label getLabel(long id);

	/**
	 * @param uuid of a label
	 */
	Label getLabelByUuid(String uuid);
	
	/**
	 * Returns a collection containing all the Label objects
	 * of the requested type.
	 * @param id the type of Label objects (MENU or PLANNER)
	 * @return the list of containing the Label objects
	 */
	List<Label> getAllLabel(long id);

	/**
	 * Returns all of the labels and their children.
	 * @return a {@code List<Label>} containing all non-deleted {@link Label}s
	 */
	List<Label> getAllLabels();

	/**
	 * Deletes the label object that corresponds to the provided
	 * Label object.
	 * @param label the label object to remove.
	 * @return result of the delete
	 */
	int deleteLabel(Label label, SyncOption syncOption);
	
	/**
	 * Persists a Label object that corresponds to the provided
	 * Label object.
	 * @param label the Label object to store
	 * @param syncOption 
	 * @return the number if inserted rows (1 on success)
	 */
	long createLabel(Label label, SyncOption syncOption);

	/**
	 * Persists changes to the Label identified by the provided Label object
	 * @param label the Label identifying the Label to update
	 * @param syncOption 
	 * @return the number of updated rows (1 on success)
	 */
	int updateLabel(Label label, SyncOption syncOption);

	/**
	 * Updates a label parent and type.
	 * @param labelId labelId the primary key of the label to update
	 * @param label the label with the updated parent and type values
	 * @param syncOption 
	 * @return the number of modified rows (for success, should be modified 
	 * rows + 1)
	 */
    int updateLabelParentType(long labelId, Label label, SyncOption syncOption);
    
    /**
     * Returns the Label object that corresponds to the name
     * provided in the argument.  If an object cannot be found
     * <code>null</code> is returned.
     * @param name the name of the label to retrieve
     * @return the Label object
     */
    Label getLabelByName(String name);
    
    /**
     * Takes an int label type, expected to be MENU or PLANNER, while getAllLabel takes the same
     * type as a long.
     */
    long upsert(Label toBeEdited, int labelType, SyncOption syncOption);

	Menu getMenu(long id);
	
	Menu getMenuByUuid(String uuid);

	Menu getTempMenu(long id);

	List<Menu> getAllMenu();

	List<Menu> getAllTempMenus();

	int deleteMenu(Menu menu, SyncOption syncOption);

	/**
	 * Returns the Menu rather than a count or key, unlike createMenuImport, which returns a long.
	 */
	Menu createMenu(Menu newMenu, SyncOption syncOption);

	long createMenuImport(Menu newMenu, SyncOption syncOption);
	
	int updateMenu(Menu selectedMenu, SyncOption syncOption);

	/**
	 * Boxed Double while getMenuLabelMaxDisplayOrder returns Integer; both may be null when
	 * nothing is stored yet.
	 */
	Double getMenuMaxDisplayOrder();

	/**
	 * Overload of the Label upsert; this one returns the Menu, the other a long.
	 */
	Menu upsert(Menu selectedRecipe, SyncOption syncOption);

	void deleteIngredients(List<Long> ingredientsToDelete, SyncOption syncOption);

	Menu findMenuByName(String menuName);
	
	Integer getMenuLabelMaxDisplayOrder();
}
