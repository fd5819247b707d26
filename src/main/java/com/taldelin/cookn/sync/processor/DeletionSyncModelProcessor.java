/*
 * Applies a deletion sent by the server to local data. processJson turns the JSON into a
 * DeletionSyncUnit and passes it to processModel. If deserialization returns null or any exception
 * is thrown, the raw JSON goes to logError with the DELETION type. processModel first hands the
 * unit to the sync service's storeDeletion. It then picks the local entity by the unit's model
 * type and uuid and removes it. Last, it removes the queued upsync event for the same uuid and
 * type.
 */
package com.taldelin.cookn.sync.processor;

import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Category;
import com.taldelin.cookn.core.model.CookBookDescriptor;
import com.taldelin.cookn.core.model.Folder;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.Group;
import com.taldelin.cookn.core.model.Label;
import com.taldelin.cookn.core.model.Media;
import com.taldelin.cookn.core.model.Menu;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.service.BrandService;
import com.taldelin.cookn.core.service.CategoryService;
import com.taldelin.cookn.core.service.CookBookService;
import com.taldelin.cookn.core.service.FolderService;
import com.taldelin.cookn.core.service.IngredientService;
import com.taldelin.cookn.core.service.MediaService;
import com.taldelin.cookn.core.service.MenuPlannerService;
import com.taldelin.cookn.core.service.RecipeService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.UnitsService;
import com.taldelin.cookn.core.sync.SyncEventState;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.json.JsonSerialization;
import com.taldelin.cookn.sync.model.DeletionSyncUnit;
import com.taldelin.cookn.sync.model.SyncEvent;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class DeletionSyncModelProcessor extends
		AbstractSyncModelProcessor<DeletionSyncUnit> {

	/**
	 * All processors in this package log under the name "ModelProcessor", so log4j hands each of
	 * them the same logger.
	 */
	private final Logger LOG = Logger.getLogger("ModelProcessor");

	/**
	 * Must be set through setSerialization before processJson runs. If it is null, the call throws
	 * inside the try, which reports false and logs the JSON to the error file.
	 */
	private JsonSerialization<DeletionSyncUnit> serialization;

	public void setSerialization(
			JsonSerialization<DeletionSyncUnit> serialization) {
		this.serialization = serialization;
	}

	@Override
	public boolean processJson(String json) {
		// Stays false unless processModel runs and returns true, so every exit path other than a
		// successful model run reaches the error logging below.
		boolean result = false;

		try {
			DeletionSyncUnit deleteSyncUnit = serialization.deserialize(json);

			if (deleteSyncUnit != null) {
				result = processModel(deleteSyncUnit);
			} else {
				result = false;
				LOG.error(MessageFormat.format(
						"Unable to deserialize Deletion {0}", json));
			}
		} catch (Exception e) {
			result = false;
			LOG.error(
					MessageFormat.format("Exception processing Deletion {0}",
							json), e);
		}

		// Both a null deserialization and a caught exception end here. The raw JSON is passed on
		// so the failed deletion can be found later.
		if (!result) {
			logError(json, SyncModelType.DELETION);

			LOG.warn("Unable to process Deletion; logged to error file");
		}

		return result;
	}

	@Override
	protected boolean processModel(DeletionSyncUnit model) {
		// processJson never passes null, but a direct caller might, and gets false.
		if (model == null) {
			return false;
		}

		// first store the server deletion
		storeDeletion(model);

		// then remove the corresponding entity

		SyncModelType modelType = model.getSyncModelType();
		// Each branch looks up the local entity by uuid and removes it only when found, so a
		// deletion for something that no longer exists locally is not an error. Removals pass
		// NO_SYNC, the option these processors use when applying server data. A model type with no
		// branch removes nothing, but its deletion is still stored and its queued event is still
		// cleared.
		if (SyncModelType.CATEGORY == modelType) {
			CategoryService categoryService = ServiceFactory.getInstance()
					.getCategoryService();
			Category category = categoryService.findCategoryByUuid(model
					.getUuid());
			if (category != null) {
				categoryService.removeCategory(category, SyncOption.NO_SYNC);
			}
		} else if (SyncModelType.GROUP == modelType) {
			// Groups are found and removed through BrandService, not a group-specific service.
			BrandService brandService = ServiceFactory.getInstance()
					.getBrandService();
			Group group = brandService.findGroupByUuid(model.getUuid());
			if (group != null) {
				brandService.removeGroup(group, SyncOption.NO_SYNC);
			}
		} else if (SyncModelType.UNIT == modelType) {
			UnitsService unitService = ServiceFactory.getInstance()
					.getUnitsService();
			Unit unit = unitService.findUnitByUuid(model.getUuid());
			if (unit != null) {
				unitService.deleteUnit(unit, SyncOption.NO_SYNC);
			}
		} else if (SyncModelType.BRAND == modelType) {
			BrandService brandService = ServiceFactory.getInstance()
					.getBrandService();
			Brand brand = brandService.findBrandByUuid(model.getUuid());
			if (brand != null) {
				brandService.removeBrand(brand, SyncOption.NO_SYNC);
			}
		} else if (SyncModelType.FOOD == modelType) {
			// The variable named brandService here holds the IngredientService, which owns food
			// items.
			IngredientService brandService = ServiceFactory.getInstance()
					.getIngredientService();
			Food food = brandService.findFoodByUuid(model.getUuid());
			if (food != null) {
				brandService.deleteFoodItem(food, SyncOption.NO_SYNC);
			}
		} else if (SyncModelType.RECIPE == modelType) {
			RecipeService recipeService = ServiceFactory.getInstance()
					.getRecipeService();
			RecipeDescriptor recipe = recipeService
					.findRecipeDescriptorByUuid(model.getUuid());
			if (recipe != null) {
				// Recipes, cookbooks and chapters are removed through dedicated sync methods that
				// take no SyncOption argument.
				recipeService.deleteSyncRecipe(recipe);
			}
		} else if (SyncModelType.COOKBOOK == modelType) {
			CookBookService cookBookService = ServiceFactory.getInstance()
					.getCookBookService();
			CookBookDescriptor book = cookBookService
					.findCookBookDescriptorByUuid(model.getUuid());
			if (book != null) {
				cookBookService.removeSyncCookBook(book);
			}
		} else if (SyncModelType.CHAPTER == modelType) {
			// A chapter is looked up as a Folder through FolderService.
			FolderService cookBookService = ServiceFactory.getInstance()
					.getFolderService();
			Folder folder = cookBookService.findChapterByUuid(model.getUuid());
			if (folder != null) {
				cookBookService.deleteSyncFolder(folder);
			}
		} else if (SyncModelType.LABEL == modelType) {
			MenuPlannerService menuService = ServiceFactory.getInstance()
					.getMenuPlannerService();
			Label label = menuService.getLabelByUuid(model.getUuid());
			if (label != null) {
				menuService.deleteLabel(label, SyncOption.NO_SYNC);
			}
		} else if (SyncModelType.MENU == modelType) {
			MenuPlannerService menuService = ServiceFactory.getInstance()
					.getMenuPlannerService();
			Menu menu = menuService.getMenuByUuid(model.getUuid());
			if (menu != null) {
				menuService.deleteMenu(menu, SyncOption.NO_SYNC);
			}
		} else if (SyncModelType.MEDIA == modelType) {
			MediaService mediaService = ServiceFactory.getInstance()
					.getMediaService();
			Media media = mediaService.findMediaByUuid(model.getUuid());
			if (media != null) {
				mediaService.deleteMedia(media, SyncOption.NO_SYNC);
			}
		} else if (SyncModelType.CATEGORY_MEBER == modelType) {
			CategoryService categoryService = ServiceFactory.getInstance()
					.getCategoryService();
			categoryService.removeRecipeFromSmartFolderByUuid(
					model.getUuid(), SyncOption.NO_SYNC);
		}

		// clean-up - remove the queued sync record
		SyncEvent event = new SyncEvent.Builder()
				.modelUuid(model.getUuid())
				.modelType(model.getSyncModelType())
				.state(SyncEventState.UPSYNC_QUEUED).build();
		// The event matches on uuid, type and UPSYNC_QUEUED state, so only a pending upload of the
		// deleted entity is dropped.
		ServiceFactory.getInstance().getSyncService().removeSyncEvent(event);

		// Reports success whether or not a local entity was found, and whatever storeDeletion
		// returned.
		return true;
	}

	/**
	 * Returns the sync service's result, but processModel carries on regardless of the flag.
	 */
	private boolean storeDeletion(DeletionSyncUnit model) {
		boolean stored = ServiceFactory.getInstance().getSyncService()
				.storeDeletion(model);
		return stored;
	}
}
