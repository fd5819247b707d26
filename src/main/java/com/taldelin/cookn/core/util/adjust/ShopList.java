/*
 * Builds a shopping list from a menu or recipe. Ingredients are gathered first: menus are
 * flattened and nested recipes are crunched recursively. Each quantity is scaled by the multiplier
 * and servings, converted into its brand's package unit, and merged by food, brand and unit.
 * showTotal then assigns closest-size brands, computes per-day nutrients and an accuracy
 * percentage, merges same-brand items, and formats package counts, prices and amounts;
 * processItems copies those results onto the ingredients as ShoppingListItems. These passes must
 * run in that order, because each reads fields the previous one wrote on the shared ItemListType
 * objects. The instance also keeps state between calls (the last multiplier, the accuracy and
 * recursion counters that are never reset), and its public helpers reuse the same unit walk and
 * fraction search to convert or restate single amounts.
 */
package com.taldelin.cookn.core.util.adjust;

import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.Menu;
import com.taldelin.cookn.core.model.Money;
import com.taldelin.cookn.core.model.Nutrient;
import com.taldelin.cookn.core.model.NutrientType;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.ShoppingListItem;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.model.UnitType;
import com.taldelin.cookn.core.model.VolumeWeightConversion;
import com.taldelin.cookn.core.service.BrandService;
import com.taldelin.cookn.core.service.MenuPlannerService;
import com.taldelin.cookn.core.service.RecipeService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.UnitsService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.math.Fraction;
import org.eclipse.core.runtime.IProgressMonitor;

@SuppressWarnings("all")
public class ShopList
{
	/**
	 * Number of nutrient slots kept per item; slot i holds the nutrient whose type id is i+1,
	 * which is how addNutrientInfo and computeNutrition look types up by index plus one.
	 */
	public static final int TOTAL_NUTRIENTS = 15;
	/**
	 * Counts nested-recipe expansions made by crunchRecipe over this instance's whole life; it is
	 * never reset, so once it passes 100000 no further nested recipes are expanded, even in later
	 * crunch calls.
	 */
	private int recursiveCrashProtection;
	/**
	 * Per recipe id, how often crunchRecipe has expanded a nested recipe while crunching that
	 * recipe; a nested recipe whose own entry has reached 10 is skipped. Like the counter above,
	 * it persists across calls.
	 */
	private Map<Long, Integer> recipeIds;
	
	/**
	 * Conversion helper built once from every unit known at construction; unit conversions,
	 * closest-brand lookups and unit lookups by id all go through it.
	 */
	private UnitCruncher cruncher;
	/**
	 * Multiplier of the latest crunchRecipe call; addListItem divides every price by it, so a list
	 * scaled by 2 reports the price of one batch.
	 */
	private float mutiply_Global = 1;
	/**
	 * Percentage of items with food ids whose nutrition came from a usable serving size, written
	 * by addNutrientInfo and read by getAccuracyValue.
	 */
	private float accuracyValue;
	
	/**
	 * Loads the full unit list through the service factory, so the units service must be available
	 * before a ShopList is created.
	 */
	public ShopList()
	{
		recursiveCrashProtection = 0;
		recipeIds = new HashMap<Long, Integer>();
		
		UnitsService unitService = ServiceFactory.getInstance().getUnitsService();
		this.cruncher = new UnitCruncher(unitService.findAllUnits().toArray(new Unit[0]));
		this.accuracyValue = 0;
	}

	//
	// Builds the shopping list for a menu or a recipe, computing package
	// amounts, prices and nutrition for each item.
	//
	public Vector<ShoppingListItem> crunch(Descriptor recipe, boolean haveParent, int multiply, int serves, 
			boolean dividePackage, boolean onlyPerishables, boolean divideNutrients,
			int numberOfDays, boolean abbreviate, boolean fractions,
			IProgressMonitor monitor)
	{
		// Check menu
		Vector<ItemListType> items = new Vector<ItemListType>();
		
		// Menus and recipes take different paths: a menu is flattened into one recipe and totalled
		// inside crunchMenu, while any other kind of Descriptor leaves items empty and yields an
		// empty list.
		if (recipe instanceof Menu)
		{
			items = crunchMenu((Menu)recipe, haveParent, multiply, serves, dividePackage, onlyPerishables, divideNutrients, numberOfDays, abbreviate, fractions, monitor);
			
			// Every cancellation check returns an empty list rather than partial results, so a
			// caller cannot tell a cancelled run from an empty one by the result alone.
			if (monitor != null && monitor.isCanceled())
			{
				return new Vector<ShoppingListItem>();
			}
			
			// For menus, showTotal has already run inside crunchMenu.
			if (monitor != null && monitor.isCanceled())
			{
				return new Vector<ShoppingListItem>();
			}
		}
		else if (recipe instanceof Recipe)
		{
			if (monitor != null && monitor.isCanceled())
			{
				return new Vector<ShoppingListItem>();
			}
			
			// crunchRecipe appends into the vector it is given and returns that same vector, so
			// items also collects the ingredients of nested recipes.
			items = crunchRecipe((Recipe)recipe, haveParent, multiply, serves, dividePackage, onlyPerishables, items);

			if (monitor != null && monitor.isCanceled())
			{
				return new Vector<ShoppingListItem>();
			}
			
			// showTotal must run before processItems: it merges duplicates, assigns brands and
			// fills amount, bestBuyString, nutrients and price on each item, which processItems
			// then copies out.
			showTotal(items, haveParent, divideNutrients, serves, numberOfDays, abbreviate, fractions, dividePackage, monitor);
			
			if (monitor != null && monitor.isCanceled())
			{
				return new Vector<ShoppingListItem>();
			}
		}

		return processItems(items);
	}


	//
	// Menu Crunch
	//
	private Vector<ItemListType> crunchMenu(Menu menu, boolean haveParent, int multiply, int serves, 
			boolean dividePackage, boolean onlyPerishables, boolean divideNutrients,
			int numberOfDays, boolean abbreviate, boolean fractions,
			IProgressMonitor monitor)
	{
		// A menu is treated as one recipe serving 1 built from all its ingredients, nested menus
		// included, and it is totalled here so that crunch does not total it a second time.
		Vector<ItemListType> items = new Vector<ItemListType>();
		
		if (monitor != null && monitor.isCanceled())
		{
			return new Vector<ItemListType>();
		}

		Vector<Ingredient> ingredients = new Vector<Ingredient>();
		// Nested menus are expanded into this list; ingredients naming recipes stay as
		// recipe-descriptor ingredients for crunchRecipe to expand.
		ingredients = getMenuIngredients(menu, ingredients);
		
		if (monitor != null && monitor.isCanceled())
		{
			return new Vector<ItemListType>();
		}
		
		// Because this recipe serves 1, with haveParent set the ratio in crunchRecipe becomes
		// multiply times serves, e.g. multiply 2 and serves 4 give 8.
		Recipe recipe_copy = new Recipe();
		recipe_copy.setIngredients(ingredients);
		recipe_copy.setServes(1);
		
		items = crunchRecipe(recipe_copy, haveParent, multiply, serves, dividePackage, onlyPerishables, items);
		
		showTotal(items, haveParent, divideNutrients, serves, numberOfDays, abbreviate, fractions, dividePackage, monitor);
		
		return items;
	}

	/**
	 * Walks a menu depth first, appending to and returning the given vector: an ingredient with
	 * both food and amount is kept as is, one naming an existing recipe is kept for later
	 * expansion, and one naming a menu is expanded in place. Ingredients matching none of these
	 * are dropped.
	 */
	private Vector<Ingredient> getMenuIngredients(Menu menu, Vector<Ingredient> ingredients)
	{
		RecipeService recipeService = ServiceFactory.getInstance().getRecipeService();
		MenuPlannerService menuService = ServiceFactory.getInstance().getMenuPlannerService();
		
		for(Ingredient ing : menu.getIngredients())
		{
			if (ing.getFood() != null && ing.getAmount() != null)
			{
				ingredients.add(ing);
			}
			else if (ing.getRecipeDescriptor() != null)
			{
				RecipeDescriptor desc = ing.getRecipeDescriptor();
				// The recipe lookup comes before the menu lookup, so an id found as a recipe is
				// never treated as a menu.
				Recipe recipeIngredient = recipeService.findRecipe(desc.getId());
				if (recipeIngredient != null)
				{
					ingredients.add(ing);
				}
				else
				{
					Menu menuIngredient = menuService.getMenu(desc.getId());
					if (menuIngredient != null)
					{
						ingredients = getMenuIngredients(menuIngredient, ingredients);
					}
				}
			}
		}
		
		return ingredients;
	}

	/**
	 * Turns computed items into ShoppingListItems: the item's amount replaces the ingredient's own
	 * amount, and the item's brand, when found, is reloaded and given the package text as its name
	 * plus the item's nutrients and price. Items without a food are left out.
	 */
	private Vector<ShoppingListItem> processItems(Vector<ItemListType> items)
	{
		//
		// Gather ingredient information using the computed amount
		//
		Vector<ShoppingListItem> shopIngredients = new Vector<ShoppingListItem>();
		for(ItemListType item : items)
		{
			Ingredient ingredient = item.ingredient;
			// This writes into the Ingredient object the item refers to, which comes from the
			// recipe or menu that was crunched.
			ingredient.setAmount(item.amount);

			float value = 0;
			if (ingredient.getAmount() != null && ingredient.getAmount().getQuantity() != null)
			{
				try
				{
					// value is the numeric quantity; a quantity string Fraction cannot parse, such
					// as the '?' set when a conversion fails, counts as 1.
					value = Fraction.getFraction(ingredient.getAmount().getQuantityString().trim()).floatValue();
				}
				catch (NumberFormatException e)
				{
					value = 1;
				}
			}

			BrandService bs = ServiceFactory.getInstance().getBrandService();
			Brand brand = bs.findBrand(item.brandUid);
			if (brand != null)
			{
				// The brand's name now carries the formatted package text, for example 'Flour, 2
				// bags', rather than the brand's stored name.
				brand.setName(item.bestBuyString);

				// addNutrientInfo gave every item with an ingredient a full array of
				// TOTAL_NUTRIENTS entries, so all of them are copied here.
				Nutrient[] tempNutrients = item.nutrient;
				ArrayList<Nutrient> nutrients = new ArrayList<Nutrient>();

				for (Nutrient nutrient : tempNutrients)
				{
					nutrients.add(nutrient);
				}
				brand.setNutrients(nutrients);
				brand.setPrice(item.dollar);
				ingredient.setBrand(brand);
			}

			ShoppingListItem shopIngredient = new ShoppingListItem();
			shopIngredient.setIngredient(ingredient);
			shopIngredient.setValue(value);
			
			
			//
			// only show items which have foods
			//
			if (ingredient.getFood() != null)
			{
				shopIngredients.add(shopIngredient);
			}
		}
		return shopIngredients;
	}
	
