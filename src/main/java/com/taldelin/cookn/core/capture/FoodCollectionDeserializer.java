/*
 * Gson deserializer that turns a JSON array of food objects into a LinkedList of capture Food
 * values, or null when the element is not an array. A single Food.Builder is filled from each
 * object's optional fields, built, then reset before the next entry.
 */
package com.taldelin.cookn.core.capture;

import com.taldelin.cookn.core.capture.model.Food;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.LinkedList;

public class FoodCollectionDeserializer implements JsonDeserializer<Collection<Food>> 
{
	@Override
	public Collection<Food> deserialize(JsonElement json, Type typeOf, JsonDeserializationContext context) throws JsonParseException 
	{
	    Collection<Food> foods = null; // target object
	    
	    // Any non-array input, including JSON null, returns null rather than an empty collection;
	    // an empty array returns an empty list.
	    if (! (json.isJsonArray() && (! json.isJsonNull()))) {
        	return foods; // empty/null
	    } else {
	    	foods = new LinkedList<Food>();
	    }
	    
	    Food.Builder builder = new Food.Builder();

	    JsonArray array = json.getAsJsonArray();
	    
	    for (JsonElement unitJson : array) {

	    	// Each array element must be a JSON object for getAsJsonObject. Fields that are
	    	// missing, null or non-primitive are skipped and left unset.
	    	JsonObject jsonUnit = unitJson.getAsJsonObject();
	    	
	    	// Obtain the food name
	    	JsonElement element = jsonUnit.get("name");
	    	if (JsonSupport.isNonNullPrimitive(element)) {
	    		builder.name(element.getAsString());
	    	}	    	
	    	
	    	// Obtain the name this food name is the plural for (if any)
	    	element = jsonUnit.get("pluralFor");
	    	if (JsonSupport.isNonNullPrimitive(element)) {
	    		builder.pluralFor(element.getAsString());
	    	}
	    	
	    	// Obtain the frequency
	    	element = jsonUnit.get("frequency");
	    	if (JsonSupport.isNonNullPrimitive(element)) {
	    		builder.frequency(element.getAsInt());
	    	}
	    	
	    	// Obtain whether the food is interchangeable
	    	element = jsonUnit.get("adjust");
	    	if (JsonSupport.isNonNullPrimitive(element)) {
	    		// The JSON field "adjust" sets the builder's interchangeable flag.
	    		builder.interchangeable(element.getAsBoolean());
	    	}

	    	foods.add(builder.build());
	    	// Reset after build so a field absent from the next object is not inherited from this
	    	// one.
	    	builder.reset();
	    }	
	    
	    return foods;
	}

}
