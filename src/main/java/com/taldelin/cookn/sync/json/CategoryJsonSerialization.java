/*
 * Converts categories to and from JSON. Serializing builds a Gson on each call, with adapters for
 * ShareState and PublishState and an exclusion strategy. Deserializing goes through
 * ModelDeserializer, which copies the fields and sets the content type to CATEGORY. When a
 * category with the same uuid is already stored, it takes over that category's id and deletes any
 * pending up-sync event for it, so deserializing reads and writes local data through
 * ServiceFactory services.
 */
package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.core.model.Category;
import com.taldelin.cookn.core.model.DescriptorType;
import com.taldelin.cookn.core.model.PublishState;
import com.taldelin.cookn.core.model.ShareState;
import com.taldelin.cookn.core.service.CategoryService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.model.SyncEvent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;

public class CategoryJsonSerialization implements JsonSerialization<Category> {

	private static class ModelDeserializer implements JsonDeserializer<Category> {

		@Override
		public Category deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			// A non-object root yields null instead of a Category.
			if ( !json.isJsonObject()) return null;

			JsonObject result = json.getAsJsonObject();
			Category category = new Category();

			JsonElement jsonValue = null;
			jsonValue = result.get("title");
			// Title, uuid and description become null when absent or JSON null; a non-primitive
			// value makes getAsString throw.
			category.setTitle((jsonValue == null || jsonValue.isJsonNull() ? null : jsonValue.getAsString()));
			jsonValue = result.get("uuid");
			category.setUuid((jsonValue == null || jsonValue.isJsonNull() ? null : jsonValue.getAsString()));
			jsonValue = result.get("description");
			category.setDescription((jsonValue == null || jsonValue.isJsonNull() ? null : jsonValue.getAsString()));

			// displayOrdinal is read as a double when present; otherwise the integer displayOrder
			// is used. A field that is present but JSON null is treated as absent.
			if (JsonSupport.isNonNull(result.get("displayOrdinal"))) {
				jsonValue = result.get("displayOrdinal");
				category.setDisplayOrdinal(jsonValue == null ? null : Double.valueOf(jsonValue.getAsDouble()));
			} else {
				jsonValue = result.get("displayOrder");
				// The integer order is widened to a double, so displayOrder 3 gives 3.0.
				category.setDisplayOrdinal(jsonValue == null || jsonValue.isJsonNull() ? null : Double.valueOf(jsonValue.getAsInt()));
			}

			// Share and publish state are set only when the key exists, so an absent key leaves
			// the Category's own value. By contrast, externalId is explicitly set to null when
			// absent.
			if (result.has("shareState")) {
				jsonValue = result.get("shareState");
				category.setShareState(jsonValue == null || jsonValue.isJsonNull() ? null : ShareState.forValue(jsonValue.getAsInt()));
			}
			if (result.has("publishState")) {
				jsonValue = result.get("publishState");
				category.setPublishState(jsonValue == null || jsonValue.isJsonNull() ? null : PublishState.forValue(jsonValue.getAsInt()));
			}
			if ( result.has( "externalId" )) {
				jsonValue = result.get("externalId");
				category.setExternalId((jsonValue == null || jsonValue.isJsonNull() ? null : jsonValue.getAsString()));
			} else {
				category.setExternalId( null );
			}

			category.setContentType(DescriptorType.CATEGORY);

			CategoryService categoryService = ServiceFactory.getInstance().getCategoryService();
			// Matching is by uuid only; when a stored category is found, its id is copied so the
			// result refers to that stored row.
			Category dbCategory = categoryService.findCategoryByUuid(category.getUuid());

			if (dbCategory != null) {
				category.setId(dbCategory.getId());

				// Drop any pending up-sync event for this (existing) category
				SyncService syncService = ServiceFactory.getInstance().getSyncService();
				// Only the event id is filled in on the SyncEvent passed to deleteSyncEvent.
				Long eventId = syncService.findUpSyncEventId( SyncModelType.CATEGORY, dbCategory.getUuid());
				if ( eventId != null ) {
					SyncEvent syncEvent = new SyncEvent();
					syncEvent.setId( eventId.longValue());
					syncService.deleteSyncEvent( syncEvent );
				}
			}

			return category;
		}
	}

	@Override
	public String serialize(Category type ) {
		Type tType = new TypeToken<Category>(){}.getType();
		// A new Gson is built on each call. HTML escaping is off, and the two state enums go
		// through their registered adapters.
		Gson gson = new GsonBuilder().disableHtmlEscaping().registerTypeAdapter(ShareState.class, new ShareStateTypeAdapter()).registerTypeAdapter(PublishState.class, new PublishStateTypeAdapter()).addSerializationExclusionStrategy( new BasicExclusionStrategy() ).create();
		String json = gson.toJson(type, tType );

		return json;
	}

	@Override
	public String serializeAll(Collection<Category> collection) {
		Type tType = new TypeToken<Collection<Category>>(){}.getType();
		Gson gson = new GsonBuilder().disableHtmlEscaping().registerTypeAdapter(ShareState.class, new ShareStateTypeAdapter()).registerTypeAdapter(PublishState.class, new PublishStateTypeAdapter()).addSerializationExclusionStrategy( new BasicExclusionStrategy() ).create();
		String json = gson.toJson(collection, tType );

		return json;
	}

	@Override
	public Category deserialize(String json) {
		Gson gson = null;
		// Only the top-level Category uses ModelDeserializer, which returns null for a non-object
		// root.
		gson = new GsonBuilder().registerTypeAdapter(Category.class, new ModelDeserializer() ).create();

		Category model = gson.fromJson( json, Category.class );

		return model;
	}

	@Override
	public SyncEvent eventize(String json) {
		return null;
	}
}
