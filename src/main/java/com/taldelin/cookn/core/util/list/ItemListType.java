package com.taldelin.cookn.core.util.list;

import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.Money;
import com.taldelin.cookn.core.model.Nutrient;

/**
 * This is information placed into the item list.
 */
public class ItemListType
{
	/**
	 * value
	 */
	float value;

	/**
	 * recipe value.
	 */
	float recipeValue;

	/**
	 * Set elsewhere; nothing shown here reads or writes it.
	 */
	boolean accurate;

	/**
	 * Unique id carried with the list entry.
	 */
	long inUid;

	/**
	 * brand  uid.
	 */
	long brandUid;

	/**
	 * bulk unit
	 */
	long bulkUnit;

	/**
	 * generic unit
	 */
	long genericUnit;

	/**
	 * unit uid.
	 */
	long unitUid;

	/**
	 * category.
	 */
	long cat;

	/**
	 * Food Item id
	 */
	long foodItemId;

	/**
	 * nutrients.
	 */
	Nutrient nutrient[] = new Nutrient[15];

	/**
	 * amount.
	 */
	Amount amount = new Amount();

	/**
	 * amount best by
	 */
	Amount bestByAmount = new Amount();

	/**
	 * best buy string
	 */
	String bestBuyString = "";

	/**
	 * price.
	 */
	Money dollar = new Money();

	/**
	 * ingredient
	 */
	Ingredient ingredient;

}
