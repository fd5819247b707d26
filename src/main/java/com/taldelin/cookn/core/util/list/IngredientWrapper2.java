package com.taldelin.cookn.core.util.list;

import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.Money;
import com.taldelin.cookn.core.model.Nutrient;
import com.taldelin.cookn.core.model.VolumeWeightConversion;

/**
 * wrapper to put high level information about the ingredient into one 
 * common place. 
 */
public class IngredientWrapper2
{
	/**
	 *  name of the ingredient
	 */
	String name = "";

	/**
	 *  volume to weight conversion
	 */
	VolumeWeightConversion vwc[];

	/**
	 *  volume to weight conversion single serve
	 */
	double singleVolumeConversion;

	/**
	 * conversion volume to weight.
	 */
	long singleVolumeUnit;

	/**
	 * volume or weight conversion, weight unit
	 */
	double singleWeightConversion;

	/**
	 * weight conversion
	 */
	long singleWeightUnit;

	/**
	 * price.
	 */
	Money dollar;

	/**
	 * size of a package.
	 */
	float packageSize;

	/**
	 * size of package unit.
	 */
	long packageUnit;

	/**
	 * divide package
	 */
	boolean dividePackage = false;

	/**
	 * bulk unit.
	 */
	long bulkUnit;

	/**
	 * how much to serve.
	 */
	float serve;

	/**
	 * unit for serving
	 */
	long serveUnit = 0;

	/**
	 * nutrient portion.
	 */
	Nutrient nutrient[] = new Nutrient[15];

	/**
	 * unique id
	 */
	long uid;

	/**
	 * quantity.
	 */
	float quantity;

	/**
	 *  the ingredient for this wrapper
	 */
	Ingredient ingredient;

	/**
	 * is this perishable.
	 */
	boolean isPerishable = false;

	/**
	 * unit id for this bulk wrapper
	 */
	long unitId;

	/**
	 * the brand for this wrapper
	 */
	Brand brand;

	/**
	 *  Get a wrapper from the ingredient
	 * @param ing the ingredient 
	 * @return the wrapper
	 */
	public static IngredientWrapper2 getWrapper(Ingredient ing)
	{
		// Unlike IngredientWrapper, this does no null checks: a null ingredient, amount or
		// quantity throws.
		IngredientWrapper2 iw = new IngredientWrapper2();
		iw.ingredient = ing;
		iw.brand = ing.getBrand();
		iw.quantity = ing.getAmount().getQuantity().floatValue();
		return iw;
	}
}
