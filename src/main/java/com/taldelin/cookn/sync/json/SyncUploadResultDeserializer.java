/*
 * Turns the text of a sync upload response into a SyncUploadResult. Gson parses the text and hands
 * the tree to the nested ModelDeserializer, which passes the item count, the message key, the
 * message parameters and the result value to SyncUploadResult.Builder. Each field reaches the
 * builder only when the JsonSupport check for its JSON kind accepts it.
 */
package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.sync.client.SyncUploadResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class SyncUploadResultDeserializer implements Deserializer<SyncUploadResult> {

	private static class ModelDeserializer implements JsonDeserializer<SyncUploadResult> {

		@Override
		public SyncUploadResult deserialize(JsonElement json, Type typeOf, JsonDeserializationContext context) throws JsonParseException {
			
			SyncUploadResult.Builder builder = new SyncUploadResult.Builder();

			JsonObject jsonResult = json.getAsJsonObject();
			
			// Item count.
			JsonElement element = jsonResult.get("itemCount");
			if (JsonSupport.isNonNullPrimitive(element)) {
				builder.itemCount(element.getAsInt());
			}
			
			// Key.
			element = jsonResult.get("messageKey");
			if (JsonSupport.isNonNullPrimitive(element)) {
				builder.key(element.getAsString());
			}
			// Read after messageKey, so when a response carries both keys, the builder receives
			// the 'key' value last.
			element = jsonResult.get("key");
			if (JsonSupport.isNonNullPrimitive(element)) {
				builder.key(element.getAsString());
			}
			
			// Message parameters.
			element = jsonResult.get("messageParameters");
			if (JsonSupport.isNonNullArray(element)) {
				JsonArray jsonParams = element.getAsJsonArray();
				
				for (JsonElement jsonParam : jsonParams) {
					if (JsonSupport.isNonNullPrimitive(jsonParam)) {
						String param = jsonParam.getAsString();
						builder.messageParameter(param);
					}
				}
			}
			
			// The result keeps its JSON kind: a string, a number or a boolean goes to the matching
			// builder overload, and a number such as 2.7 reaches it as 2 because getAsInt drops
			// the fractional part.
			if (jsonResult.has("result")) {
				element = jsonResult.get("result");
				if (JsonSupport.isNonNullPrimitive(element)) {
					JsonPrimitive obj = element.getAsJsonPrimitive();
					
					if (obj.isString()) {
						builder.result(obj.getAsString());
					} else if (obj.isNumber()) {
						builder.result(obj.getAsInt());
					} else if (obj.isBoolean()) {
						builder.result(obj.getAsBoolean());
					}
				}
			}

			return builder.build();
		}
	}
	
	@Override
	public SyncUploadResult deserialize(String source) {
		
		// Registering and parsing with the same type token makes this fromJson call go through
		// ModelDeserializer.
		Type resultType = new TypeToken<SyncUploadResult>(){}.getType();

        // Construct Gson instance, setup JSON.
        GsonBuilder builder = new GsonBuilder()
        	.registerTypeAdapter(resultType, new ModelDeserializer());
        Gson gson = builder.create();
        
        SyncUploadResult result = gson.fromJson(source, resultType);

        return result;
	}
}
