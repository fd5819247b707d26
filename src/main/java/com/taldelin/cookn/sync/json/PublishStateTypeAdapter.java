/*
 * Gson serializer that writes a PublishState as a plain JSON number taken from its value(), the
 * form MenuJsonSerialization reads back through PublishState.forValue.
 */
package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.core.model.PublishState;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class PublishStateTypeAdapter implements JsonSerializer<PublishState> {

	@Override
	public JsonElement serialize(PublishState src, Type typeOfSrc,
			JsonSerializationContext context) {
		if (src==null) {
			return null;
		}
		
		return new JsonPrimitive(src.value()); 
	}

}
