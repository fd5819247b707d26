/*
 * Imports a food group received by sync. processJson deserializes the JSON and delegates to
 * processModel, logging failed input with the GROUP type. processModel skips groups marked for
 * deletion. If the incoming group is new and a local group already has its name, the local one is
 * renamed with a duplicate suffix and saved. The incoming group is then created, or stored if it
 * already has an id.
 */
package com.taldelin.cookn.sync.processor;

import com.taldelin.cookn.core.model.Group;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.service.BrandService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.json.JsonSerialization;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class GroupSyncModelProcessor extends AbstractSyncModelProcessor<Group> {

	private final Logger LOG = Logger.getLogger("ModelProcessor");

	private JsonSerialization<Group> serialization;

	public void setSerialization(JsonSerialization<Group> serialization) {
		this.serialization = serialization;
	}

	@Override
	public boolean processJson(String json) {
		boolean result = false;

		try {
			Group model = serialization.deserialize(json);

			if (model != null) {
				result = processModel(model);
			} else {
				result = false;
				LOG.error(MessageFormat.format(
						"Unable to deserialize Group {0}", json));
			}
		} catch (Exception e) {
			result = false;
			LOG.error(MessageFormat.format(
					"Exception processing Group {0}", json), e);
		}

		if (!result) {
			logError(json, SyncModelType.GROUP);

			LOG.warn("Unable to process Group; logged to error file");
		}

		return result;
	}

	@Override
	protected boolean processModel(Group model) {
		if (model == null) {
			return false;
		}

		// A group marked for deletion counts as processed, so it is not logged as an error.
		if (ServiceFactory
				.getInstance()
				.getSyncService()
				.isMarkedForDeletion(model.getUuid(), SyncModelType.GROUP)) {
			return true;
		}

		BrandService brandService = ServiceFactory.getInstance()
				.getBrandService();

		// The name lookup returns a single group. That group gets a free "[duplicate n]" name
		// built from the incoming name and is saved with SYNC.
		if (model.getId() == null) {
			// check if group already exists
			Group _group = brandService.findFoodGroupByName(model.getName());
			if (_group != null) {
				_group.setName(getDuplicateGroupName(model.getName()));
				brandService.storeGroup(_group, SyncOption.SYNC);
			}
		}

		// A null id creates the group. An existing id stores it, both with NO_SYNC.
		if (model.getId() == null) {
			// create group
			brandService.createGroup(model, SyncOption.NO_SYNC);
		} else {
			brandService.storeGroup(model, SyncOption.NO_SYNC);
		}

		return true;
	}

	private String getDuplicateGroupName(String title) {
		BrandService brandService = ServiceFactory.getInstance()
				.getBrandService();

		Group group;
		String newTitle;
		int count = 1;

		// Appends " [duplicate 1]", " [duplicate 2]" and so on until no group has the name. The
		// title is returned unchanged once count reaches 100000.
		while (true) {
			if (count >= 100000) {
				return title;
			}
			newTitle = title
					+ String.format(" [duplicate %s]", Integer.toString(count++));
			group = brandService.findFoodGroupByName(newTitle);
			if (group == null) {
				break;
			}
		}

		return newTitle;
	}
}
