package com.taldelin.cookn.sync.processor;

import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.Menu;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.service.MenuPlannerService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.service.UnitsService;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.json.JsonSerialization;
import com.taldelin.cookn.sync.model.SyncEvent;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Applies one incoming Menu sync payload to the local store, creating units it needs and resolving
 * uuid and title clashes before the upsert.
 */
public class MenuSyncModelProcessor extends AbstractSyncModelProcessor<Menu> {
	private final Logger LOG = Logger.getLogger("ModelProcessor");
	
	private JsonSerialization<Menu> serialization;
	
	public void setSerialization(JsonSerialization<Menu> serialization) {
		this.serialization = serialization;
	}
	
	/**
	 * Returns false only for a null model; a menu marked for deletion still counts as handled so
	 * it is not logged as an error.
	 */
	protected boolean processModel(Menu model) {
		if (model == null) {
			return false;
		}
		
		//if this menu's uuid has been marked for deletion, then don't insert
		if (ServiceFactory.getInstance().getSyncService().isMarkedForDeletion(model.getUuid(), 
			SyncModelType.MENU)) {
			return true;
		}
		
		MenuPlannerService menuService = ServiceFactory.getInstance().getMenuPlannerService();
		UnitsService unitService = ServiceFactory.getInstance().getUnitsService();
		
		if (model.getIngredients() != null) {
			List<Ingredient> ingredientsList = new ArrayList<Ingredient>();
			
			Iterator<Ingredient> ingredients = model.getIngredients().iterator();
			while (ingredients.hasNext()) {
				Ingredient ingredient = ingredients.next();
				
				// Only a unit with no id is treated as new; units that already carry an id are
				// kept as they are.
				if  (ingredient.getAmount() != null && 
						ingredient.getAmount().getUnit() != null &&
						ingredient.getAmount().getUnit().getId() == null) {
					Unit unit = ingredient.getAmount().getUnit(); 
					//unit doesn't exist yet; insert it now
					unitService.addUnit(unit, SyncOption.NO_SYNC);
					
					//retreive newly inserted unit and update model
					List<Unit> unitsList = unitService.findUnitByName(unit.getName());
					// The first unit with a matching name is used; if the lookup finds nothing,
					// the unit is cleared rather than left without an id.
					if (unitsList.size() > 0) {
						ingredient.getAmount().setUnit(unitsList.get(0));
					}
					else {
						ingredient.getAmount().setUnit(null);
					}
				}
				
				ingredientsList.add(ingredient);
			}
			
			//assign newly up-dated ingredient list to model
			model.setIngredients(ingredientsList);
		}
		
		// A menu already stored under this uuid keeps its local id, so the upsert below updates it
		// rather than inserting a copy.
		if (model.getUuid() != null) {
			Menu m = menuService.getMenuByUuid(model.getUuid());
			if (m != null) {
				model.setId(m.getId());
				//also delete any sync events regarding this item to avoid potential looping
				SyncService syncService = ServiceFactory.getInstance().getSyncService();
				Long id = syncService.findUpSyncEventId(SyncModelType.MENU, m.getUuid());
				if (id != null) {
					SyncEvent event = new SyncEvent();
					event.setId(id);
					syncService.deleteSyncEvent(event);
				}
			}
			else {
				//Set the display ordinal to the next position
				Double dOrder = menuService.getMenuMaxDisplayOrder();
				if (dOrder == null) {
					dOrder = 0.0;
				}
				else {
					dOrder = dOrder + 1;
				}
				
				model.setDisplayOrdinal(dOrder);
			}
		}
		
		// Only a new menu renames the local holder of the same title; that rename is synced so
		// other devices see it too.
		if (model.getId() == null) {
			//no ID has been set; look up title to see if we need to rename an in-coming duplicate title
			Menu _menu = menuService.findMenuByName(model.getTitle());
			if (_menu != null) {
				_menu.setTitle(getDuplicateMenuName(model.getTitle()));
				menuService.updateMenu(_menu, SyncOption.SYNC);
			}
		}
		
		// Saved with NO_SYNC so that applying incoming data does not raise a new outgoing event.
		menuService.upsert(model, SyncOption.NO_SYNC);
		return true;
	}
	
	/**
	 * Tries " [duplicate 1]", " [duplicate 2]" and so on up to 99999 and returns the first free
	 * title; if none is free, the title comes back unchanged.
	 */
	private String getDuplicateMenuName(String title) {
		MenuPlannerService menuService = ServiceFactory.getInstance().getMenuPlannerService();
		
		final int max = 100000;
		int count = 1;
		
		while(true) {
			if (count >= max) {
				break;
			}
			
			String newTitle = title + String.format(" [duplicate %s]", Integer.toString(count++));
			Menu menu = menuService.findMenuByName(newTitle);
			if (menu == null) {
				return newTitle;
			}
		}
		
		//if we get here, just return the same name and we'll cry in the corner after
		return title;
	}
	
	/**
	 * Any exception or failed deserialization gives false, and the raw json is then written to the
	 * error log for MENU.
	 */
	public boolean processJson(String json) {
		boolean result = false;
		
		try {			
			Menu model = serialization.deserialize(json);
			if (model != null) {
				result = processModel(model);
			}
			else {
				result = false;
				LOG.error(MessageFormat.format("Unable to deserialize Menu {0}", json));
			}
		}
		catch(Exception e) {
			result = false;
			LOG.error(MessageFormat.format("Exception processing Menu {0}", json), e);
		}

		if (result == false) {
			logError(json, SyncModelType.MENU);
			LOG.warn("Unable to process Menu; logged to error file");
		}
		
		return result;
	}
}
