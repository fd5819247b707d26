/*
 * Turns a JSON array of unit objects into a LinkedList of Unit models. It fills one Unit.Builder
 * per array element, builds the Unit, then resets the builder. A key is copied only when
 * JsonSupport.isNonNullPrimitive accepts its value, so absent keys leave that field null. Input
 * that is not an array yields null rather than an empty collection.
 */
package com.taldelin.cookn.core.capture;

import com.taldelin.cookn.core.capture.model.Unit;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.LinkedList;

/**
 * Deserializes a JSON collection of units into objects representing the units
 * 
 */
public class UnitCollectionDeserializer implements JsonDeserializer<Collection<Unit>> {
	/**
	 * @see JsonDeserializer#deserialize(JsonElement, Type, JsonDeserializationContext)
	 */
	@Override
	public Collection<Unit> deserialize(JsonElement json, Type typeOf, JsonDeserializationContext context) throws JsonParseException {
		Collection<Unit> units = null;

		// A JSON object, primitive or JSON null never enters the loop, so the method returns null
		// for it.
		if (json.isJsonArray() && !json.isJsonNull()) {
			units = new LinkedList<Unit>();

			// A single builder serves every element. build() already clears its instance, and
			// reset() after each add starts the next element from a blank Unit.
			Unit.Builder builder = new Unit.Builder();
			JsonArray array = json.getAsJsonArray();
			JsonObject jsonUnit;
			JsonElement element;

			for (JsonElement jsonElement : array) {
				// Every element must be an object. Gson's getAsJsonObject throws
				// IllegalStateException for a primitive or a nested array, which aborts the whole
				// collection.
				jsonUnit = jsonElement.getAsJsonObject();

				if (JsonSupport.isNonNullPrimitive(element = jsonUnit.get("name"))) {
					builder.name(element.getAsString());
				}

				if (JsonSupport.isNonNullPrimitive(element = jsonUnit.get("pluralFor"))) {
					builder.pluralFor(element.getAsString());
				}

				if (JsonSupport.isNonNullPrimitive(element = jsonUnit.get("abbreviationFor"))) {
					builder.abbreviationFor(element.getAsString());
				}

				if (JsonSupport.isNonNullPrimitive(element = jsonUnit.get("type"))) {
					builder.type(element.getAsString());
				}

				if (JsonSupport.isNonNullPrimitive(element = jsonUnit.get("conversionUnit"))) {
					builder.conversionUnit(element.getAsString());
				}

				// The quantity stays as the raw string. Unit.getConversionQuantity turns it into a
				// Fraction only when it is read.
				if (JsonSupport.isNonNullPrimitive(element = jsonUnit.get("conversionQuantity"))) {
					builder.conversionQuantity(element.getAsString());
				}

				if (JsonSupport.isNonNullPrimitive(element = jsonUnit.get("measure"))) {
					// getAsInt on a non-numeric string primitive throws NumberFormatException.
					// getAsBoolean below yields false for any string other than "true", ignoring
					// case.
					builder.measure(element.getAsInt());
				}

				if (JsonSupport.isNonNullPrimitive(element = jsonUnit.get("adjust"))) {
					builder.adjust(element.getAsBoolean());
				}

				// build() creates a Unit even when no key matched, so an empty object {} still
				// adds a Unit with every field null.
				units.add(builder.build());

				// reset the builder
				builder.reset();
			}
		}

		return units;
	}
}
