package com.taldelin.cookn.sync.processor;

import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.UnitsService;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.json.JsonSerialization;

import java.text.MessageFormat;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Applies one incoming Unit sync payload, creating its conversion unit and renaming local units
 * that share its name.
 */
public class UnitSyncModelProcessor extends AbstractSyncModelProcessor<Unit> {
	private final Logger LOG = Logger.getLogger("ModelProcessor");
	
	private JsonSerialization<Unit> serialization;
	
	public void setSerialization(JsonSerialization<Unit> serialization) {
		this.serialization = serialization;
	}
	
	protected boolean processModel(Unit model) {
		if (model == null) {
			return false;
		}
		
		//if this unit's uuid has been marked for deletion, don't re-insert it.
		if (ServiceFactory.getInstance().getSyncService().isMarkedForDeletion(model.getUuid(), 
			SyncModelType.UNIT)) {
			return true;
		}
		
		UnitsService unitService = ServiceFactory.getInstance().getUnitsService();		
		//create the conversion unit if it does not exist yet
		if (model.getConversionUnit() != null && model.getConversionUnit().getId() == null) {
			//unit doesn't exist yet; insert it now
			unitService.addUnit(model.getConversionUnit(), SyncOption.NO_SYNC);
			
			//retreive newly inserted unit and update model
			List<Unit> unitList = unitService.findUnitByName(model.getConversionUnit().getName());
			if (unitList.size() > 0) {
				model.setConversionUnit(unitList.get(0));
			}
		}
		
		// Every local unit with the same name is renamed and synced, so the incoming unit can take
		// the name without a clash.
		if (model.getId() == null) {
			List<Unit> list = unitService.findUnitByName(model.getName());
			if (list != null && !list.isEmpty()) {
				for (Unit _item : list) {
					_item.setName(getDuplicateUnitName(_item.getName()));
					unitService.updateUnit(_item, SyncOption.SYNC);
				}
			}
		}
		
		//persist the Unit model if it doesn't exist yet
		if (model.getId() == null) {
			unitService.addUnit(model, SyncOption.NO_SYNC);
		}
		else {
			unitService.updateUnit(model, SyncOption.NO_SYNC);
		}
		
		return true;
	}
	
	/**
	 * Returns the first free " [duplicate n]" name for n from 1 to 99999, or the original name if
	 * all of them are taken.
	 */
	private String getDuplicateUnitName(String title) {
		UnitsService unitService = ServiceFactory.getInstance().getUnitsService();		
		
		final int max = 100000;
		int count = 1;
		
		while(true) {
			if (count >= max) {
				break;
			}
			
			String newTitle = title + String.format(" [duplicate %s]", Integer.toString(count++));
			
			List<Unit> _unit = unitService.findUnitByName(newTitle);
			// The lookup result may be null or empty; either way the name is free.
			if (_unit == null || _unit.size() == 0) {
				return newTitle;
			}
		}
		
		//if we get here, just return the same name and we'll cry in the corner after
		return title;
	}
	
	public boolean processJson(String json) {
		boolean result = false;
		
		try {			
			Unit model = serialization.deserialize(json);
			if (model != null) {
				result = processModel(model);
			}
			else {
				result = false;
				LOG.error(MessageFormat.format("Unable to deserialize Unit {0}", json));
			}
		}
		catch(Exception e) {
			result = false;
			LOG.error(MessageFormat.format("Exception processing Unit {0}", json), e);
		}

		if (result == false) {
			logError(json, SyncModelType.UNIT);
			LOG.warn("Unable to process Unit; logged to error file");
		}
		
		return result;
	}
}
