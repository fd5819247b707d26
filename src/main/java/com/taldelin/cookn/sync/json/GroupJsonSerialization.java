/*
 * Converts groups to and from sync JSON with Gson. Output goes through BasicExclusionStrategy.
 * Input goes through the nested ModelDeserializer, which requires a name and reads uuid, order and
 * perishable. When BrandService already holds a group with that uuid, it copies that group's id
 * and deletes the queued up-sync event for it. Groups never produce a sync event.
 */
package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.core.model.Group;
import com.taldelin.cookn.core.service.BrandService;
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

public class GroupJsonSerialization implements JsonSerialization<Group> {
	
	private static class ModelDeserializer implements JsonDeserializer<Group> {

		@Override
		public Group deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			if (!json.isJsonObject())
				return null;
			
			Group group = new Group();
			JsonObject jObject = json.getAsJsonObject();
			
			JsonElement jElement = jObject.get("name");
			group.setName(jElement == null ? null : jElement.getAsString());
			
			if (group.getName() == null || group.getName().isEmpty())
				return null; // if no name, don't bother
			
			jElement = jObject.get("uuid");
			group.setUuid(jElement == null ? null : jElement.getAsString());
			
			jElement = jObject.get("order");
			// Unlike the food deserializer, order and perishable are read without a JSON-null
			// check, so only a missing member gives null.
			group.setOrder(jElement == null ? null : jElement.getAsInt());
			
			jElement = jObject.get("perishable");
			group.setPerishable(jElement == null ? null : jElement.getAsBoolean());
			
			BrandService brandService = ServiceFactory.getInstance().getBrandService();
			
			// Groups are looked up through BrandService by uuid; a match marks an update, and its
			// id is copied onto the new group.
			Group _group = brandService.findGroupByUuid(group.getUuid());
			if (_group != null) {
				group.setId(_group.getId());
				// see if there is an UP sync event and purge it
				SyncService syncService = ServiceFactory.getInstance().getSyncService();
				// The pending upload is found as a GROUP event by the stored group's uuid and is
				// deleted by its id alone.
				Long upSyncId = syncService.findUpSyncEventId(SyncModelType.GROUP, _group.getUuid());
				if (upSyncId != null) {
					SyncEvent event = new SyncEvent();
					event.setId(upSyncId);
					syncService.deleteSyncEvent(event);
				}
			}

			return group;
		}
		
	}

	@Override
	public String serialize(Group t) {
		Type typeOfT = new TypeToken<Group>(){}.getType();
		
		// HTML escaping is off so characters such as < and & are written literally.
		Gson gson = new GsonBuilder()
			.disableHtmlEscaping()
			.addSerializationExclusionStrategy(new BasicExclusionStrategy())
			.create();

		return gson.toJson(t, typeOfT);
	}

	@Override
	public String serializeAll(Collection<Group> allT) {
		Type typeOfT = new TypeToken<Collection<Group>>(){}.getType();
		
		Gson gson = new GsonBuilder()
				.disableHtmlEscaping()
				.addSerializationExclusionStrategy(new BasicExclusionStrategy())
				.create();

		return gson.toJson(allT, typeOfT);
	}

	@Override
	public Group deserialize(String modelAsString) {
		// A rejected group, meaning a non-object or one without a name, comes back as null.
		Gson gson = new GsonBuilder()
				.registerTypeAdapter(Group.class, new ModelDeserializer())
				.create();
		
		Group model = gson.fromJson(modelAsString, Group.class);
		
		return model;
	}

	@Override
	public SyncEvent eventize(String modelJson) {
		// Groups produce no sync event; null is returned for any input.
		return null;
	}

}
