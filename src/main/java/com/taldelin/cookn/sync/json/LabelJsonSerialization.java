/*
 * Converts labels to and from sync JSON with Gson. Output uses BasicExclusionStrategy. Input goes
 * through the nested ModelDeserializer, which reads labelText, uuid and displayOrder and copies
 * the id of any label that MenuPlannerService already holds with that uuid. Unlike foods and
 * groups, a label needs no text to be accepted, and no queued sync event is touched. Labels never
 * produce a sync event.
 */
package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.core.model.Label;
import com.taldelin.cookn.core.service.MenuPlannerService;
import com.taldelin.cookn.core.service.ServiceFactory;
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

public class LabelJsonSerialization implements JsonSerialization<Label> {

	private static class ModelDeserializer implements JsonDeserializer<Label> {

		@Override
		public Label deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			if (!json.isJsonObject()) {
				return null;
			}
			JsonObject jObject = json.getAsJsonObject();
			
			if (!JsonSupport.isNonNullObject(jObject)) {
				return null;
			}
			
			Label label = new Label();
			
			JsonElement jElement = jObject.get("labelText");
			label.setLabelText(jElement == null ? null : jElement.getAsString());
			
			jElement = jObject.get("uuid");
			label.setUuid(jElement == null ? null : jElement.getAsString());
			
			jElement = jObject.get("displayOrder");
			// A missing displayOrder becomes 0 rather than null.
			label.setDisplayOrder(jElement == null ? 0 : jElement.getAsInt());
			
			MenuPlannerService menuService = ServiceFactory.getInstance().getMenuPlannerService();

			// The lookup by uuid only supplies the id; the local label's other fields are not
			// merged into the result.
			Label _label = menuService.getLabelByUuid(label.getUuid());
			
			if (_label != null) {  /* exists */
				label.setId(_label.getId());
			}
			
			return label;
		}
		
	}
	
	@Override
	public String serialize(Label t) {
		Type typeOfT = new TypeToken<Label>(){}.getType();
		
		Gson gson = new GsonBuilder()
			.disableHtmlEscaping()
			.addSerializationExclusionStrategy(new BasicExclusionStrategy())
			.create();

		return gson.toJson(t, typeOfT);
	}

	@Override
	public String serializeAll(Collection<Label> allT) {
		Type typeOfT = new TypeToken<Collection<Label>>(){}.getType();
		
		Gson gson = new GsonBuilder()
				.disableHtmlEscaping()
				.addSerializationExclusionStrategy(new BasicExclusionStrategy())
				.create();

		return gson.toJson(allT, typeOfT);
	}

	@Override
	public Label deserialize(String modelAsString) {
		Gson gson = new GsonBuilder()
				.registerTypeAdapter(Label.class, new ModelDeserializer())
				.create();
		
		// Non-object input yields null through the registered deserializer.
		Label model = gson.fromJson(modelAsString, Label.class);
		
		return model;
	}

	@Override
	public SyncEvent eventize(String modelJson) {
		// Labels produce no sync event; null is returned for any input.
		return null;
	}
	
	
}