	/**
	 * Runs the two finishing passes in order: addNutrientInfo first, which can shrink items by
	 * merging same-brand entries, then addListItem on each remaining item. The monitor is given
	 * items.size()+3 units after merging, but only one unit per item is reported here.
	 */
	private void showTotal(Vector<ItemListType> items, boolean haveParent,
			boolean divideNutrients, int menuSize, int numberOfDays,
			boolean abbreviate, boolean fractions, boolean dividePackage,
			IProgressMonitor monitor)
	{
		addNutrientInfo(items, haveParent, divideNutrients, menuSize, numberOfDays);

		int i=0;
		
		if (monitor != null)
		{
			monitor.beginTask("Adding Ingredient Data... Please Wait!", items.size() + 3);
		}

		for (ItemListType item : items)
		{			
			if (monitor != null)
			{
				monitor.worked(1);
			}
			// addListItem receives the fractions flag as its format flag; with fractions false it
			// only formats nutrients and leaves amount, package text and price unset.
			ItemListType temp = addListItem(item, true, abbreviate, fractions, dividePackage, monitor);
			// Replacing an element with set does not change the vector's structure, so the
			// for-each iterator over items stays valid.
			items.set(i++, temp);
		}
	}

	//
	// Add Method
	//
	private ItemListType addListItem(ItemListType item, boolean haveIt, boolean abbreviate, boolean format, boolean dividePackage, IProgressMonitor monitor)
	{
		// Items without a food come back untouched; processItems leaves them out of the final list
		// anyway.
		if (item.ingredient.getFood() == null)
		{
			return item;
		}
		
		// value holds the amount in the bulk (package) unit and recipeValue the amount in the
		// recipe's own unit; a value of -1 marks a failed conversion.
		FloatObj value = item.value;
		FloatObj recipeValue = item.recipeValue;
		long brandUid = item.brandUid;
		long bulkUnit = item.bulkUnit;
		long unit = item.unitUid;
		String finalString = "";
		float finalPrice = 0;
		float dollar = 0;

		// A fresh IngredientType is filled from the item's brand when it has one, else from the
		// food's own or default brand, giving package size, units, price and the divide flag.
		IngredientType ingredient = new IngredientType(item.ingredient);
		if (ingredient.ingredient != null && ingredient.ingredient.getFood() != null && ingredient.ingredient.getFood().getName() != null)
		{
			if (monitor != null)
			{
				monitor.setTaskName(ingredient.ingredient.getFood().getName());
			}
		}
		if (brandUid != 0)
		{
			ingredient = getIngredientType(ingredient, brandUid, dividePackage);
		}
		else
		{
			ingredient = getIngredientType(ingredient, item.ingredient.getFood(), dividePackage);
		}

		Nutrient[] nutrients = item.nutrient;
		// Nutrient quantities become display text: '*' when the item is not accurate, a proper
		// fraction above 0.2, a value rounded to one decimal and then shown as a fraction between
		// 0.02 and 0.2, and unchanged at 0.02 or below. For example 0.15 rounds to 0.2 and shows
		// as 1/5.
		for (int i = 0; i < nutrients.length; i++)
		{
			Nutrient newNutrient = nutrients[i];

			if (item.accurate == false && newNutrient != null && newNutrient.getQuantity() != null)
			{
				// "*" marks that the relationship between this food and its nutrients is not accurate
				newNutrient.setQuantityString("*");
			}
			else if (newNutrient != null && newNutrient.getQuantity() != null)
			{
				float nutValue = newNutrient.getQuantity().floatValue();
				if (nutValue * 100 > 1)
				{
					if (nutValue * 100 > 20)
					{
						newNutrient.setQuantityString(Fraction.getFraction(nutValue).toProperString());
					}
					else if (nutValue * 100 > 2)
					{
						DecimalFormat df = new DecimalFormat("########.#");
						double newValue = 0;

						String temp = df.format(nutValue);
						// DecimalFormat follows the default locale, which may print a comma as the
						// decimal separator; swapping it for a dot lets Double parse the text.
						if (temp.contains(","))
						{
							temp = temp.replaceAll(",", ".");
							newValue = new Double(temp);
						}
						else
						{
							temp = df.format(nutValue);
							newValue = new Double(temp);
						}
						newNutrient.setQuantityString(Fraction.getFraction(newValue).toProperString());
					}
				}
			}
		}
		
		// Everything from here on runs only when the fractions flag is set.
		if (format)
		{
			String tempBestBuyString = "";
			
			// tempValue is the amount in package units times the package size; a negative product,
			// as when value is -1, falls back to value alone. It only decides whether a unit name
			// is plural.
			double tempValue = value.value * ingredient.packageSize;
			if (tempValue < 0)
			{
				tempValue = value.value;
			}
			// A bulk unit of -1 takes a short path: the package text is only the rounded count, or
			// '[none]' when there is neither a bulk unit nor a brand.
			if (bulkUnit == -1)
			{
				bulkUnit = ingredient.bulkUnit;
				
				// If simple case
				if (ingredient.bulkUnit != 0)
				{
					tempBestBuyString = formatNumber(value.value, ingredient.packageSize, ingredient.dividePackage);
				}
				else if (brandUid != 0)
				{
					tempBestBuyString = formatNumber(value.value, ingredient.packageSize, ingredient.dividePackage);
				}
				else
				{
					tempBestBuyString = "[none]";
				}
			}
			else
			{
				String ingredientName = "";
				finalString = "";
				
				// The label prefers the loaded brand name when the item has a nonzero package
				// count; otherwise it uses getName with item.inUid when that is set, and else the
				// brand name as loaded, which may be empty.
				ingredientName = !ingredient.name.isEmpty() && value.value != 0 ? ingredient.name
					: item.inUid != 0 ? getName(tempValue > 1.0 || item.bulkUnit != 0 && !isGeneric(item.bulkUnit) ? true : false, 
						item.bulkUnit != 0 && isGeneric(item.bulkUnit) ? true : false,
						item.inUid) : ingredient.name;

				// With no package size there is nothing to round to, so the count text is a single
				// space that the later trim removes.
				if (ingredient.packageSize == 0)
				{
					finalString = " ";
				}
				else
				{
					UnitsService us = ServiceFactory.getInstance().getUnitsService();
					// The amount is converted from the recipe unit to the package unit before
					// rounding to whole packages; when the conversion reports -1, the unconverted
					// value is rounded instead.
					float val = this.cruncher.convertToBulkUnit(value, us.findUnit(ingredient.unitId), us.findUnit(ingredient.packageUnit), ingredient);
										
					if (val != -1)
					{
						finalString = formatNumber(val, ingredient.packageSize, ingredient.dividePackage);
					}
					else
					{
						finalString = formatNumber(value.value, ingredient.packageSize, ingredient.dividePackage);
					}
				}
				
				String packageUnit = "";
				String packageUnitName = "";
				packageUnit = ingredient.packageUnit != 0 ? " " : "";
				// The package unit name is plural when value times package size exceeds 1, and its
				// abbreviation replaces it whenever abbreviate is set.
				packageUnitName = ingredient.packageUnit != 0 ? getName(value.value*ingredient.packageSize > 1 ? true : false, 
					ingredient.packageUnit, abbreviate) : "";

				// Produces text such as 'Flour, 3 bags'; the comma is added only when a name is
				// present.
				StringBuilder sb = new StringBuilder();
				sb.append(ingredientName);
				if (!sb.toString().isEmpty())
				{
					sb.append(", ");
				}	
				sb.append(finalString.trim()).append(packageUnit).append(packageUnitName);
				tempBestBuyString = sb.toString();
			}

			// The price is the number of whole packages times the brand price, divided by the
			// multiplier, because the rounded count is divided back by the package size. For
			// example value 7 with package size 3 rounds to 9, which is 3 packages; at 2.50 each
			// and multiply 1 that gives 7.50.
			if (ingredient.packageSize != 0 && !finalString.equals("-1"))
			{
				String valueString = formatNumber(value.value, ingredient.packageSize, ingredient.dividePackage);
				Double newValue = 0.00;
				try {
					// A blank count counts as 0, and text that cannot be parsed leaves the price
					// at 0; commas become dots for locales that print them.
					newValue = new Double(valueString.isEmpty() ? "0" : valueString.replace(",", "."));
				}
				catch (Exception e) {}

				dollar = newValue.floatValue();
				dollar = dollar / (ingredient.packageSize != 0 ? ingredient.packageSize : 1);
				finalPrice = (float) (dollar * ingredient.dollar);
				finalPrice = finalPrice / mutiply_Global;
			}
			else
			{
				// -1 for both marks the price as unknown; it is still stored, rounded to two
				// places, in item.dollar.
				finalPrice = -1;
				dollar = -1;
			}

			Amount amount = new Amount();
			UnitsService us = ServiceFactory.getInstance().getUnitsService();
			Unit bulkUnitUnit = us.findUnit(item.bulkUnit);
			Unit recipeUnit = us.findUnit(unit);
			
			// With no recipe unit, the recipe quantity is written as a plain number with an empty
			// unit, e.g. 1.5 as '1.5', since dividePackage true skips package rounding.
			if (unit == 0)
			{
				amount.setQuantity(Fraction.getFraction(recipeValue.value));
				amount.setQuantityString(this.formatNumber(recipeValue.value, 1, true));
				amount.setUnit(new Unit());
			}
			else if ((bulkUnit != 0 && value.value != -1) || unit == 0)
			{
				// With a bulk unit and a known bulk value, the amount stays in the recipe unit
				// when bulk and recipe units share a type; otherwise it moves to a generic unit of
				// the bulk unit's type.
				if (bulkUnitUnit.getType() == recipeUnit.getType())
				{
					amount.setQuantity(Fraction.getFraction(recipeValue.value));
					
					Unit amount_unit = us.findUnit(unit);
					amount.setUnit(amount_unit);

					final FloatObj valueUnit = new FloatObj();
					valueUnit.value =  (float)amount.getQuantity().floatValue();
					final LongObj amountUnit = new LongObj();
					amountUnit.value = amount.getUnit().getId();
					// getFraction may move the value to a larger or smaller unit of the same
					// family and returns mixed-number text such as '1 1/2'; the quantity is then
					// reparsed from that text and the unit taken from the updated id.
					String fraction = new String(this.getFraction(valueUnit, amountUnit)).trim();
						
					amount.setQuantityString(fraction);
					amount.setQuantity(Fraction.getFraction(amount.getQuantityString()));
					amount.setUnit(this.cruncher.getUnit(amountUnit.value));					
				}
				else
				{
					// A zero recipe amount borrows the bulk amount; after this both names share
					// one FloatObj, so later writes to recipeValue.value also change item.value.
					if (recipeValue.value == 0)
					{
						recipeValue = value;
					}
					
					long bulkUnitNEW = bulkUnit;
					amount = new Amount();
					
					// isGeneric is false when the bulk unit's name contains a '-'; such a unit is
					// replaced by the first unit of the same type (weight, or else volume) whose
					// name has no '-'.
					if (!isGeneric(bulkUnit))
					{
						//
						// Change the bulkUnit based on recipe units...squze into units of recipe types using big/small conversion.
						//
						if (bulkUnitUnit.getType() == UnitType.WEIGHT) 
						{
							bulkUnitNEW = getFirstNonGenericUnit(UnitType.WEIGHT);
						} 
						else 
						{
							bulkUnitNEW = getFirstNonGenericUnit(UnitType.VOLUME);
						}
						

						// The amount converted is the bulk value when it is nonzero, else the
						// recipe value; a bulk value of -1 skips conversion and keeps the recipe
						// value as it is.
						if (value.value != 0)
						{
							if (value.value != -1) 
							{
								recipeValue.value = this.cruncher.convertToBulkUnit(value, bulkUnitUnit, us.findUnit(bulkUnitNEW),
										ingredient);
							}
						}
						else
						{
							recipeValue.value = this.cruncher.convertToBulkUnit(recipeValue, bulkUnitUnit, us.findUnit(bulkUnitNEW), 
									ingredient);
						}
						
						// -1 from convertToBulkUnit marks a failed conversion, and the quantity
						// then shows as '?'.
						if (recipeValue.value != -1)
						{
							if (!Float.isInfinite(recipeValue.value) &&
									!Float.isNaN(recipeValue.value)) 
							{
								// Fraction.getFraction rejects infinite and NaN values, so those
								// leave the quantity unset.
								amount.setQuantity(Fraction.getFraction((float)(recipeValue.value)));
							}
							Unit amount_unit = us.findUnit(bulkUnitNEW);
							amount.setUnit(amount_unit);
							
							final FloatObj valueUnit = new FloatObj();
							valueUnit.value =  (float)amount.getQuantity().floatValue();
							final LongObj amountUnit = new LongObj();
							amountUnit.value = amount.getUnit().getId();
							
							String fraction = new String(this.getFraction(valueUnit, amountUnit)).trim();
							amount.setQuantityString(fraction);
							amount.setQuantity(Fraction.getFraction(amount.getQuantityString()));
							amount.setUnit(this.cruncher.getUnit(amountUnit.value));									
						}
						else
						{
							amount.setQuantityString("?");
						}
						// When the unit-fraction text parses to 0, the value is instead rounded to
						// one decimal and shown as a proper fraction, e.g. 0.3 as 3/10.
						if (amount.getQuantity() != null && amount.getQuantity().floatValue() == 0 && !Float.isInfinite(recipeValue.value) &&
								!Float.isNaN(recipeValue.value))
						{
							float val = Fraction.getFraction((float)(recipeValue.value)).floatValue();
							
							DecimalFormat df = new DecimalFormat("########.#");
							double newValue = 0;

							String temp = df.format(val);
							if (temp.contains(","))
							{
								temp = temp.replaceAll(",", ".");
								newValue = new Double(temp);
							}
							else
							{
								temp = df.format(val);
								newValue = new Double(temp);
							}	
							
							amount.setQuantityString(Fraction.getFraction(newValue).toProperString());
							amount.setQuantity(Fraction.getFraction(newValue));
						}										
					}
					else
					{
						//
						// This is in a generic unit already
						//
						recipeValue = value;
						
						// The bulk unit is already generic, so the bulk amount is shown directly
						// in it; recipeValue now shares its FloatObj with item.value.
						if (!Float.isInfinite(recipeValue.value) &&
								!Float.isNaN(recipeValue.value)) 
						{
							amount.setQuantity(Fraction.getFraction((float)(recipeValue.value)));
						}
	
						Unit amount_unit = us.findUnit(bulkUnit);
						amount.setUnit(amount_unit);
						
						final FloatObj valueUnit = new FloatObj();
						valueUnit.value =  (float)amount.getQuantity().floatValue();
						final LongObj amountUnit = new LongObj();
						amountUnit.value = amount.getUnit().getId();
						String fraction = new String(this.getFraction(valueUnit, amountUnit)).trim();
						amount.setQuantityString(fraction);
						amount.setQuantity(Fraction.getFraction(amount.getQuantityString()));
						amount.setUnit(this.cruncher.getUnit(amountUnit.value));
						
						if (amount.getQuantity().floatValue() == 0 && !Float.isInfinite(recipeValue.value) &&
								!Float.isNaN(recipeValue.value))
						{
							float val = Fraction.getFraction((float)(recipeValue.value)).floatValue();
							
							DecimalFormat df = new DecimalFormat("########.#");
							double newValue = 0;

							String temp = df.format(val);
							if (temp.contains(","))
							{
								temp = temp.replaceAll(",", ".");
								newValue = new Double(temp);
							}
							else
							{
								temp = df.format(val);
								newValue = new Double(temp);
							}	
							
							amount.setQuantityString(Fraction.getFraction(newValue).toProperString());
							amount.setQuantity(Fraction.getFraction(newValue));
						}
						
						bulkUnitNEW = bulkUnit;
						amount_unit = us.findUnit(bulkUnitNEW);
						// The generic bulk unit is also recorded on item.bestByAmount.
						item.bestByAmount.setUnit(amount_unit);
					}
					item.amount = amount;
				}
			}
			else
			{
				// Without a bulk unit, or when the bulk conversion failed, the recipe amount is
				// shown in the recipe unit, rescaled by getFraction.
				amount.setQuantity(Fraction.getFraction(recipeValue.value));
				Unit amount_unit = us.findUnit(unit);
				amount.setUnit(amount_unit);
				
				final FloatObj valueUnit = new FloatObj();
				valueUnit.value =  (float)amount.getQuantity().floatValue();
				final LongObj amountUnit = new LongObj();
				amountUnit.value = amount.getUnit().getId();
				String fraction = new String(this.getFraction(valueUnit, amountUnit)).trim();
				amount.setQuantityString(fraction);
				amount.setQuantity(Fraction.getFraction(amount.getQuantityString()));
				amount.setUnit(this.cruncher.getUnit(amountUnit.value));
			}
			item.amount = amount;

			// Strips any '-1' text that a failed count left in the package string.
			if (tempBestBuyString.contains("-1"))
			{
				tempBestBuyString = tempBestBuyString.replace("-1", "");
			}
			item.bestBuyString = tempBestBuyString;				
			
			// The price is rounded to two decimals before being stored as Money; an unknown price
			// stays -1.
			DecimalFormat df = new DecimalFormat("#########.##");
			double newValue = 0;

			String temp = df.format(finalPrice);
			if (temp.contains(","))
			{
				temp = temp.replaceAll(",", ".");
				newValue = new Double(temp);
			}
			else
			{
				temp = df.format(finalPrice);
				newValue = new Double(temp);
			}			
	
			
			item.dollar = new Money(newValue);			
			amount.getQuantity();
		}			
		return item;
	}
	
