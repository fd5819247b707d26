/*
 * Imports a menu-planner label received by sync. processJson deserializes the JSON and delegates
 * to processModel, logging failures with the LABEL type. processModel skips labels marked for
 * deletion and matches an existing local label by uuid, taking its id. If no label matched, any
 * local label with the same text is renamed with a duplicate suffix. The incoming label is then
 * created and tied to the MENU parent type, or updated if it has an id.
 */
package com.taldelin.cookn.sync.processor;

import com.taldelin.cookn.core.model.Label;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.service.MenuPlannerService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.json.JsonSerialization;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class LabelSyncModelProcessor extends AbstractSyncModelProcessor<Label> {

	private final Logger LOG = Logger.getLogger("ModelProcessor");

	private JsonSerialization<Label> serialization;

	public void setSerialization(JsonSerialization<Label> serialization) {
		this.serialization = serialization;
	}

	@Override
	public boolean processJson(String json) {
		boolean result = false;

		try {
			Label model = serialization.deserialize(json);

			if (model != null) {
				result = processModel(model);
			} else {
				result = false;
				LOG.error(MessageFormat.format(
						"Unable to deserialize Label {0}", json));
			}
		} catch (Exception e) {
			result = false;
			LOG.error(MessageFormat.format("Exception processing Label {0}",
					json), e);
		}

		if (!result) {
			logError(json, SyncModelType.LABEL);

			LOG.warn("Unable to process Label; logged to error file");
		}

		return result;
	}

	@Override
	protected boolean processModel(Label model) {
		if (model == null) {
			return false;
		}

		if (ServiceFactory
				.getInstance()
				.getSyncService()
				.isMarkedForDeletion(model.getUuid(), SyncModelType.LABEL)) {
			// A label marked for deletion counts as processed, so its JSON is not logged.
			return true;
		}

		MenuPlannerService menuService = ServiceFactory.getInstance()
				.getMenuPlannerService();

		// Copying the id of a local label with the same uuid makes the code below update that
		// label instead of creating a second one. It also skips the rename check for labels
		// already known by uuid.
		if (model.getUuid() != null) {
			Label label = menuService.getLabelByUuid(model.getUuid());
			if (label != null) {
				model.setId(label.getId());
			}
		}

		// A local label with the same text but a different uuid is renamed, for example "Dinner"
		// becomes "Dinner [duplicate 1]", and saved with SYNC.
		if (model.getId() == null) {
			// check if label already exists
			Label _label = menuService.getLabelByName(model.getLabelText());
			if (_label != null) {
				_label.setLabelText(getDuplicateLabelName(model.getLabelText()));
				menuService.updateLabel(_label, SyncOption.SYNC);
			}
		}

		// Only newly created labels get their parent type set. Updated labels keep whatever they
		// already had.
		if (model.getId() == null) {
			menuService.createLabel(model, SyncOption.NO_SYNC);

			// associate the new label with its parent type
			menuService.updateLabelParentType(MenuPlannerService.MENU, model, SyncOption.NO_SYNC);
		} else {
			menuService.updateLabel(model, SyncOption.NO_SYNC);
		}

		return true;
	}

	private String getDuplicateLabelName(String title) {
		MenuPlannerService menuService = ServiceFactory.getInstance()
				.getMenuPlannerService();

		Label label;
		String newTitle;
		int count = 1;

		// Tries increasing " [duplicate n]" suffixes until getLabelByName finds nothing. The title
		// is returned unchanged once count reaches 100000.
		while (true) {
			if (count >= 100000) {
				return title;
			}
			newTitle = title
					+ String.format(" [duplicate %s]", Integer.toString(count++));
			label = menuService.getLabelByName(newTitle);
			if (label == null) {
				break;
			}
		}

		return newTitle;
	}
}
