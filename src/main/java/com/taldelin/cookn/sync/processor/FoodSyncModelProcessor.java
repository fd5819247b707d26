/*
 * Imports a food item received by sync. processJson deserializes the JSON and delegates to
 * processModel, sending failed input to logError with the FOOD type. processModel skips foods
 * marked for deletion. For a new food it renames local foods with the same name, then creates the
 * food, or updates it if it has an id. It then links the default brand and every listed brand,
 * creating any brand that has no id yet.
 */
package com.taldelin.cookn.sync.processor;

import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.service.IngredientService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.json.JsonSerialization;

import java.text.MessageFormat;
import java.util.List;

import org.apache.log4j.Logger;

public class FoodSyncModelProcessor extends AbstractSyncModelProcessor<Food> {

	private final Logger LOG = Logger.getLogger("ModelProcessor");

	/**
	 * Must be injected before processJson is called.
	 */
	private JsonSerialization<Food> serialization;

	public void setSerialization(JsonSerialization<Food> serialization) {
		this.serialization = serialization;
	}

	@Override
	public boolean processJson(String json) {
		boolean result = false;

		try {
			Food model = serialization.deserialize(json);

			if (model != null) {
				result = processModel(model);
			} else {
				result = false;
				LOG.error(MessageFormat.format(
						"Unable to deserialize Food {0}", json));
			}
		} catch (Exception e) {
			result = false;
			LOG.error(
					MessageFormat
							.format("Exception processing Food {0}", json),
					e);
		}

		if (!result) {
			logError(json, SyncModelType.FOOD);

			LOG.warn("Unable to process Food; logged to error file");
		}

		return result;
	}

	@Override
	protected boolean processModel(Food model) {
		if (model == null) {
			return false;
		}

		// Returning true for a food marked for deletion keeps its JSON out of the error log.
		if (ServiceFactory
				.getInstance()
				.getSyncService()
				.isMarkedForDeletion(model.getUuid(), SyncModelType.FOOD)) {
			return true;
		}

		IngredientService ingredientService = ServiceFactory.getInstance()
				.getIngredientService();
		
		// A null id means the food is new locally. Each existing food with the same name is
		// renamed and saved with SYNC. For example, "Salt" becomes "Salt [duplicate 1]", so the
		// incoming food can keep its name.
		if (model.getId() == null) {
			// check if food already exists
			List<Food> list = ingredientService.findFoodByName(model.getName());
			if (list != null) {
				if (!list.isEmpty()) {
					for (Food _item : list) {
						_item.setName(getDuplicateFoodName(_item.getName()));
						ingredientService.updateFoodItem(_item, SyncOption.SYNC);
					}
				}
			}
		}

		Food food = null;
		if (model.getId() == null) {
			// create food item
			boolean created = ingredientService.createFoodItem(model,
					SyncOption.NO_SYNC);
			// When creation fails, the model is reported as not processed.
			if (created) {
				food = model;
			} else {
				return false;
			}
		} else {
			ingredientService.updateFoodItem(model, SyncOption.NO_SYNC);
			food = model;
		}

		// process default brand
		Brand brand = model.getDefaultBrand();
		// The default brand is resolved to a stored Brand and linked with upsertBrand, then set on
		// the food, which is saved a second time.
		if (brand != null) {
			brand = getBrandId(brand, ingredientService);

			ingredientService.upsertBrand(food, brand, SyncOption.NO_SYNC);

			food.setDefaultBrand(brand);
			ingredientService.updateFoodItem(food, SyncOption.NO_SYNC);
		}

		// process brands
		for (Brand b : model.getBrands()) {
			brand = getBrandId(b, ingredientService);

			ingredientService.upsertBrand(food, brand, SyncOption.NO_SYNC);
		}

		return true;
	}

	/**
	 * Returns a Brand, not an id. A brand without an id is inserted, then read back by the
	 * generated id. Any other brand is returned unchanged.
	 */
	private Brand getBrandId(Brand brand, IngredientService ingredientService) {
		if (brand.getId() == null) {
			// need to create new brand
			long brandId = ingredientService.insertBrandInDb(brand,
					SyncOption.NO_SYNC);
			brand = ingredientService.getBrandById(brandId);
		}
		return brand;
	}

	private String getDuplicateFoodName(String title) {
		IngredientService ingredientService = ServiceFactory.getInstance()
				.getIngredientService();

		List<Food> _food;
		String newTitle;
		int count = 1;

		// Tries " [duplicate 1]", " [duplicate 2]" and so on until no food has that name. A null
		// or empty lookup counts as free. For example, if "Salt [duplicate 1]" exists, the result
		// is "Salt [duplicate 2]". Once count reaches 100000, the original title is returned
		// unchanged.
		while (true) {
			if (count >= 100000) {
				return title;
			}
			newTitle = title
					+ String.format(" [duplicate %s]", Integer.toString(count++));
			_food = ingredientService.findFoodByName(newTitle);
			if (_food == null || _food.size() == 0) {
				break;
			}
		}

		return newTitle;
	}
}