	/**
	 * Unit name for an item label: the plural name when _plural is set and _generic is not,
	 * falling back to the singular name when no plural is stored; empty text when no unit has the
	 * id.
	 */
	private String getName(boolean _plural, boolean _generic, long _uid)
	{
		String name = "";

		UnitsService us = ServiceFactory.getInstance().getUnitsService();
		final Unit pluralUnit = us.findUnit(_uid);

		if (pluralUnit != null)
		{
			if (_plural && !_generic)
			{
				final String plural = pluralUnit.getPluralName();
				if (plural.isEmpty())
				{
					name = pluralUnit.getName();
				}
				else
				{
					name = plural;
				}
			}
			else
				name = pluralUnit.getName();
		}
		return name;
	}
	
	/**
	 * Unit name for a package count, where abbreviate wins over plural: the abbreviation, else the
	 * plural name (or the singular name if none is stored), else the singular name.
	 */
	private String getName(boolean _plural, long _uid, boolean abbreviate)
	{
		String name = "";

		UnitsService us = ServiceFactory.getInstance().getUnitsService();
		final Unit pluralUnit = us.findUnit(_uid);

		if (pluralUnit != null)
		{
			if (abbreviate)
			{
				name = pluralUnit.getAbbreviation();
			}
			else if (_plural)
			{
				final String plural = pluralUnit.getPluralName();
				if (plural.isEmpty())
				{
					name = pluralUnit.getName();
				}
				else
				{
					name = plural;
				}
			}
			else
				name = pluralUnit.getName();
		}
		return name;
	}	

	/**
	 * Finishes the item list in four passes: assigns the closest-sized brand to unbranded food
	 * items, gives every item a fresh set of TOTAL_NUTRIENTS nutrients and computes them, records
	 * the accuracy percentage, and merges later items into earlier ones with the same brand. items
	 * is rewritten in place with the merged list, so callers see fewer entries.
	 */
	@SuppressWarnings("unchecked")
	private void addNutrientInfo(Vector items, boolean haveParent,boolean divideNutrients, int menuSize, int numberOfDays)
	{
		// Getting the best closest packageSize and its UID
		//
		IngredientType ingredient = null;
		int i;
		LongObj bestBrandUid = new LongObj();
		LongObj bestBulkUnit = new LongObj();
		// Only items that have a food id but no brand get one here; an item whose loaded
		// ingredient has no name keeps brand 0.
		for (i = 0; i < items.size(); i++)
		{
			// Never add a brand to this object if there is no food....
			if (((ItemListType)items.get(i)).brandUid == 0 && 
				((ItemListType)items.get(i)).inUid != 0)
			{
				ingredient = new IngredientType(((ItemListType)items.get(i)).ingredient);
				if (ingredient.name != null && !ingredient.name.isEmpty())
				{
					bestBrandUid.value = ingredient.uid;
					bestBulkUnit.value = ((ItemListType) items.get(i)).bulkUnit;
					
					// findClosestSizeBrand reads the needed amount and writes the chosen brand id
					// and bulk unit into the LongObj holders; only the brand id is copied onto the
					// item.
					this.cruncher.findClosestSizeBrand(((ItemListType) items.get(i)).value, ingredient.name, 
							bestBrandUid, bestBulkUnit, false, false, false, false, ingredient);
					ingredient = getIngredientType(ingredient, bestBrandUid.value, false);
					((ItemListType) items.get(i)).brandUid = bestBrandUid.value;
				}
				else
				{
					((ItemListType) items.get(i)).brandUid = 0;
				}
			}
		}

		BrandService nutService = ServiceFactory.getInstance().getBrandService();
		// This replaces any nutrient array crunchRecipe took from the brand; each slot starts as a
		// new Nutrient whose type is looked up by slot plus one.
		for (int j = 0; j < items.size(); j++)
		{
			if (((ItemListType)items.get(j)).ingredient != null)
			{
				((ItemListType)items.get(j)).nutrient = new Nutrient[TOTAL_NUTRIENTS];
				for(i=0;i<TOTAL_NUTRIENTS;i++)
				{
					((ItemListType)items.get(j)).nutrient[i] = new Nutrient();
					((ItemListType)items.get(j)).nutrient[i].setType(nutService.findNutrientTypeByID(i+1));
				}
			}
		}
		int correctlyAnalyzed = 0;
		// computeNutrition marks an item accurate only when its serving conversion succeeds, and
		// only then overwrites its nutrients.
		for (i = 0; i < items.size(); i++)
		{
			computeNutrition((ItemListType)items.get(i), haveParent, divideNutrients, menuSize, numberOfDays);
			
			if (((ItemListType)items.get(i)).accurate)
			{
				correctlyAnalyzed++;
			}
		}
		
		final ItemListType[] totalItems = (ItemListType[])items.toArray(new ItemListType[0]);
		int total_items = 0;
		for (final ItemListType type : totalItems)
		{
			if (type.ingredient != null && type.ingredient.getFood() != null && type.ingredient.getFood().getId() != null)
			{
				total_items++;
			}
		}
		// Example: 3 accurate items out of 4 with food ids gives 75.0. The division runs in float,
		// so with no food ids it yields NaN or infinity instead of throwing.
		accuracyValue = (float)(100 * correctlyAnalyzed)/total_items;
		
		UnitsService us = ServiceFactory.getInstance().getUnitsService();
		Vector cleanedItems = new Vector();
		// Each item is compared with every earlier one in the original order. A match needs the
		// same nonzero brand and a known value (not -1) on both, and then the later item is folded
		// into the earlier one and left out of the cleaned list.
		for(i=0;i<items.size();i++)
		{
			ItemListType item = (ItemListType)items.get(i);
			
			if (i != 0)
			{
				boolean added = false;
				for(int j=0;j<i;j++)
				{
					ItemListType oldItem = (ItemListType)items.get(j);

					if (item.brandUid != 0 && oldItem.brandUid != 0 && item.brandUid == oldItem.brandUid && 
							item.value.value != -1 && oldItem.value.value != -1)
					{
						added = true;
						// With the same bulk unit both amounts add directly. Otherwise the bulk
						// values still add, and recipe amounts add as they are when the recipe
						// units match, or after converting the later bulk value into the earlier
						// item's bulk unit when both bulk units share a type; with differing types
						// the recipe amount is not added.
						if (item.bulkUnit == oldItem.bulkUnit)
						{
							oldItem.recipeValue.value = (float) (oldItem.recipeValue.value + item.recipeValue.value);
							oldItem.value.value = (float) (oldItem.value.value + item.value.value);
						}
						else
						{
							if (item.value.value != -1)
							{
								oldItem.value.value = (float) (oldItem.value.value + item.value.value);
							}
							if (oldItem.unitUid == item.unitUid)
							{
								oldItem.recipeValue.value = (float) (oldItem.recipeValue.value + item.recipeValue.value);
							}
							else
							{
								Unit temp1 = us.findUnit(item.bulkUnit);
								Unit temp2 = us.findUnit(oldItem.bulkUnit);
								if (temp1 != null && temp2 != null && temp1.getType() == temp2.getType())
								{
									IngredientType tempIngredient = new IngredientType(item.ingredient);
									tempIngredient = getIngredientType(tempIngredient, item.ingredient.getFood(), false);

									if (item.brandUid != 0)
									{
										tempIngredient = getIngredientType(tempIngredient, item.inUid, false);
									}
								
									oldItem.recipeValue.value = (float) (oldItem.recipeValue.value + this.cruncher.convertToBulkUnit(item.value, temp1, temp2, tempIngredient));
								}
							}
						}
						
						// Nutrient quantities are summed slot by slot and stored as
						// proper-fraction text; a slot with no quantity on either side is left
						// alone.
						for(int z=0;z<oldItem.nutrient.length;z++)
						{
							Nutrient nut = oldItem.nutrient[z];
							if (nut.getQuantity() == null && item.nutrient[z].getQuantity() == null)
							{
								continue;
							}
							float nutVal = (nut.getQuantity() != null ? nut.getQuantity().floatValue() : 0)
									+ (item.nutrient[z].getQuantity() != null ? item.nutrient[z].getQuantity().floatValue() : 0);
							
							nut.setQuantityString(Fraction.getFraction(nutVal).toProperString());
							oldItem.nutrient[z] = nut;
						}

						// The earlier item's food name becomes a list of distinct names, e.g.
						// 'Milk' and 'Cream' become 'Milk, Cream'; this renames the Food object
						// itself.
						String itemName = oldItem.ingredient.getFood().getName();
						String newName = item.ingredient.getFood().getName();
						if (!itemName.isEmpty() && !newName.isEmpty() && !itemName.equals(newName))
						{
							itemName += ", " +newName;
						}
						oldItem.ingredient.getFood().setName(itemName);
					}
				}
				
				if (!added)
				{
					cleanedItems.add(item);
				}
			}
			else
			{
				cleanedItems.add(item);
			}
		}
		items.clear();
		items.addAll(cleanedItems);
	}
	
