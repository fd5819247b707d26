/*
 * Converts DeletionSyncUnit objects to and from a two-key JSON form, uuid and syncModelType, using
 * Gson with a hand-written serializer and deserializer so that only these two values travel.
 * serialize and serializeAll register ModelSerializer for the element type, so a single object and
 * each element of a collection produce the same shape. deserialize reverses this through
 * ModelDeserializer. eventize builds no event for this type.
 */
package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.sync.model.DeletionSyncUnit;
import com.taldelin.cookn.sync.model.SyncEvent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;

public class DeletionSyncUnitJsonSerialization implements JsonSerialization<DeletionSyncUnit> {

    /*
     * FROM JSON
     */

    private static class ModelDeserializer implements JsonDeserializer<DeletionSyncUnit> {
        @Override
        public DeletionSyncUnit deserialize(
                        final JsonElement json,
                        final Type type,
                        final JsonDeserializationContext context
                        ) throws JsonParseException {

                // Non-object JSON, such as an array, gives null.
                if (!json.isJsonObject()) {
                        return null;
                }

                final JsonObject syncUnit = json.getAsJsonObject();

                JsonElement element = syncUnit.get("uuid");
                final String uuid = (element == null) ? null : element.getAsString();

                element = syncUnit.get("syncModelType");
                // A missing syncModelType passes null to the constructor rather than a default
                // number. The key is the same one that ModelSerializer writes.
                final Integer modelType = (element == null) ? null : element.getAsInt();

                final DeletionSyncUnit deletionSyncUnit = new DeletionSyncUnit(uuid, modelType);
                return deletionSyncUnit;
        }
	}


    /*
     * TO JSON
     */

    private static class ModelSerializer implements JsonSerializer<DeletionSyncUnit> {
		@Override
		public JsonElement serialize(
			final DeletionSyncUnit src,
			final Type typeOfSrc,
			final JsonSerializationContext context
			) {

            if (src == null) {
            	return null;
            }

			final JsonObject result = new JsonObject();
			result.addProperty("uuid", src.getUuid());
			// The value from getSyncModelTypeValue is written under the key that ModelDeserializer
			// reads back with getAsInt.
			result.addProperty("syncModelType", src.getSyncModelTypeValue());

			return result;
		}
    };


    /*
     * Serialize/Deserialize
     */

    @Override
	public String serialize(final DeletionSyncUnit type) {

		final Type objectType = new TypeToken<DeletionSyncUnit>() {}.getType();

		final Gson gson = new GsonBuilder()
			.disableHtmlEscaping()
			.registerTypeAdapter( objectType, new ModelSerializer())
			.create();

		return gson.toJson(type, objectType);
    }

    @Override
	public String serializeAll(Collection<DeletionSyncUnit> collection) {

		// Two tokens are needed. The adapter is registered for the element type while toJson
		// receives the collection type, so Gson walks the collection and applies ModelSerializer
		// to each element; two units give a two-object array.
		final Type collectionType = new TypeToken<Collection<DeletionSyncUnit>>() {}.getType();
		final Type objectType = new TypeToken<DeletionSyncUnit>() {}.getType();

		final Gson gson = new GsonBuilder()
			.disableHtmlEscaping()
			.registerTypeAdapter( objectType, new ModelSerializer())
			.create();

		return gson.toJson(collection, collectionType);
	}

    @Override
    public DeletionSyncUnit deserialize(final String json) {

        final Gson gson = new GsonBuilder()
        		.registerTypeAdapter( DeletionSyncUnit.class, new ModelDeserializer())
        		.create();

        final DeletionSyncUnit unit = gson.fromJson( json, DeletionSyncUnit.class );

		return unit;
    }

    @Override
    public SyncEvent eventize(final String json) {
		return null;
    }

}
