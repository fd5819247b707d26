/*
 * Turns the text of a sync download response into a SyncDownloadResult. Gson parses the text and
 * hands the tree to the nested ModelDeserializer, which feeds a SyncDownloadResultBuilder the
 * content objects as JSON strings, the item count, the message key and its parameters, and finally
 * the full response text. Each top-level field reaches the builder only when the JsonSupport check
 * for its JSON kind accepts it.
 */
package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.sync.client.SyncDownloadResult;
import com.taldelin.cookn.sync.client.SyncDownloadResultBuilder;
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
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SyncDownloadResultDeserializer implements Deserializer<SyncDownloadResult> {

	private static class ModelDeserializer implements JsonDeserializer<SyncDownloadResult> {

		@Override
		public SyncDownloadResult deserialize(JsonElement json, Type typeOf, JsonDeserializationContext context) throws JsonParseException {
			
			SyncDownloadResultBuilder builder = new SyncDownloadResultBuilder();

			JsonObject jsonResult = json.getAsJsonObject();
			
			// Content for download.
			JsonElement element = jsonResult.get("content");
			// Content objects are kept as their compact JSON text rather than as models; an empty
			// result hands the builder an immutable empty list, and with no content array the
			// builder receives no content at all.
			if (JsonSupport.isNonNullArray(element)) {
				List<String> jsonObjects = new LinkedList<String>();

				JsonArray array = element.getAsJsonArray();
				
				for (JsonElement jsonElement : array) {
					JsonObject objectJO = jsonElement.getAsJsonObject();
					
					if (JsonSupport.isNonNullObject(objectJO)) {
						String jsonObject = objectJO.toString();
						jsonObjects.add(jsonObject);
					}
				}
				
				builder.content(jsonObjects.isEmpty() ? Collections.<String>emptyList() : jsonObjects);
			}
			
			// Item count.
			element = jsonResult.get("itemCount");
			if (JsonSupport.isNonNullPrimitive(element)) {
				builder.itemCount(element.getAsInt());
			}
			
			// Key.
			element = jsonResult.get("messageKey");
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
			
			// The whole response text is stored as raw data, whichever of the fields above were
			// read.
			builder.rawData(json.toString());
			
			return builder.build();
		}
	}
	
	@Override
	public SyncDownloadResult deserialize(String source) {
		
		// The same type token is used both to register the adapter and to parse, so this fromJson
		// call goes through ModelDeserializer.
		Type resultType = new TypeToken<SyncDownloadResult>(){}.getType();

        // Construct Gson instance, setup JSON.
        GsonBuilder builder = new GsonBuilder()
        	.registerTypeAdapter(resultType, new ModelDeserializer());
        Gson gson = builder.create();
        
        SyncDownloadResult result = gson.fromJson(source, resultType);

        return result;
	}
}