	/**
	 * Scales a brand's per-serving nutrients to the amount used and spreads them over
	 * numberOfDays. The amount is converted into the serving unit, first from the recipe amount
	 * and, when that fails, from the bulk amount in the package unit, then divided by the serving
	 * size to give a number of servings. Only a positive result marks the item accurate and
	 * replaces its nutrients.
	 */
	@SuppressWarnings("unchecked")
	private void computeNutrition(ItemListType itemListType, boolean haveParent, boolean divideNutrients, int menuSize, int numberOfDays)
	{
		float nutValueUsed = 0;
		IngredientType ingredient = new IngredientType(itemListType.ingredient);
		
		boolean correct = false;
		BrandService nutService = ServiceFactory.getInstance().getBrandService();
		if (itemListType.brandUid != 0)
		{
			ingredient = getIngredientType(ingredient, itemListType.brandUid, false);
		}
		else
		{
			ingredient = getIngredientType(ingredient, itemListType.ingredient.getFood(), false);
		}
		// A serving size of 0 or -1 means there is no usable serving data; the item stays
		// inaccurate with its blank nutrients.
		float size = ingredient.serve;
		if (size != 0 && size != -1)
		{
			nutValueUsed = this.cruncher.convertToBulkUnit(itemListType.recipeValue, this.cruncher.getUnit(itemListType.unitUid), this.cruncher.getUnit(ingredient.serveUnit), ingredient);
			if (nutValueUsed < 0)
			{
				//
				// Note that measurement for weight or volume cannot be negative...therefore this will work...
				//
				nutValueUsed = this.cruncher.convertToBulkUnit(itemListType.value, this.cruncher.getUnit(ingredient.packageUnit), this.cruncher.getUnit(ingredient.serveUnit), ingredient);
			}
			if (nutValueUsed >= 0)
			{
				// Example: 300 in the serving unit with a serving size of 100 gives 3 servings, so
				// a brand value of 5 per serving becomes 15.
				nutValueUsed = nutValueUsed / size;
				if (nutValueUsed > 0)
				{
					itemListType.accurate = true;
					for (int j = 0; j < TOTAL_NUTRIENTS; j++)
					{
						Nutrient nut = new com.taldelin.cookn.core.model.Nutrient();
						// Each quantity is the number of servings times the brand's per-serving
						// value for that slot, stored as decimal text and typed by slot id plus
						// one.
						nut.setQuantityString(	"" + (nutValueUsed * Fraction.getFraction(ingredient.nutrients[j].getQuantityString()).floatValue()));
						nut.setType(nutService.findNutrientTypeByID(j+1));
						itemListType.nutrient[j] = nut;
						correct = true;
					}
				}
			}
		}
		// Each nutrient is divided by numberOfDays, e.g. 15 over 3 days gives 5; numberOfDays must
		// not be 0, since the resulting infinite or NaN value is rejected by Fraction.getFraction.
		if (correct)
		{
			for (int j = 0; j < TOTAL_NUTRIENTS; j++)
			{
				int NutrientToBeInserted = -1;		
				Nutrient nut = itemListType.nutrient[j];
				Nutrient nutrients[] = itemListType.nutrient;
				
				// The target slot is found by type name, ignoring case, so a nutrient lands in the
				// first slot whose type has the same name.
				for (int i = 0; i < nutrients.length; i++)
				{
					Nutrient newNutrient = nutrients[i];
					if (newNutrient.getType() != null && nut.getType() != null)
					{
						if (newNutrient.getType().getName().equalsIgnoreCase(nut.getType().getName()))
						{
							NutrientToBeInserted = i;
							break;
						}
					}
				}
				
				float nutVal = nut.getQuantity().floatValue();
				nutVal = nutVal / numberOfDays;
				
				nut.setQuantityString(Fraction.getFraction(nutVal).toProperString());
			
				if (NutrientToBeInserted != -1)
				{
					nutrients[NutrientToBeInserted] = nut;
				}
			}
		}
	
		return;
	}

