package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.core.model.Model;

import java.util.Collection;

/**
 * Interface which provides contract for JSON serialization
 * of Model instances
 *  
 * @see com.taldelin.cookn.core.model.Model 
 * 
 *
 * @param <T> The class type of the Model 
 * being serialized
 */
public interface Serializer<T extends Model> {

	/** 
	 * Serializes Model instance into it's relative JSON representation
	 * @param modelInstance The model instance to serialize
	 * @return JSON representation of the selected Model instance
	 */
	String serialize(T modelInstance);
	
	/**
	 * Serializes all selected model instances into their corresponding JSON
	 * representation
	 * @param collection The model instances to serialize
	 * @return JSON representation of the selected Model instances
	 */
	String serializeAll(Collection<T> collection);
	
}
