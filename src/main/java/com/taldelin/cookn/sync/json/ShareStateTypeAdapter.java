/*
 * Gson serializer that writes a ShareState as the JSON primitive returned by its value() method
 * rather than as an object, and returns null for a null state.
 */
package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.core.model.ShareState;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ShareStateTypeAdapter implements JsonSerializer<ShareState> {

	@Override
	public JsonElement serialize(ShareState src, Type typeOfSrc, JsonSerializationContext context) {
		if (src == null) {
			return null;
		}
		return new JsonPrimitive(src.value());
	}

}
