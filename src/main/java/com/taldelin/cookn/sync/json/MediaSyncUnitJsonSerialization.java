/*
 * Converts media sync units to and from sync JSON and wraps incoming media JSON into download sync
 * events. The nested ModelDeserializer maps the known members onto a MediaSyncUnit and also keeps
 * the whole element as raw JSON. Unlike the other model deserializers here, it requires no field
 * and consults no service. eventize does not parse its input: it queues the raw string as a
 * CREATE_UPDATE event of model type MEDIA in state DOWNSYNC_QUEUED.
 */
package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.core.model.MediaType;
import com.taldelin.cookn.core.sync.SyncAction;
import com.taldelin.cookn.core.sync.SyncEventState;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.model.MediaSyncUnit;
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

public class MediaSyncUnitJsonSerialization implements JsonSerialization<MediaSyncUnit> {

	private static class ModelDeserializer implements JsonDeserializer<MediaSyncUnit> {

		@Override
		public MediaSyncUnit deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			if (!json.isJsonObject()) {
				return null;
			}
			MediaSyncUnit syncUnit = new MediaSyncUnit();
			
			JsonObject jObject = json.getAsJsonObject();
			
			JsonElement jElement = jObject.get("mediaType");
			// The media type is set only for a non-empty token; a missing or empty one leaves it
			// at the unit's default.
			String token = jElement == null ? null : jElement.getAsString();
			if (token != null && !token.isEmpty()) {
				MediaType mediaType;
				// Two lookups are tried, with forValue used only when fromString returns null; if
				// both return null, the media type is set to null.
				mediaType = MediaType.fromString(token);
				if (mediaType == null) {
					mediaType = MediaType.forValue(token);
				}
				syncUnit.setMediaType(mediaType);
			}
			
			jElement = jObject.get("mediaContentType");
			syncUnit.setMediaContentType(jElement == null ? null : jElement.getAsString());

			jElement = jObject.get("modelUuid");
			syncUnit.setModelUuid(jElement == null ? null : jElement.getAsString());

			jElement = jObject.get("modelContentType");
			// modelContentType is numeric and is read with getAsInt, unlike the other members,
			// which are read as strings.
			syncUnit.setModelContentType(jElement == null ? null : jElement.getAsInt());

			jElement = jObject.get("uuid");
			syncUnit.setUuid(jElement == null ? null : jElement.getAsString());

			jElement = jObject.get("deviceId");
			syncUnit.setDeviceId(jElement == null ? null : jElement.getAsString());

			jElement = jObject.get("servingUrl");
			syncUnit.setServingUrl(jElement == null ? null : jElement.getAsString());

			// keep the raw JSON along with the parsed fields
			syncUnit.setJsonData(json.toString());
			
			return syncUnit;
		}
		
	}
	
	@Override
	public String serialize(MediaSyncUnit t) {
		Type typeOfT = new TypeToken<MediaSyncUnit>(){}.getType();
		
		Gson gson = new GsonBuilder()
			.disableHtmlEscaping()
			.addSerializationExclusionStrategy(new BasicExclusionStrategy())
			.create();

		return gson.toJson(t, typeOfT);
	}

	@Override
	public String serializeAll(Collection<MediaSyncUnit> allT) {
		Type typeOfT = new TypeToken<Collection<MediaSyncUnit>>(){}.getType();
		
		Gson gson = new GsonBuilder()
				.disableHtmlEscaping()
				.addSerializationExclusionStrategy(new BasicExclusionStrategy())
				.create();

		return gson.toJson(allT, typeOfT);
	}

	@Override
	public MediaSyncUnit deserialize(String modelAsString) {
		Gson gson = new GsonBuilder()
				.registerTypeAdapter(MediaSyncUnit.class, new ModelDeserializer())
				.create();
		
		// Only object input yields a unit; any other JSON gives null.
		MediaSyncUnit model = gson.fromJson(modelAsString, MediaSyncUnit.class);
		
		return model;
	}

	@Override
	public SyncEvent eventize(String modelJson) {
		SyncEvent syncEvent = null;
		// Null or empty input gives a null event, which per Eventizer means no event is produced.
		// Any other string, even one that is not valid JSON, is stored unchanged as the event
		// data.
		if (modelJson != null && !modelJson.isEmpty()) {
			// The setters are chained, each returning the same event.
			syncEvent = new SyncEvent()
					.setAction(SyncAction.CREATE_UPDATE)
					.setModelType(SyncModelType.MEDIA)
					.setState(SyncEventState.DOWNSYNC_QUEUED)
					.setData(modelJson);
		}
		return syncEvent;
	}
}
