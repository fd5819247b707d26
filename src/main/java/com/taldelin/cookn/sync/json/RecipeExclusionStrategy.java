/*
 * Gson exclusion rules for recipe JSON. Unit, Brand, Food and the inherited AbstractPersistable
 * fields are cut down to their uuid, and Fraction to its numerator and denominator. Amount drops
 * its plural fields, Descriptor drops themeId and parentId, and all other fields are written.
 */
package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.core.model.AbstractPersistable;
import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.Unit;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import org.apache.commons.lang.math.Fraction;

public class RecipeExclusionStrategy implements ExclusionStrategy {

	/** {@inheritDoc} */
	public boolean shouldSkipClass(Class<?> cls) {
		// We want to skip nothing based on the class.
		return false;
	}

	/** {@inheritDoc} */
	public boolean shouldSkipField(FieldAttributes f) {
		Class<?> declaringClass = f.getDeclaringClass();
		String name = f.getName();
		
		// Gson reports the class that declares a field, so this test runs first and strips
		// inherited persistence fields other than uuid from every subclass.
		if (declaringClass == AbstractPersistable.class) {
			return !"uuid".equals(name);
		}
		// A field named recipeDescriptor is kept whichever class declares it, because this check
		// comes before the per-class uuid rules below.
		if ("recipeDescriptor".equals(name)) {
		    return false;
		}
		if (declaringClass == Unit.class) {
			return !"uuid".equals(name);
		}
		if (declaringClass == Brand.class) {
			return !"uuid".equals(name);
		}
		if (declaringClass == Amount.class) {
			if ("unitPlural".equals(name)) {
				return true;
			}
			if ("foodPlural".equals(name)) {
				return true;
			}
			
			return false;
		}
		// A Fraction of 3/4 is written as {"numerator":3,"denominator":4}, the shape
		// MenuJsonSerialization reads back.
		if (declaringClass == Fraction.class) {
			return !("numerator".equals(name) || "denominator".equals(name));
		}
		if (declaringClass == Food.class) {
			return !"uuid".equals(name);
		}
		if (declaringClass == Descriptor.class) {
			if ("themeId".equals(name)) {
				return true;
			}
			if ("parentId".equals(name)) {
				return true;
			}

			return false;
		}
		if (declaringClass == Recipe.class) {
			return false;
		}
		if (declaringClass == Ingredient.class) {
			return false;
		}
		return false;
	}

}