	/**
	 * Expands a recipe into shopping items appended to items, which is also returned. Each
	 * ingredient quantity is scaled, converted to its brand's bulk unit, and either merged into an
	 * existing item with the same food, brand and bulk unit or added as a new one; nested recipes
	 * are crunched recursively into the same vector. The multiplier is stored for later pricing.
	 */
	@SuppressWarnings("unchecked")
	public Vector<ItemListType> crunchRecipe(Recipe recipe, boolean haveParent, int multiply, int serves, 
			boolean dividePackage, boolean onlyPerishables,
			Vector<ItemListType> items)
	{
		UnitsService us = ServiceFactory.getInstance().getUnitsService();
		int NUM_INGREDIENTS = 0;
		Ingredient[] ingred = null;
		
		FloatObj quantity = new FloatObj();
		// ratio scales every quantity: it is multiply, times serves over the recipe's own servings
		// when haveParent is set. For example multiply 2, serves 6 and a recipe serving 4 give 3.
		float ratio = multiply;
		mutiply_Global = multiply;
		
		int routineSize = 1;
		if (haveParent)
		{
			routineSize = serves;
		}
		else
		{
			routineSize = recipe.getServes();
		}
		if (routineSize < 1)
			routineSize = 1;

		// Zero or negative serves on either side leave the ratio at multiply.
		if (haveParent == true && serves != 0 && recipe.getServes().intValue() > 0 && serves > 0)
		{
			ratio *= (float)serves / (float)recipe.getServes().intValue();
		}

		NUM_INGREDIENTS = recipe.getIngredients() != null ? recipe.getIngredients().size() : 0;	
		if (NUM_INGREDIENTS > 0)
		{
			ingred = recipe.getIngredients().toArray(new Ingredient[0]);
		}

		for (int i = 0; i < NUM_INGREDIENTS; i++)
		{
			long ingredUid = 0;
			long brandUid = 0;
			
			if (ingred[i] != null)
			{
				Ingredient ing_temp = ingred[i];
				IngredientType ingredient = new IngredientType(ing_temp);

				//
				// If the quantity is 0 assume it is one
				//
				if (ingredient.quantity == 0)
				{
					quantity.value = 1;
				}
				else
				{
					quantity.value = ingredient.quantity;
				}
				if (quantity.value == -1)
				{
					quantity.value = 1;
				}
				
				// Quantities of 0 and -1 have both been turned into 1 before scaling; a quantity
				// of 1/2 at ratio 3 becomes 1.5.
				quantity.value = quantity.value * ratio;

				// An ingredient with no food that names a recipe is crunched as a whole recipe,
				// using the same multiply and serves rather than the ingredient's own quantity.
				if (ingredient.ingredient.getFood() == null && ingredient.ingredient.getRecipeDescriptor() != null)
				{
					// Nested recipes are crunched recursively, with a guard against endless recursion
					if (recursiveCrashProtection++ < 100000) {
						// A nested recipe is skipped once its id has been counted 10 times; the
						// count raised here belongs to the recipe currently being crunched and
						// starts at 0 on its first nesting.
						if (!recipeIds.containsKey(ingredient.ingredient.getRecipeDescriptor().getId()) || 
								(recipeIds.get(ingredient.ingredient.getRecipeDescriptor().getId()).intValue()) < 10) {
							RecipeDescriptor desc = ingredient.ingredient.getRecipeDescriptor();
							RecipeService recipeService = ServiceFactory.getInstance().getRecipeService();

							if (recipeIds.containsKey(recipe.getId()))
							{
								recipeIds.put(recipe.getId(), recipeIds.get(recipe.getId()).intValue()+1);
							}
							else
							{
								recipeIds.put(recipe.getId(), 0);
							}
							
							// The nested recipe's items go into the same vector, so they merge
							// with this recipe's items.
							crunchRecipe(
									recipeService.findRecipe(desc.getId()), haveParent, multiply, serves, dividePackage, onlyPerishables, items);
						}
					}
				} 
				else
				{
					// A brand on the ingredient takes priority over its food: only one of brandUid
					// and ingredUid is set, and ingredUid stays 0 for branded ingredients.
					if (ingred[i].getBrand() != null && ingred[i].getBrand().getId() != null)
					{
						brandUid = (ingred[i].getBrand().getId()).longValue();
					}
					else if (ingred[i].getFood() != null && ingred[i].getFood().getId() != null)
					{	
						ingredUid = (ingred[i].getFood().getId()).longValue();
					}

					if (ingredUid != 0)
					{
						ingredient = getIngredientType(ingredient, ingredient.ingredient.getFood(), dividePackage);
					}
					else
					{
						ingredient = getIngredientType(ingredient, brandUid, dividePackage);
					}
			
					// An empty loaded name means no brand data was found; such ingredients become
					// the placeholder items at the end of the loop.
					if (ingredient.name != null && !ingredient.name.isEmpty())
					{			
						// With onlyPerishables set, ingredients whose brand group is not
						// perishable are skipped entirely.
						if (onlyPerishables == false || (onlyPerishables && ingredient.isPerishable)) 
						{
							float val = -1;
							// When the recipe unit is generic or absent and no brand was loaded,
							// the first of the food's brands that is flagged to divide packages is
							// loaded and its id used.
							Unit temp = getGenericUnit(ingredient);
							Brand freshBrand = null;
							if (temp != null && ingredient.brand == null)
							{
								//
								// Get the Divide
								//
								Object[] objs = getFreshBrand(ingredient, dividePackage);
								if (objs[1] != null)
								{
									ingredient = (IngredientType) objs[0];
									freshBrand = (Brand) objs[1];
									brandUid = freshBrand.getId().longValue();
								}
							}
							else
							{
								freshBrand = ingredient.brand;
								brandUid = freshBrand.getId().longValue();
							}
							if (ingred[i].getBrand() != null && ingred[i].getBrand().getId() != null && temp != null && freshBrand != null)
							{
								Unit recipeUnit = us.findUnit(ingredient.unitId);
								Unit bulkUnit = us.findUnit(ingredient.bulkUnit);
								// val is the scaled quantity in the brand's bulk unit, or -1 when
								// convertToBulkUnit cannot convert it.
								val = this.cruncher.convertToBulkUnit(quantity, recipeUnit, bulkUnit, ingredient);
								brandUid = ingredient.uid;
							}
							else
							{
								Unit recipeUnit = us.findUnit(ingredient.unitId);
								Unit bulkUnit = us.findUnit(ingredient.bulkUnit);
								val = this.cruncher.convertToBulkUnit(quantity, recipeUnit, bulkUnit, ingredient);
							}
							
							Unit recipeUnit = us.findUnit(ingredient.unitId);
							freshBrand = null;
							// A second attempt: with no recipe unit and a failed conversion, a
							// dividing brand is looked up and the conversion is retried with its
							// bulk unit.
							if (val == -1 && recipeUnit == null)
							{
								//
								// Get the Divide
								//
								Object[] objs = getFreshBrand(ingredient, dividePackage);
								if (objs[1] != null)
								{
									ingredient = (IngredientType) objs[0];
									freshBrand = (Brand) objs[1];
									brandUid = freshBrand.getId().longValue();
								}
								else
								{
									freshBrand = null;
								}
							}
	
							if (val == -1 && recipeUnit == null && freshBrand != null)
							{
								Unit bulkUnit = us.findUnit(ingredient.bulkUnit);
								val = this.cruncher.convertToBulkUnit(quantity, recipeUnit, bulkUnit, ingredient);
								brandUid = ingredient.uid;
							}

							// profile is the candidate item for this ingredient line; its unitUid
							// keeps the line's recipe unit.
							ItemListType profile = new ItemListType(ingred[i]);
							
							//
							// Do the last unit this ingredient is listed with...
							//
							if (ingredient.ingredient.getAmount() != null && ingredient.ingredient.getAmount().getUnit() != null && ingredient.ingredient.getAmount().getUnit().getId() != null)
							{
								profile.unitUid = ingredient.ingredient.getAmount().getUnit().getId().longValue();
							}
							// recipeValue is the scaled quantity in the recipe unit; a zero
							// result, as with multiply 0, is forced to 1.
							if (ingredient.quantity != 0)
							{
								profile.recipeValue.value = (float) ingredient.quantity * ratio;
							}
							else
							{
								profile.recipeValue.value = (float) 1 * ratio;
							}
							
							if (profile.recipeValue.value == 0)
							{
								profile.recipeValue.value = 1;
							}

							profile.inUid = ingredUid;
							profile.brandUid = brandUid;					
							Unit genericUnit = getGenericUnit(ingredient);
							if (genericUnit != null)
								profile.genericUnit = genericUnit.getId().longValue();
														
							// The bulk unit is the brand's package unit when the recipe unit is
							// generic or missing, and the recipe unit itself otherwise.
							if (profile.genericUnit != 0)
							{
								profile.bulkUnit = ingredient.bulkUnit;
							}
							else
							{
								profile.bulkUnit = ingredient.unitId;
							}
							
							if (profile.bulkUnit == 0 && ingredient.unitId == 0)
							{
								profile.bulkUnit = ingredient.bulkUnit;
							}
							
							// value is the converted bulk amount for generic units and the plain
							// scaled quantity otherwise.
							profile.value.value = profile.genericUnit != 0 ? val : quantity.value;
							boolean foundIt = false;
							int j;
							
							for (j = 0; j < items.size(); j++)
							{
								ItemListType item = items.get(j);
								Unit temp1 = null;
								Unit temp2 = null;
								// An existing item matches when food id, brand and bulk unit
								// agree, unless this line's bulk value is -1 while the existing
								// one is known. Bulk values add only when this line's is known;
								// recipe amounts add directly for equal recipe units, or after
								// conversion for units of the same type.
								if (!((profile.value.value != -1 || item.value.value != -1) && 
										profile.value.value == -1) && 
										item.ingredient != null && 
										item.ingredient.getFood() != null && 
										ingredUid == item.ingredient.getFood().getId().longValue() && 
										profile.brandUid == item.brandUid && 
										(profile.bulkUnit == item.bulkUnit))
								{
									if (profile.value.value != -1) 
									{	
										item.value.value = item.value.value + profile.value.value;
									} 
									
									if (profile.unitUid == item.unitUid) 
									{
										item.recipeValue.value = (item.recipeValue.value + quantity.value);
									} 
									else if ((temp1 = us.findUnit(profile.unitUid)) != null && (temp2 = us.findUnit(item.unitUid)) != null && temp1.getType() == temp2.getType()) 
									{
										item.recipeValue.value += this.cruncher.convertToBulkUnit(quantity, temp1, temp2, ingredient);
									}
									
									// An existing item that has no recipe unit adopts this line's
									// unit.
									if (profile.unitUid != 0 && item.unitUid == 0)
									{
										item.unitUid = profile.unitUid;
									}
									foundIt = true;
									break;
								}
							}

							/*
							 * If it doesn't exist, add it.
							 */
							if (foundIt == false) 
							{
								if (ingredient.quantity != 0) {
									profile.recipeValue.value = (float) ingredient.quantity * ratio;
								} else {
									profile.recipeValue.value = (float) 1 * ratio;
								}
								if (profile.recipeValue.value == 0)
								{
									profile.recipeValue.value = 1;
									profile.bulkUnit = ingredient.bulkUnit;
								}
								// New items start inaccurate; computeNutrition decides accuracy
								// later.
								profile.accurate = false;
							
								if (ingredient.brand != null)
								{
									// The brand's nutrients and group id are copied, though
									// addNutrientInfo later replaces the nutrients with fresh
									// ones.
									profile.nutrient = ingredient.brand.getNutrients().toArray(new Nutrient[0]);
									if (ingredient.brand.getGroup() != null && ingredient.brand.getGroup().getId() != null)
										profile.cat = ingredient.brand.getGroup().getId().longValue();
								}
								profile.ingredient = ingred[i];
								items.add(profile);
							}
						}
					}
					//
					// Temp solution for zero ingredients...
					//
					else
					{
						// Placeholder for an ingredient without brand data: the scaled quantity
						// serves as both amounts, brand and bulk unit are 0, and the item is added
						// without any merging.
						ItemListType item = new ItemListType(ingred[i]);
						item.value.value = quantity.value;
						ItemListType profile = new ItemListType(ingred[i]);
						

						if (ingredient.ingredient.getAmount() != null && ingredient.ingredient.getAmount().getUnit() != null && ingredient.ingredient.getAmount().getUnit().getId() != null)
						{
							profile.unitUid = ingredient.ingredient.getAmount().getUnit().getId().longValue();
						}
						
						//
						// Ignore ingredient quantity
						//
						item.recipeValue.value = quantity.value;
						item.accurate = false;
						item.inUid = ingredUid;
						item.brandUid = 0;
						Unit temp = getGenericUnit(ingredient);
						if (temp != null && temp.getId() != null)
							item.genericUnit = temp.getId().longValue();
						item.bulkUnit = 0;
						item.unitUid = ingredient.unitId;
						item.cat = 0;
						item.ingredient = ingred[i];
						items.add(item);
					}
				}
			}
		}
		return items;
	}

	//
	// Create for Food
	//
	private IngredientType getIngredientType(IngredientType ingredient, Food foodObj, boolean dividePackage)
	{
		//
		// Reset All values initially
		//
		ingredient.wvcs = new ArrayList<VolumeWeightConversion>();
		// Clears the derived fields, then loads brand data: the ingredient's own brand when it has
		// an id, else the food's default brand, else id 0. With a null food only the reset
		// happens, and name and brand keep what they held.
		ingredient.singleVolumeConversion = (double)0;
		ingredient.singleVolumeUnit = 0; //Unit
		ingredient.singleWeightConversion = (double)0;
		ingredient.singleWeightUnit = 0; //Unit
		ingredient.bulkUnit = 0; // Unit
		ingredient.packageSize = 0;
		ingredient.packageUnit = 0; // Unit
		ingredient.dividePackage = false;
		ingredient.serve = 0;
		ingredient.serveUnit = 0; // Unit
		ingredient.dollar = 0;
		for(int i=0;i<14;i++)
		{
			ingredient.nutrients[i] = new Nutrient();
		}

		Food food = foodObj;
		if (food != null)
		{
			if (ingredient.ingredient.getBrand() != null && ingredient.ingredient.getBrand().getId() != null)
			{
				// The brand variant fills this same object in place, so its return value need not
				// be kept.
				getIngredientType(ingredient, ingredient.ingredient.getBrand().getId(), dividePackage);
			}
			else
			{
				if (food.getDefaultBrand() != null)
				{
					getIngredientType(ingredient, food.getDefaultBrand().getId(), dividePackage);
				}
				else
				{
					getIngredientType(ingredient, 0, dividePackage);						
				}
			}
		}
		
		//
		// If it is requested, you can only divide packages...if ingredient is also a brand.
		//
		if (dividePackage)
		{
			// Package division applies only when the ingredient line has a brand, and the flag is
			// also written onto that Brand object.
			if (ingredient.ingredient != null && ingredient.ingredient.getBrand() != null)
			{
				ingredient.ingredient.getBrand().setDivide(true);
				ingredient.dividePackage = true;
			}
		}
 	
		return ingredient;
	}
	
