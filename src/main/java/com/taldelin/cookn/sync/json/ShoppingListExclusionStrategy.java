/*
 * Gson exclusion strategy that trims shopping list items to a compact JSON form. It drops the
 * nutrient and brand classes entirely and keeps only identifying or quantity fields of persisted
 * entities, ingredients, foods, units and fractions.
 */
package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.core.model.AbstractPersistable;
import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.NutritionDailyVaue;
import com.taldelin.cookn.core.model.ShoppingList;
import com.taldelin.cookn.core.model.ShoppingListNutrient;
import com.taldelin.cookn.core.model.Unit;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import org.apache.commons.lang.math.Fraction;

/**
 * Exclusion strategy to generate custom JSON representation of a shopping list
 * item object.
 *  
 */
public class ShoppingListExclusionStrategy implements ExclusionStrategy {

	@Override
	public boolean shouldSkipClass(Class<?> cls) {
		return (cls.equals(NutritionDailyVaue.class) || cls.equals(ShoppingListNutrient.class)
				|| cls.equals(Brand.class));
	}

	@Override
	public boolean shouldSkipField(FieldAttributes f) {
		Class<?> declaringClass = f.getDeclaringClass();
		String name = f.getName();
		
		// Branches compare the field's declaring class by identity, so an inherited field is
		// judged by the class that declares it; for example, every subclass keeps the uuid
		// declared in AbstractPersistable and loses that class's other fields.
		if (declaringClass == AbstractPersistable.class) {
			return !"uuid".equals(name);
		} else if (declaringClass == Ingredient.class) {
			return !"amount".equals(name) && !"food".equals(name); 
		} else if (declaringClass == Food.class) {
			return !"name".equals(name) && !"uuid".equals(name);
		} else if (declaringClass == Unit.class) {
			return !"uuid".equals(name);
		} else if (declaringClass == Fraction.class) {
			return !"numerator".equals(name) && !"denominator".equals(name);
		} else if (declaringClass == Amount.class) {
			// Amount and ShoppingList use a deny list that drops only the named fields, while the
			// earlier branches keep only the named fields.
			return "unitPlural".equals(name) || "foodPlural".equals(name);
		} else if (declaringClass == ShoppingList.class) {
			return "dailyVal".equals(name);  
		} else {
			return false;
		}
	}

}
