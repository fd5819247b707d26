package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.sync.model.SyncEvent;
import com.taldelin.cookn.sync.model.ThemeSyncUnit;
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

/**
 * Implementation of JsonSerialization for a list of Syncronized Theme unit models.
 * This class is responsible for handling JSON <--> Model transformations.
 */
public class ThemeSyncUnitJsonSerialization implements JsonSerialization<ThemeSyncUnit> {

	/**
	 * Inner class for deserializing the actual model objects from JSON.
	 */
	private static class ModelDeserializer implements JsonDeserializer<ThemeSyncUnit> {

		/**
		 * Reads themeName, contentType and uuid; a non-object root yields null.
		 */
		@Override
		public ThemeSyncUnit deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
			
			if (!json.isJsonObject()) {
				return null;
			}
			
			final JsonObject syncUnit = json.getAsJsonObject();
			
			final ThemeSyncUnit tsu = new ThemeSyncUnit();
			
	        JsonElement element = syncUnit.get("themeName");
	        tsu.setThemeName(element == null ? null : element.getAsString());
	        
	        element = syncUnit.get("contentType");
            // The JSON key "contentType" maps to the model's type. A missing key unboxes null and
            // throws if setType takes a primitive int.
            tsu.setType(element == null ? null : element.getAsInt());
            
            element = syncUnit.get("uuid");
            tsu.setUuid(element == null ? null : element.getAsString());

            return tsu;
		}
	}
	
	/**
	 * Uses Gson's default reflection, so field names here must match the keys ModelDeserializer
	 * reads, or round trips lose data.
	 */
	@Override
	public String serialize(ThemeSyncUnit type) {

		// Create the JSON object type information.
    	Type objectType = new TypeToken<ThemeSyncUnit>(){}.getType();
    	
    	// Construct Gson instance, setup JSON.
        GsonBuilder builder = new GsonBuilder()
        	.disableHtmlEscaping();
        
        Gson gson = builder.create();
        
        // Output keeps characters such as '<' and '&' unescaped because HTML escaping is disabled.
        return gson.toJson(type, objectType);
	}

	@Override
	public String serializeAll(Collection<ThemeSyncUnit> collection) {

    	// Create the JSON object type information.
    	Type objectType = new TypeToken<Collection<ThemeSyncUnit>>(){}.getType();
        
    	// Construct Gson instance, setup JSON.
        GsonBuilder builder = new GsonBuilder()
        	.disableHtmlEscaping();
        
        Gson gson = builder.create();
        
        return gson.toJson(collection, objectType);
	}

	@Override
	public ThemeSyncUnit deserialize(String json) {

    	// Construct Gson instance, setup JSON.
        GsonBuilder builder = new GsonBuilder()
        	.registerTypeAdapter(ThemeSyncUnit.class, new ModelDeserializer());
        Gson gson = builder.create();
        
        ThemeSyncUnit model = gson.fromJson(json, ThemeSyncUnit.class);
        
        return model;
	}

	@Override
	public SyncEvent eventize(String json) {
		
		// No eventize is applied to sync units.
		return null;
	}
}
