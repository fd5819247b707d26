/*
 * Converts foods to and from sync JSON using Gson. Serialization writes the food through
 * FoodExclusionStrategy, so brands and the persistable base fields contribute only their uuid.
 * Deserialization goes through the nested ModelDeserializer, which rebuilds the food field by
 * field and resolves brand uuids against the local BrandService. When the food already exists
 * locally, it copies the local id and deletes any queued up-sync event for that food, so
 * deserializing changes stored sync state and not just memory. Foods never produce a sync event.
 */
package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.service.BrandService;
import com.taldelin.cookn.core.service.IngredientService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.model.SyncEvent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FoodJsonSerialization implements JsonSerialization<Food> {

	/**
	 * Builds a Food by hand rather than by reflection, so brand references become local Brand
	 * entities and the local id can be attached; returns null for input it rejects.
	 */
	private static class ModelDeserializer implements JsonDeserializer<Food> {
		
		@Override
		public Food deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			// A non-object element, such as a JSON array or string, yields null instead of an
			// exception.
			if (!json.isJsonObject())
				return null;
			
			Food food = new Food();
			JsonObject jObject = json.getAsJsonObject();
			
			JsonElement jElement = jObject.get("name");
			food.setName(jElement == null ? null : jElement.getAsString());
			
			if (food.getName() == null || food.getName().isEmpty())
				return null; // if no food name, skip the whole thing
			
			jElement = jObject.get("uuid");
			food.setUuid(jElement == null ? null : jElement.getAsString());
			
			jElement = jObject.get("pluralName");
			food.setPluralName(jElement == null ? null : jElement.getAsString());

			jElement = jObject.get("frequency");
			// getAsLong and getAsBoolean throw on a non-primitive value; a JSON null is treated
			// as absent, like a missing member.
			food.setFrequency(jElement == null || jElement.isJsonNull() ? null : jElement.getAsLong());
			
			jElement = jObject.get("interchangeable");
			food.setInterchangeable(jElement == null || jElement.isJsonNull() ? null : jElement.getAsBoolean());
			
			// process default brand
			String defaultBrandUuid = null;
			jElement = jObject.get("defaultBrand");
			// The default brand is read only through its nested uuid. A missing, JSON-null or
			// uuid-less defaultBrand leaves defaultBrandUuid null, and a uuid with no local match
			// leaves the default brand unset.
			JsonObject defaultBrand = jElement == null || jElement.isJsonNull() ? null : jElement.getAsJsonObject();
			jElement = defaultBrand == null ? null : defaultBrand.get("uuid");
			if (jElement != null)
				defaultBrandUuid = jElement.getAsString();
			
			BrandService brandService = ServiceFactory.getInstance().getBrandService();
			
			if (defaultBrandUuid != null && !defaultBrandUuid.isEmpty()) {
				Brand _brand = brandService.findBrandByUuid(defaultBrandUuid); 
				if (_brand != null)
					food.setDefaultBrand(_brand);
			}

			// process brands
			jElement = jObject.get("brands");
			// When present, the brands array replaces the food's brand list with the local brands
			// that are found. An absent or JSON-null array leaves the list untouched, and entries
			// without a uuid or with no local match are dropped.
			JsonArray brands = jElement == null || jElement.isJsonNull() ? null : jElement.getAsJsonArray();
			if (brands != null) {
				List<Brand> brandList = new ArrayList<>();
				for (JsonElement brand : brands) {
					JsonObject brandData = brand.getAsJsonObject();
					
					jElement = brandData.get("uuid");
					String uuid = jElement == null ? null : jElement.getAsString();
					// The default brand is kept out of the list, compared case-insensitively, so
					// it is not held twice; with a default brand uuid "B1" and entries with uuids
					// "b1" and "B2", only "B2" is looked up.
					if (uuid != null && !uuid.isEmpty() && !uuid.equalsIgnoreCase(defaultBrandUuid)) {
						Brand _brand = brandService.findBrandByUuid(uuid);
						if (_brand != null)
							brandList.add(_brand);
					}
				}
				food.setBrands(brandList);
			}
			
			IngredientService ingredientService = ServiceFactory.getInstance().getIngredientService();
			
			// A known uuid marks an update: the local id is copied onto the new object, and the
			// queued up-sync event for the same uuid, if any, is deleted, which needs only the
			// event id.
			Long foodId = ingredientService.findFoodIdByUuid(food.getUuid());
			if (foodId != null) {
				food.setId(foodId);
				// see if there is an UP sync event and purge it
				SyncService syncService = ServiceFactory.getInstance().getSyncService();
				Long upSyncId = syncService.findUpSyncEventId(SyncModelType.FOOD, food.getUuid());
				if (upSyncId != null) {
					SyncEvent event = new SyncEvent();
					event.setId(upSyncId);
					syncService.deleteSyncEvent(event);
				}

			}
			
			
			return food;
		}
		
	}

	@Override
	public String serialize(Food t) {
		Type typeOfT = new TypeToken<Food>(){}.getType();
		
		// A fresh Gson is built on each call; HTML escaping is off so characters such as < and &
		// stay literal in the output.
		Gson gson = new GsonBuilder()
			.disableHtmlEscaping()
			.addSerializationExclusionStrategy(new FoodExclusionStrategy())
			.create();

		return gson.toJson(t, typeOfT);
	}

	@Override
	public String serializeAll(Collection<Food> allT) {
		// The Collection<Food> token makes Gson write each element as a Food inside a JSON array.
		Type typeOfT = new TypeToken<Collection<Food>>(){}.getType();
		
		Gson gson = new GsonBuilder()
				.disableHtmlEscaping()
				.addSerializationExclusionStrategy(new FoodExclusionStrategy())
				.create();

		return gson.toJson(allT, typeOfT);
	}

	@Override
	public Food deserialize(String modelAsString) {
		// The registered ModelDeserializer does all the work, so its null result for rejected
		// input is returned as is.
		Gson gson = new GsonBuilder()
				.registerTypeAdapter(Food.class, new ModelDeserializer())
				.create();
		
		Food model = gson.fromJson(modelAsString, Food.class);
		
		return model;
	}
	
	@Override
	public SyncEvent eventize(String modelJson) {
		// Foods produce no sync event; null is returned for any input.
		return null;
	}
}
