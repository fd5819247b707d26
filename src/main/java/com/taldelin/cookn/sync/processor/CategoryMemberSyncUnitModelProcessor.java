/*
 * Applies a category membership from sync JSON, linking a recipe descriptor to a category with a
 * display order, a view count and created, modified and viewed dates. processJson deserializes the
 * text and delegates to processModel, and on any failure it logs the JSON to the error file under
 * CATEGORY_MEBER. processModel inserts the membership when no row with its uuid exists and updates
 * it otherwise. It then always writes the four per-membership attributes, each with
 * SyncOption.NO_SYNC.
 */
package com.taldelin.cookn.sync.processor;

import com.taldelin.cookn.core.model.Category;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.service.CategoryService;
import com.taldelin.cookn.core.service.RecipeService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.json.JsonSerialization;
import com.taldelin.cookn.sync.model.CategoryMemberSyncUnit;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class CategoryMemberSyncUnitModelProcessor extends AbstractSyncModelProcessor<CategoryMemberSyncUnit> {

	private final Logger LOG = Logger.getLogger("ModelProcessor");
	private JsonSerialization<CategoryMemberSyncUnit> serialization;
	
	public void setSerialization(
			JsonSerialization<CategoryMemberSyncUnit> serialization) {
		this.serialization = serialization;
	}

	@Override
	public boolean processJson(String json) {
		boolean result = false;
		try {
			CategoryMemberSyncUnit deleteSyncUnit = serialization.deserialize(json);
			if(deleteSyncUnit != null) {
				result = processModel(deleteSyncUnit);
			}
			else {
				result = false;
				LOG.error(MessageFormat.format("Unable to deserialize Deletion {0}",json));
			}
		}
		catch(Exception e) {
			result = false;
			LOG.error(MessageFormat.format("Exception processing Deletion {0}", json), e);
		}
		
		if(!result) {
			logError(json, SyncModelType.CATEGORY_MEBER);
			LOG.warn("Unable to process Category member; logged to error file");
		}
		
		return result;
	}

	@Override
	protected boolean processModel(CategoryMemberSyncUnit model) {
		if(model == null) {
			return false;
		}
		
		// A membership already marked for deletion locally is skipped but still reported as
		// processed, so it never reaches the error file.
		if(ServiceFactory.getInstance().getSyncService().isMarkedForDeletion(model.getUuid(), SyncModelType.CATEGORY_MEBER)) {
			return true;
		}
		
		String uuid = model.getUuid();
		CategoryService categoryService =  ServiceFactory.getInstance().getCategoryService();
		SyncService syncService = ServiceFactory.getInstance().getSyncService();
		RecipeService recipeService = ServiceFactory.getInstance().getRecipeService();
		
		
		// Whether to add or update is decided by the membership's own uuid, not by the category
		// and descriptor pair.
		CategoryMemberSyncUnit syncUnit = syncService.selectCategoryMemberShipByUuid(uuid);
		Category category = categoryService.findCategoryByUuid(model.getCategoryUuid());
		// Both lookups run before the branch because add and update take the same descriptor and
		// category.
		RecipeDescriptor descriptor = recipeService.findRecipeDescriptorByUuid(model.getDescriptorUuid());
		if(syncUnit == null) {
			categoryService.addRecipeToCategory(descriptor, category, uuid, model.getDisplayOrder(), SyncOption.NO_SYNC);
		}
		else {
			categoryService.updateRecipeInCategory(descriptor, category, uuid, model.getDisplayOrder(), SyncOption.NO_SYNC);
		}
		
		// These four updates run for new and existing memberships alike, after the add or update
		// above.
		categoryService.updateRecipeViewCountInCategory(descriptor, category, model.getViewCount(), SyncOption.NO_SYNC);
		categoryService.updateRecipeCreatedDateInCategory(descriptor, category, model.getCreatedDateTime(), SyncOption.NO_SYNC);
		categoryService.updateRecipeModifiedDateInCategory(descriptor, category, model.getModifiedDateTime(), SyncOption.NO_SYNC);
		categoryService.updateRecipeViewedDateInCategory(descriptor, category, model.getViewedDateTime(), SyncOption.NO_SYNC);
		
		return true;
	}

}
