package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.core.model.AbstractPersistable;
import com.taldelin.cookn.core.model.Brand;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Keeps only the uuid of brands and of the persistable base fields; all other
 * fields are serialized.
 */
public class FoodExclusionStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
    	// Matching is on the declaring class, so a uuid declared in a subclass of Brand is still
    	// serialized.
    	Class<?> declClass = f.getDeclaringClass();
    	String name = f.getName();
    	// Brand is reduced to its uuid, so a food refers to its brands by uuid only.
    	if (declClass == Brand.class) 
    		return !"uuid".equals(name);
    	else if (declClass == AbstractPersistable.class) 
    		return !"uuid".equals(name);
    	else
    		return false;
    }

}
