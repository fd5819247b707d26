/*
 * Holds one shopping-list line for an ingredient: amounts, price, units, brand and nutrient slots.
 * The constructor stores only the ingredient. Every other field starts at its initializer, with
 * new empty Amount and Money objects, new FloatObj boxes and a null-filled nutrient array.
 */
package com.taldelin.cookn.core.util.adjust;

import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.Money;
import com.taldelin.cookn.core.model.Nutrient;

public class ItemListType 
{  
	 FloatObj value = new FloatObj();
	 FloatObj recipeValue = new FloatObj();
	 boolean      accurate = false;    //user touched
	 long         inUid = 0;
	 long         brandUid = 0;
	 long         bulkUnit = 0;
	 long         genericUnit = 0;
	 long 	      unitUid  = 0; 			//new unit user pulled from box 
	 long         cat; 
	 Nutrient[] nutrient = new Nutrient[ShopList.TOTAL_NUTRIENTS];
	 Ingredient ingredient;
	 Amount         bestByAmount = new Amount();
	 Amount         amount = new Amount();
	 Money          dollar = new Money();
	 String         bestBuyString = "";
	 
	 public ItemListType(Ingredient ingredient) {
		 this.ingredient = ingredient;
	 }
	 
}
