/*
 * Gson exclusion rule for menu serialization that decides, from a field's declaring class and
 * name, whether to write it. The if chain is ordered, and the first matching branch decides.
 */
package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.core.model.AbstractPersistable;
import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.Unit;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import org.apache.commons.lang.math.Fraction;

/**
 * Serializes recipes, ingredients and descriptors in full, keeps only the uuid of
 * referenced units, foods and brands, and skips fields of any other class.
 */
public class MenuExclusionStrategy implements ExclusionStrategy {

    /**
     * No class is skipped as a whole, so every decision falls to shouldSkipField.
     */
    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
    	// Gson reports the class that defines the field, so fields inherited from
    	// AbstractPersistable are judged by that branch and keep only uuid. Fraction fields keep
    	// only numerator and denominator.
    	Class<?> declClass = f.getDeclaringClass();
    	String name = f.getName();
    	// This check comes before any class check, so a field named recipeDescriptor is written
    	// whatever class declares it, even one the final branch would otherwise skip.
    	if ("recipeDescriptor".equals(name))
    		return false;
    	else if (declClass == Unit.class) 
    		return !"uuid".equals(name);
    	else if (declClass == Amount.class) 
    		if ("unitPlural".equals(name) || "foodPlural".equals(name))
    			return true;
    		else
    			return false;
    	else if (declClass == Fraction.class)
    		return !"numerator".equals(name) && !"denominator".equals(name);
    	else if (declClass == Ingredient.class) 
    		return false;
    	else if (declClass == Food.class) 
    		return !"uuid".equals(name);
    	else if (declClass == Brand.class) 
    		return !"uuid".equals(name);
    	else if (declClass == RecipeDescriptor.class) 
			return false;
    	else if (declClass == Descriptor.class) 
    		if ("themeId".equals(name) || "parentId".equals(name))
    			return true;
    		else 
    			return false;
    	else if (declClass == Recipe.class) 
    		return false;
    	else if (declClass == AbstractPersistable.class) 
    		return !"uuid".equals(name);
    	else
    		return true;
    }

}