	//
	// Create for brand
	//	
	private IngredientType getIngredientType(IngredientType ingredient, long brandUid, boolean dividePackage)
	{
		//
		// Reset All values initially
		//
		ingredient.wvcs = new ArrayList<VolumeWeightConversion>();
		// Fills ingredient from brand brandUid after clearing the derived fields; when no brand
		// has that id, the cleared values stay and name, uid and brand keep whatever they held.
		ingredient.singleVolumeConversion = (double)0;
		ingredient.singleVolumeUnit = 0; //Unit
		ingredient.singleWeightConversion = (double)0;
		ingredient.singleWeightUnit = 0; //Unit
		ingredient.bulkUnit = 0; // Unit
		ingredient.packageSize = 0;
		ingredient.packageUnit = 0; // Unit
		ingredient.dividePackage = false;
		ingredient.serve = 0;
		ingredient.serveUnit = 0; // Unit
		ingredient.dollar = 0;
		for(int i=0;i<TOTAL_NUTRIENTS;i++)
		{
			ingredient.nutrients[i] = new Nutrient();
		}

		BrandService bs = ServiceFactory.getInstance().getBrandService();
		Brand brand = bs.findBrand(brandUid);
		if (brand != null)
		{
			ingredient.wvcs = new ArrayList<VolumeWeightConversion>();
			ingredient.wvcs.addAll(brand.getVolumeWeightConversions());
			ingredient.name = brand.getName();
			if (brand.getPackageSize() != null && brand.getPackageSize().getUnit() != null)
			{
				// The package unit doubles as the bulk unit that amounts are converted into.
				ingredient.packageUnit = ingredient.bulkUnit = brand.getPackageSize().getUnit().getId().longValue();
			}
			if (brand.getPackageSize() != null && brand.getPackageSize().getQuantity() != null)
			{
				ingredient.packageSize = brand.getPackageSize().getQuantity().floatValue();
			}
			if (brand.getServingSize() != null && brand.getServingSize().getUnit() != null)
			{
				ingredient.serveUnit = brand.getServingSize().getUnit().getId().longValue();
				if (brand.getServingSize().getQuantity() != null)
					ingredient.serve = brand.getServingSize().getQuantity().floatValue();
			}
			if (brand.getServingSize() != null && brand.getServingSize().getQuantity() != null)
			{
				ingredient.serve = brand.getServingSize().getQuantity().floatValue();
			} 

			Iterator<Nutrient> nutrients = brand.getNutrients().iterator();
			while(nutrients.hasNext())
			{
				Nutrient nutrient = nutrients.next();
				NutrientType nut = nutrient.getType();
				if (nut != null)
				{
					// Nutrients are placed by type id, so type id 1 goes to slot 0 of the
					// TOTAL_NUTRIENTS slots.
					ingredient.nutrients[nut.getId().intValue() - 1] = nutrient;
				}
			}
			
			//
			// Derive a volume/weight conversion from package and serving sizes
			// when they are measured in different unit types
			//
			UnitsService us = ServiceFactory.getInstance().getUnitsService();
			Unit u1 = us.findUnit(ingredient.packageUnit);
			Unit u2 = us.findUnit(ingredient.serveUnit);
			// The derived conversion is put first in wvcs, ahead of the brand's own conversions.
			// Example: a package of 16 volume units holding 8 servings of 28 weight units gives 16
			// volume to 224 weight.
			if (u1 != null && u2 != null)
			{
				if (u1.getType() == UnitType.VOLUME &&
					u2.getType() == UnitType.WEIGHT)
				{
					VolumeWeightConversion conversion = null;

					if (brand.getPackageSize() != null)
					{
						if (ingredient.wvcs.size() > 0)
						{
							conversion = ingredient.wvcs.get(0);
						}
						
						if (conversion == null)
							conversion = new VolumeWeightConversion();
						
						if (conversion != null)
						{
							// The package quantity is rounded to two decimals and the total weight
							// to one, with locale commas turned into dots before parsing.
							java.text.DecimalFormat df = new java.text.DecimalFormat("######.00");
							double newValue = 0;
							String temp = df.format(brand.getPackageSize().getQuantity().floatValue());
							if (temp.contains(","))
							{
								temp = temp.replaceAll(",", ".");
								newValue = new Double(temp);
							}
							else
							{
								temp = df.format(brand.getPackageSize().getQuantity().floatValue());
								newValue = new Double(temp);
							}
							
							conversion = new VolumeWeightConversion();
							
							Amount amount = new Amount();
							amount.setQuantity(Fraction.getFraction(newValue));
							amount.setUnit(u1);
							conversion.setVolume(amount);
							
							amount = new Amount();
							df = new java.text.DecimalFormat("#######.0");
							// Without servings per container the weight amount stays empty.
							if (brand.getServingsPerContainer() != null)
							{
								float val = brand.getServingsPerContainer().floatValue() * ingredient.serve;
								newValue = 0;
								temp = df.format(val);
								if (temp.contains(","))
								{
									temp = temp.replaceAll(",", ".");
									newValue = new Double(temp);
								}
								else
								{
									temp = df.format(val);
									newValue = new Double(temp);
								}
								
								amount.setQuantity(Fraction.getFraction(newValue));
								amount.setUnit(u2);
							}
							conversion.setWeight(amount);
							ingredient.wvcs.add(0, conversion);
						}
					}
				}
				else if (u1.getType() == UnitType.WEIGHT &&
						 u2.getType() == UnitType.VOLUME) 
				{
					VolumeWeightConversion conversion = null;
					if (ingredient.wvcs.size() > 0)
					{
						conversion = ingredient.wvcs.get(0);
					}
					
					if (conversion == null)
						conversion = new VolumeWeightConversion();

					java.text.DecimalFormat df = new java.text.DecimalFormat("######.00");
					double newValue = 0;
					String temp = df.format(brand.getPackageSize().getQuantity().floatValue());
					if (temp.contains(","))
					{
						temp = temp.replaceAll(",", ".");
						newValue = new Double(temp);
					}
					else
					{
						temp = df.format(brand.getPackageSize().getQuantity().floatValue());
						newValue = new Double(temp);
					}
					
					conversion = new VolumeWeightConversion();
					
					Amount amount = new Amount();
					amount.setQuantity(Fraction.getFraction(newValue));
					amount.setUnit(u1);
					conversion.setWeight(amount);
					amount = new Amount();
					df = new java.text.DecimalFormat("#######.0");
					if (brand.getServingsPerContainer() != null)
					{
						float newValue2 = brand.getServingsPerContainer().floatValue() * ingredient.serve;
						newValue = 0;
						temp = df.format(newValue2);
						if (temp.contains(","))
						{
							temp = temp.replaceAll(",", ".");
							newValue = new Double(temp);
						}
						else
						{
							temp = df.format(newValue2);
							newValue = new Double(temp);
						}
						amount.setQuantity(Fraction.getFraction(newValue));
						amount.setUnit(u2);
					}
					conversion.setVolume(amount);
					ingredient.wvcs.add(0, conversion);
				}
			}
			
			// For a serving with no unit, the package size per counted serving becomes a single
			// weight or volume conversion in the package unit. For example package 12, serving 1
			// and 24 servings per container give 0.5.
			if (ingredient.packageSize != 0 &&
				ingredient.packageUnit != 0 &&
				ingredient.serve != 0)
			{
				if (ingredient.serveUnit == 0)
				{
					if (brand.getServingsPerContainer().floatValue() != 0)
					{
						if (u1.getType() == UnitType.WEIGHT)
						{
							ingredient.singleWeightConversion = 
								(ingredient.packageSize / (ingredient.serve * brand.getServingsPerContainer().doubleValue()));
							ingredient.singleWeightUnit = brand.getPackageSize().getUnit().getId();
						}
						else
						{
							ingredient.singleVolumeConversion = 
								(ingredient.packageSize / (ingredient.serve * brand.getServingsPerContainer().doubleValue()));	
							ingredient.singleVolumeUnit = brand.getPackageSize().getUnit().getId();
						}
					}
				}
			}

			// A stored conversion whose volume has no unit gives weight per counted item, and one
			// whose weight has no unit gives volume per item; later matches overwrite earlier
			// ones.
			for(VolumeWeightConversion conversion : ingredient.wvcs)
			{
				if (conversion.getVolume() != null &&
					conversion.getVolume().getUnit() == null &&
					conversion.getWeight() != null &&
					conversion.getWeight().getUnit() != null &&
					conversion.getVolume().getQuantity() != null &&
					conversion.getWeight().getQuantity() != null)
				{
					ingredient.singleWeightConversion = (double)(conversion.getWeight().getQuantity().floatValue() 
							/ conversion.getVolume().getQuantity().floatValue());
					ingredient.singleWeightUnit = conversion.getWeight().getUnit().getId();
				}

				if (conversion.getWeight() != null &&
					conversion.getWeight().getUnit() == null &&
					conversion.getVolume() != null &&
					conversion.getVolume().getUnit() != null &&
					conversion.getWeight().getQuantity() != null &&
					conversion.getVolume().getQuantity() != null)
				{
					ingredient.singleVolumeConversion = (double)(conversion.getVolume().getQuantity().floatValue() 
							/ conversion.getWeight().getQuantity().floatValue());
					ingredient.singleVolumeUnit = conversion.getVolume().getUnit().getId();
				}
			}
									
			ingredient.brand = brand;
			// A missing price counts as 0.
			if (brand.getPrice() != null && brand.getPrice().getBigDecimalValue() != null)
			{
				ingredient.dollar = brand.getPrice().getBigDecimalValue().doubleValue();
			}
			else
			{
				ingredient.dollar = 0;
			}
			
			if (brand.getPackageSize() != null && brand.getPackageSize().getQuantity() != null) {
				ingredient.packageSize = brand.getPackageSize().getQuantity().floatValue();
			}			
			
			ingredient.dividePackage = brand.getDivide().booleanValue(); 
			
			if (brand.getServingSize() != null && brand.getServingSize().getQuantity() != null) {
				ingredient.serve = brand.getServingSize().getQuantity().floatValue();
			}
			
			if (brand.getServingSize() != null && brand.getServingSize().getUnit() != null)
			{
				ingredient.serveUnit = brand.getServingSize().getUnit().getId().longValue();
			}
			
			if (brand.getGroup() != null) 
			{
				ingredient.isPerishable = brand.getGroup().getPerishable();
			}									
			ingredient.uid = brandUid;
			
			// A dividePackage request overrides the brand's own flag and is written onto the
			// loaded Brand.
			if (dividePackage)
			{
				if (ingredient.brand != null)
				{
					ingredient.brand.setDivide(true);
					ingredient.dividePackage = true;
				}
			}
		}

		return ingredient;
	}

	/**
	 * Returns the ingredient's recipe unit when its name has no '-', null when it does, and a new
	 * unnamed unit with id -1 when the ingredient has no unit, so callers can tell a missing unit
	 * from a non-generic one.
	 */
	private Unit getGenericUnit(IngredientType ingredient)
	{
		if (ingredient.unitId == 0)
		{
			Unit unit = new Unit();
			unit.setId(new Long(-1));
			unit.setName("");
			return unit;
		}
		else
		{
			UnitsService us = ServiceFactory.getInstance().getUnitsService();
			Unit unit = us.findUnit(ingredient.unitId);
			if (unit.getName().contains("-"))
				return null;
			return unit; 
		}
	}

	/**
	 * Looks through the food's brands, reloading each by id, for the first one flagged to divide
	 * packages, and loads it into ingredient. Returns {ingredient, brand}; the brand slot is null
	 * when none is flagged, and the ingredient is then unchanged.
	 */
	private Object[] getFreshBrand(IngredientType ingredient, boolean dividePackage)
	{
		BrandService bs = ServiceFactory.getInstance().getBrandService();
		Brand divideBrand = null;
		
		if (ingredient.ingredient.getFood() != null &&
				ingredient.ingredient.getFood().getBrands() != null)
		{
			List<Brand> brands = ingredient.ingredient.getFood().getBrands();
			Iterator iterator = brands.iterator();
			Brand brand;
			while(iterator.hasNext()) 
			{
				brand = (Brand)iterator.next();
				brand = bs.findBrand(brand.getId());
				if (brand.getDivide() != null && brand.getDivide())
				{
					divideBrand = brand;
					ingredient = getIngredientType(ingredient, brand.getId(), dividePackage);
					break;
				}
			}
		}
		return new Object[] {ingredient, divideBrand};
	}
		
	/**
	 * Asks the unit tree for the value in the next larger measure and writes it back into value;
	 * unitUid is passed through for the tree to update. A result of 0 or less ends the walks in
	 * getFraction.
	 */
	private double getLargerMeasure(FloatObj value, LongObj unitUid)
	{
		final double tmp = this.cruncher.tree.getLargerMeasure((float)value.value, unitUid);
		value.value = (float)tmp;
		return tmp;
	}
		
	/**
	 * Counterpart of getLargerMeasure for the next smaller measure, with the same write-back into
	 * value and the same stop rule.
	 */
	private double getSmallerMeasure(FloatObj value, LongObj unitUid)
	{
		final double tmp = this.cruncher.tree.getSmallerMeasure((float)value.value, unitUid);
		value.value = (float)tmp;
		return tmp;
	}
	
	/**
	 * Finds the closest fraction to value, a number in [0,1), trying denominators 2, 3, 4, 8,
	 * every one from 16 up to smallest, and smallest itself. For each denominator it locates the
	 * first step j/i at or above value and keeps that step and the one below; the neighbour with
	 * the least error wins. E.g. 0.3 with smallest 16 gives 5/16. With smallest below 2 nothing is
	 * tried and the result stays 1/1.
	 */
	private void getFraction(float value, int smallest, IntegerObj numerator, IntegerObj denominator)
	{
		FractionTableType fractionTable[] = new FractionTableType[10];
		int cnt = 0, i, j;
		double count = 0.0, delta;

		for (i = 2; i <= smallest; i++)
		{
			// Only the common denominators are tried, plus the smallest one itself
			if (i == smallest)
			{
			}
			else if (i == 5 || i == 6 || i == 7 || i == 9 || i == 10 || i == 11 || i == 12 || i == 13 || i == 14 || i == 15) continue;

			count = 0.0;
	
			delta = (double)1 / (double)i;
			for (j = 0; j <= i; j++)
			{
				if (value <= count)
				{
					fractionTable[cnt] = new FractionTableType();
					fractionTable[cnt].numerator = j;
					fractionTable[cnt].denomenator = i;
					fractionTable[cnt].lowVariance = value - (count - delta);
					fractionTable[cnt++].highVariance = count - value;
					break;
				}
				count += delta;			
			}
		}

		denominator.value = numerator.value = 1;
		double variance = 1;
		for (i = 0; i < cnt; i++)
		{
			// Only strictly lower errors replace the choice, so ties keep the earlier, smaller
			// denominator; the lower neighbour needs j above 0 so the numerator never goes
			// negative. For 0.5 this gives 1/2.
			if (fractionTable[i].lowVariance < variance && fractionTable[i].numerator > 0)
			{
				variance = fractionTable[i].lowVariance;
				numerator.value = fractionTable[i].numerator - 1;
				denominator.value = fractionTable[i].denomenator;
			}

			if (fractionTable[i].highVariance < variance)
			{
				variance = fractionTable[i].highVariance;
				numerator.value = fractionTable[i].numerator;
				denominator.value = fractionTable[i].denomenator;
			}
		}
		return;
	}
		
	/**
	 * Turns value into mixed-number text, first moving it to the unit of its family that reads
	 * best when unitUid is nonzero; both holders are updated with the chosen value and unit. E.g.
	 * 1.5 in a unit whose smallest fraction is 2 gives '1 1/2'. The result may be padded with NUL
	 * characters, so callers trim it.
	 */
	public char[] getFraction(FloatObj value, LongObj unitUid)
	{
		if (unitUid.value != 0)
		{
			float valueHolder = value.value;
			long unitUidHolder = unitUid.value;

			// Find the bottom most that is greater than one...
			float validValues[] = new float[200];
			long validUnits[] = new long[200];
			int i, val = 0;
			
			// Steps down to the smallest measure reachable while the tree reports positive values,
			// then restores the last positive pair.
			do
			{
				valueHolder = value.value;
				unitUidHolder = unitUid.value;
			}
			while(this.getSmallerMeasure(value, unitUid) > 0);
			value.value = valueHolder;
			unitUid.value = unitUidHolder;
			
			// Records the value in each unit from the smallest upward, so earlier entries are
			// larger numbers in smaller units.
			do
			{
				validValues[val] = value.value;
				validUnits[val++] = unitUid.value;
			}
			while(this.getLargerMeasure(value, unitUid) > 0);
			// i becomes the first entry, smallest unit first, at or below 1; if there is none, i
			// equals val.
			for(i=0;i<val;i++)
			{
				if (validValues[i] == 1 || validValues[i] < 1)
				{
					break;
				}
			}
			// If the value is 1...
			if (i < val && validValues[i] == 1)
			{
				value.value = validValues[i];
				unitUid.value = validUnits[i];
			}
			// If the value is less than 1
			else if (i < val && validValues[i] < 1)
			{
				// Below 1 in unit i: the larger unit i is chosen when the smaller unit would read
				// above 7, or above 2 with value times the unit's fraction count lying less than
				// half a step above a whole number. It is not chosen if the amount is under the
				// unit's smallest fraction, and otherwise the smaller unit is kept. E.g. with
				// smallest fraction 4, 0.1 is below 1/4 and stays in the smaller unit.
				if (i != 0)
				{				
					float difference = (validValues[i]/(1.0F/getSmallestUnitFraction(validUnits[i])));
					float modulo = (float) (difference - Math.floor(difference));
									
					// Determine if the next higher amount is less than one described in the smallest measurement for the next unit...
					if (validValues[i] < 1.0F / getSmallestUnitFraction(validUnits[i]))
					{
						value.value = validValues[i-1];
						unitUid.value = validUnits[i-1];
					}
					else if (validValues[i-1] > 7)
					{
						value.value = validValues[i];
						unitUid.value = validUnits[i];						
					}
					else if (validValues[i-1] > 2 && 
							modulo < (1.0F / getSmallestUnitFraction(validUnits[i])) * .5)
					{
						value.value = validValues[i];
						unitUid.value = validUnits[i];						
					}
					else
					{
						value.value = validValues[i-1];
						unitUid.value = validUnits[i-1];
					}
				}
				else
				{
					value.value = validValues[i];
					unitUid.value = validUnits[i];
				}
			}
			// If the value is greater than 1...
			else if (i >= val)
			{
				// Every unit reads above 1, so the largest unit reached is used.
				value.value = validValues[i-1];
				unitUid.value = validUnits[i-1];
			} 
		}
		
		// The output starts as 50 NUL characters, so an amount of 0 comes back as text that trims
		// to empty.
		char number[] = new char[50];
		IntegerObj numerator = new IntegerObj();
		IntegerObj denominator = new IntegerObj();
		numerator.value = 1;
		denominator.value = 2;
		// Without a unit, fractions go down to sixteenths; with one, down to the unit's own
		// measure, where -1 yields whole numbers only.
		int smallest = 16;
		
		if (unitUid.value != 0)
		{
			smallest = getSmallestUnitFraction(unitUid.value);
		}
		number[0] = 0;
		final int digit = (int)Math.floor(value.value);
		if (digit != 0)
		{
			number = String.valueOf(digit).toCharArray();
		}
		this.getFraction(value.value - digit, smallest, numerator, denominator);
		// A winning fraction equal to a whole, like 2/2, adds one to the integer part instead of
		// printing a fraction.
		if (numerator.value == denominator.value && denominator.value != 1)
		{
			number = String.valueOf(digit+1).toCharArray();
		}
		else if (numerator.value != 0 && numerator.value != denominator.value)
		{
			char tmp[] = new char[20];
			tmp = new StringBuilder().append(String.valueOf(numerator.value)).append("/").append(String.valueOf(denominator.value)).toString().toCharArray();
			if (digit != 0)
			{
				number = new StringBuilder().append(new String(number)).append(" ").toString().toCharArray();
			}
			number = new StringBuilder().append(new String(number)).append(new String(tmp)).toString().toCharArray();
		}
		
		return number;
	}
	
	/**
	 * Largest denominator allowed for a unit, read from its measure; -1 when the unit or its
	 * measure is unknown.
	 */
	private int getSmallestUnitFraction(long uid)
	{
		Unit recipeUnit = this.cruncher.getUnit(uid);
		if (recipeUnit != null)
		{
			return recipeUnit.getMeasure() == null ? -1 : recipeUnit.getMeasure().intValue();
		} 
		return -1;
	}
	
	/**
	 * A unit counts as generic when its id is 0 or its name has no '-'; an id that matches no unit
	 * is not generic.
	 */
	public boolean isGeneric(long bulkUnit)
	{
		if (bulkUnit == 0)
			return true;
		UnitsService us = ServiceFactory.getInstance().getUnitsService();
		if (bulkUnit != 0)
		{
			final Unit u = us.findUnit(bulkUnit);
			if (u != null && !u.getName().contains("-"))
			{
				return true;
			}
		}	
		return false;
	}
	
	/**
	 * Returns the id of the first unit, in findAllUnits order, of the given type whose name has no
	 * '-', which is a unit isGeneric accepts; 0 when there is none.
	 */
	private long getFirstNonGenericUnit(UnitType type)
	{
		UnitsService us = ServiceFactory.getInstance().getUnitsService();
		List<Unit> units = us.findAllUnits();
		Iterator iterator = units.iterator();
		Unit unit;
		while(iterator.hasNext())
		{
			unit = (Unit)iterator.next();
			if (unit.getType() == type && !unit.getName().contains("-"))
			{
				return unit.getId().longValue();
			}
		}
		return 0;
	}
	
	/**
	 * Formats a package count. Unless dividePackage is set, value is first turned into a whole
	 * number of packages of minimumSize: below one package counts as one, and a leftover of .1 or
	 * more rounds up. Example: value 7, size 3 leaves 1, giving 9.
	 */
	private String formatNumber(double value, double minimumSize, boolean dividePackage)
	{
		// Zero returns at once in the three-decimal pattern and skips all the trimming below.
		if (value == 0)
		{
			DecimalFormat df = new DecimalFormat("#########.000");
			return df.format(value);
		}
		
		char[] string = new char[15];
		if (!dividePackage)
		{
			double mod = (double)(value % (double)minimumSize);
			if (value != 0 && value < minimumSize)
			{
				value = minimumSize;
			}
			else if (mod != 0)
			{
				if (mod < .1)
				{
					value = (double)Math.floor((double)value / (double)minimumSize) * minimumSize;
				}
				else
				{
					value = ((double)Math.floor((double)value / (double)minimumSize) + (double)1.0) * minimumSize;
				}
			}
		}
		
		// Precision falls as the number grows: three decimals below 1, one decimal below 5, none
		// from 5 up.
		if (value == 0)
		{
			string[0] = 0;
		}
		// below 1
		else if (value < 1 && value != 0)
		{
			DecimalFormat df = new DecimalFormat("#########.000");
			string = df.format(value).toCharArray();
		} 
		// 1-4.9
		else if (value < 5 && value != 0)
		{
			DecimalFormat df = new DecimalFormat("#########.0");
			string = df.format(value).toCharArray();
		}
		// 5 and above
		else 
		{
			DecimalFormat df = new DecimalFormat("#########");
			string = df.format(value).toCharArray();
		}
	
		if (string.length > 3 && string[2] == '0' && string[3] == '.')
		{
			for(int i=3;string[i-1] != 0;i++)
			{
				string[i-1] = string[i];
			}
		}
		
		// if it has a decimal point, strip the trailing 0's
		boolean go = false;
		for(int i=0;i < string.length;i++)
		{
			if (string[i] == '.')
			{
				go = true;
				break;
			}
		}

		// Trailing zeros become NUL characters, which the trim removes. With dividePackage set,
		// 2.5 gives 2.5 and 3.0 gives 3; without it, 2.5 against a package size of 1 gives 3.
		if (go)
		{
			for(int i=string.length-1;string[i] != '.' && string[i] == '0';i--)
			{
				string[i] = 0;
			}		
		}

		// if the string ends with . remove it
		String val = new String (string).trim();
		string = val.toCharArray();
		if (string[string.length-1] == '.')
		{
			string[string.length-1] = 0;
		}
		if (string[0] == '0')
		{
			for(int j=0;j<string.length;j++)
			{
				string[j] = string[j+1];
			}
		}		
		// remove trailing .
		if (string[string.length-1] == '.')
		{
			string[string.length-1] = 0;
		}
		
		return new String(string).trim();
	}

	
	//
	// Public functions
	//
	public String getAccuracyValue()
	{
		// Float text of the last computed percentage, e.g. '75.0', or '0.0' before any list has
		// been totalled.
		return new StringBuilder().append(accuracyValue).toString();
	}
		
	/**
	 * Converts amount into another unit of the same type directly, or between volume and weight
	 * through the food's volume/weight conversions, into the unit of the ingredient's amount.
	 * Returns an empty Amount when nothing applies.
	 */
	public Amount adjustAmount(Amount amount, Ingredient ing)
	{
		// Both amounts need a quantity and a unit with an id.
		float quantity = amount.getQuantity().floatValue();
		long value = ing.getAmount().getUnit().getId().longValue();
		long unit = amount.getUnit().getId().longValue();
		
		Amount newAmount = new Amount();
		// Nothing is converted for a quantity of 0 or -1, a unit id of 0 on either side, or equal
		// units.
		if (quantity != -1 && quantity != 0 && unit != value && value != 0 && unit != 0)
		{
			boolean go = false;
			float total = 0;
			//
			// Meaning we can just switch between ounces to pounds...
			//
			if ((cruncher.getUnit(unit).getType() == UnitType.VOLUME &&
				 cruncher.getUnit(value).getType() == UnitType.VOLUME) ||
				 cruncher.getUnit(unit).getType() == UnitType.WEIGHT &&
				 cruncher.getUnit(value).getType() == UnitType.WEIGHT)
			{	
				
				// A result of 0 or less counts as a failed conversion and leaves the empty Amount.
				if ((total = this.cruncher.getTree().conversion(quantity, unit, value)) > 0)
				{
					go = true;
				}
			}
			//
			// Convert total to weight using the density of the ingredient
			//
			else if (cruncher.getUnit(unit).getType() == UnitType.VOLUME &&
					 cruncher.getUnit(value).getType() == UnitType.WEIGHT)
			{
				IngredientType ingredient = new IngredientType(ing);
				ingredient = getIngredientType(ingredient, ing.getFood(), false);
				//
				// Assume this is the highest level of accuracy so if it finds a match break out
				//
				if (cruncher.hasConversion(ingredient))
				{
					for(int i=0;i<ingredient.wvcs.size();i++)
					{
						if (this.cruncher.getVwcWeightUnit(ingredient, i) != null && this.cruncher.getVwcVolumeUnit(ingredient, i) != null)
						{
							float totalVolume = this.cruncher.getTree().conversion(quantity, unit, this.cruncher.getVwcVolumeUnit(ingredient, i).getId().longValue());
							if (totalVolume > 0)
							{
								float weightValue = this.cruncher.getVwcWeight(ingredient, i);
								// density is volume per weight from the first usable conversion,
								// so a volume total divided by it gives weight. E.g. a conversion
								// of 1 volume to 2 weight gives density 0.5, and 3 volume becomes
								// 6 weight before conversion to the target unit.
								float density = this.cruncher.getVwcVolume(ingredient, i) / (weightValue != 0 ? weightValue : 1);
								total = this.cruncher.getTree().conversion(totalVolume / (density != 0 ? density : 1), this.cruncher.getVwcWeightUnit(ingredient, i).getId().longValue(), value);
								go = true;
								break;
							}
						}
					}
				}
			} 
			else if (cruncher.getUnit(value).getType() == UnitType.VOLUME &&
					 cruncher.getUnit(unit).getType() == UnitType.WEIGHT)
			{
				IngredientType ingredient = new IngredientType(ing);
				ingredient = getIngredientType(ingredient, ing.getFood(), false);
				//
				// Assume this is the highest level of accuracy so if it finds a match break out
				//
				if (cruncher.hasConversion(ingredient))
				{
					for(int i=0;i<ingredient.wvcs.size();i++)
					{
						if (this.cruncher.getVwcWeightUnit(ingredient, i) != null && this.cruncher.getVwcVolumeUnit(ingredient, i) != null)
						{
							float totalWeight = this.cruncher.getTree().conversion(quantity, unit, this.cruncher.getVwcWeightUnit(ingredient, i).getId().longValue());
							if (totalWeight > 0)
							{
								float weightValue = this.cruncher.getVwcWeight(ingredient, i);
								// The reverse of the volume-to-weight case: weight times volume
								// per weight gives volume, so 6 weight at density 0.5 gives 3
								// volume.
								float density = this.cruncher.getVwcVolume(ingredient, i) / (weightValue != 0 ? weightValue : 1);
								total = this.cruncher.getTree().conversion((density != 0 ? density : 1)*totalWeight, this.cruncher.getVwcVolumeUnit(ingredient, i).getId().longValue(), value);
								go = true;
								break;
							}
						}
					}
				}
			}
			
			if (go)
			{
				//
				// Generate total in that same amount of unit
				//
				FloatObj valueObj = new FloatObj();
				valueObj.value = total;
				LongObj longObj = new LongObj();
				longObj.value = 0;
				// Unit 0 skips the unit rescaling, so the total is only written as a fraction of the
				// target unit.
				String largest = new String(this.getFraction(valueObj, longObj)).trim();				
				newAmount.setQuantityString(largest);
				newAmount.setQuantity(Fraction.getFraction(newAmount.getQuantityString()));
				newAmount.setUnit(this.cruncher.getUnit(value));
			}
		}
		return newAmount;
	}
	
	/**
	 * Rewrites amount in place into the unit that reads best, as chosen by getFraction, and
	 * returns it. The quantity is stored as Fraction's approximation of the rescaled number rather
	 * than the rounded mixed-number text, e.g. 0.5 becomes 1/2. A missing unit or quantity counts
	 * as 0.
	 */
	public Amount adjustServings(Amount amount)
	{
		LongObj valueObj = new LongObj();
		if (amount.getUnit() != null && amount.getUnit().getId() != null)
		{
			valueObj.value = amount.getUnit().getId().longValue();
		}
		else
		{
			valueObj.value = 0;
		}
		
		FloatObj numberVal = new FloatObj();
		if (amount.getQuantity() != null)
		{
			numberVal.value = amount.getQuantity().floatValue();
		}
		else
		{
			numberVal.value = 0;
		}
		
		// Picks the best fitting unit, updating numberVal and valueObj
		String largest = new String(this.getFraction(numberVal, valueObj)).trim();				
		amount.setQuantity(Fraction.getFraction(numberVal.value));
		amount.setQuantityString(Fraction.getFraction(numberVal.value).toProperString());
		amount.setUnit(this.cruncher.getUnit(valueObj.value));
		return amount;
	}

	
	/**
	 * Converts value from unitId to bulkUnit using an IngredientType built straight from the
	 * ingredient, without loading brand data, and returns convertToBulkUnit's result, where -1
	 * marks failure as elsewhere in this class.
	 */
	public double converToCommonUnit(Ingredient ingredient, float value, Unit unitId, Unit bulkUnit)
	{
		IngredientType ingredientType = new IngredientType(ingredient);
    	FloatObj result = new FloatObj();
		result.value = value; 
    	double conversion = this.cruncher.convertToBulkUnit(result, unitId, bulkUnit, ingredientType);
    	return conversion;
	}

	
	/**
	 * Switches an ingredient's amount to the opposite unit type: a weight unit goes to the first
	 * generic volume unit, and anything else to the first generic weight unit. The amount is
	 * rewritten in place, rescaled by adjustServings and its text rebuilt as a mixed number;
	 * nothing changes when no target unit exists or the conversion returns -1.
	 */
	public void convertUnitType(Unit unit, Ingredient ingredient, boolean dividePackage)
	{
		IngredientType ingredientType = new IngredientType(ingredient);

		// Brand data is loaded when the IngredientType carries a brand with an id, and otherwise
		// from the food.
		if (ingredientType.brand != null && ingredientType.brand.getId() != null)
		{
			 ingredientType = getIngredientType(ingredientType, ingredient.getBrand().getId(), dividePackage);
		}
		else
		{
			ingredientType = getIngredientType(ingredientType, ingredient.getFood(), dividePackage);
		}

		UnitsService us = ServiceFactory.getInstance().getUnitsService();		
		long target = 0;
		if (unit.getType() == UnitType.WEIGHT)
		{
			target = getFirstNonGenericUnit(UnitType.VOLUME);
		}
		else
		{
			target = getFirstNonGenericUnit(UnitType.WEIGHT);			
		}
		
		if (target == 0)
			return;
		
		FloatObj holder = new FloatObj();
		// The quantity converted is the one the IngredientType took from the ingredient.
		holder.value = ingredientType.quantity;
		float value = this.cruncher.convertToBulkUnit(holder, unit, us.findUnit(target), ingredientType);
		
		if (value != -1 && value != -1)
		{
			ingredient.getAmount().setQuantity(Fraction.getFraction(value));
			Unit targetUnit = us.findUnit(target);
			ingredient.getAmount().setUnit(targetUnit);
			ingredient.setAmount(adjustServings(ingredient.getAmount()));
			
            LongObj longObj = new LongObj();
			if (ingredient.getAmount().getUnit() != null && ingredient.getAmount().getUnit().getId() != null)
			{
				longObj.value = ingredient.getAmount().getUnit().getId().longValue();
			}
			else
			{
				longObj.value = 0;
			}
            FloatObj numberVal = new FloatObj();
			if (ingredient.getAmount().getQuantity() != null)
			{
				numberVal.value = ingredient.getAmount().getQuantity().floatValue();
			}
			else
			{
				numberVal.value = 0;
			}
			// The text is regenerated from the rescaled quantity and unit, so 1.5 reads '1 1/2'.
			ingredient.getAmount().setQuantityString(new String(getFraction(numberVal, longObj)).trim());
		}
	}
}
