/*
 * Turns a menu or recipe into shopping-list ingredients with a brand, a package count, a price and
 * per-nutrient totals. crunch is the entry point. A menu is first flattened by getMenuIngredients
 * into a synthetic recipe that serves one. crunchRecipeModified then walks the ingredients,
 * recursing into sub-recipes, and merges entries that share a food, brand and bulk unit into
 * ItemListType rows. showTotal runs addNutrientInfo, which picks brands, computes nutrition and
 * merges rows by brand, and then addListItem, which builds labels, amounts and cost. Last,
 * processItems packs each row with a food into a ShoppingListIngredient. The instance keeps state
 * between these steps: a unit cruncher built once, the last multiply factor, a recursion counter
 * and the accuracy percentage.
 */
package com.taldelin.cookn.core.util.list;

import com.taldelin.cookn.core.model.AbstractDescriptor;
import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.Menu;
import com.taldelin.cookn.core.model.Money;
import com.taldelin.cookn.core.model.Nutrient;
import com.taldelin.cookn.core.model.NutrientType;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.model.UnitType;
import com.taldelin.cookn.core.model.VolumeWeightConversion;
import com.taldelin.cookn.core.service.BrandService;
import com.taldelin.cookn.core.service.IngredientService;
import com.taldelin.cookn.core.service.MenuPlannerService;
import com.taldelin.cookn.core.service.RecipeService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.UnitsService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang.math.Fraction;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This class is used to crunch information for printing a shopping
 * list. This includes finding all ingredients for a recipe (before a
 * shopping list is written), doing the calculations for number of
 * servings and totals for nutritional values, prices, etc
 */
public class Convertor
// ============================================================================
{
    /**
     * Counts sub-recipe expansions over the whole life of this instance and is never reset. Once
     * it passes 100000, no later call expands any more sub-recipes.
     */
    int recursiveCrashProtection = 0;
    /**
     * Built in the constructor from every unit the units service returns. It does every unit
     * conversion through convertToBulkUnit2 and sorts brand ranks.
     */
    private UnitCruncher cruncher = null;
    /**
     * Set to the multiply argument at the start of each crunchRecipeModified call. addListItem
     * divides every computed cost by it.
     */
    float mutiply_Global = 1.0f;
    /**
     * Percentage of food rows marked accurate by computeNutrition. It is recomputed in
     * addNutrientInfo on each crunch and rounded by getAccuracyValue.
     */
    private float accuracyValue = 0.0f;

    /**
     * Loads every unit once and builds the lookup tree the cruncher needs, so this converter works
     * with the units present when it was created.
     */
    public Convertor()
    {
	/**
	 * Initialize the binary tree, so we can rapidly find all the
	 * units
	 */
	UnitsService us = ServiceFactory.getInstance().getUnitsService();
	List<Unit> units = us.findAllUnits();
	Unit[] unitsArray = new Unit[units.size()];
	// Tree takes an array, so the unit list is copied into an array of the same size.
	Tree tree = new Tree(units.toArray(unitsArray));
	cruncher = new UnitCruncher(tree);
    }

    /**
     * Re-expresses an amount in its most readable unit. It steps down through smaller measures
     * until none is left, then climbs back up, recording each value and unit. It picks the first
     * step whose value is 1 or below, choosing between that step and the previous, larger-number
     * step by the rules below. An amount with no unit keeps its quantity and gets the unit looked
     * up by id 0.
     */
    public Amount adjustIngredientAmount(Amount amount)
    {
	float value = 0.0f;
	long unitUid = 0L;

	/**
	 * Initialize the binary tree, so we can rapidly find all the
	 * units
	 */
	UnitsService us = ServiceFactory.getInstance().getUnitsService();
	List<Unit> units = us.findAllUnits();
	Unit[] unitsArray = new Unit[units.size()];
	Tree tree = new Tree(units.toArray(unitsArray));

	Amount ingredAmount = new Amount();

	Amount temp = new Amount();
	// The quantity is turned into a Fraction before the null checks below, so the amount and its
	// quantity must not be null on entry.
	Fraction f = Fraction.getFraction(amount.getQuantity().doubleValue());
	temp.setQuantity(f);
	temp.setQuantityString(f.toProperString());

	// Without a unit nothing can be converted, so the plain quantity is returned with unit id 0.
	if (amount == null || amount.getUnit() == null
		|| amount.getUnit().getId() == null)
	{
	    if (amount != null && amount.getQuantity() != null)
		value = amount.getQuantity().floatValue();
	}
	else
	{
	    Unit u = us.findUnit(amount.getUnit().getId());
	    temp.setUnit(u);
	    float startingValue = amount.getQuantity().floatValue();
	    long startingUnit = amount.getUnit().getId();
	    // The arrays hold at most 200 steps, so the measure ladder for a unit must be shorter than
	    // that.
	    float[] validValue = new float[200];
	    long[] validUnit = new long[200];
	    int validCnt = 0;

	    // Descends to the smallest measure the tree offers. startingValue and startingUnit keep
	    // the last non-null step, because temp becomes null when the walk ends.
	    do
	    {
		startingValue = temp.getQuantity().floatValue();
		startingUnit = temp.getUnit().getId();
	    } while ((temp = tree.getSmallerMeasure(
		    temp.getQuantity().floatValue(), temp.getUnit())) != null);

	    value = startingValue;
	    unitUid = startingUnit;
	    temp = new Amount();
	    temp.setQuantity(Fraction.getFraction(value));
	    temp.setUnit(us.findUnit(unitUid));
	    // Climbs upward from the smallest measure and records each value and unit. Index 0
	    // therefore holds the smallest unit with the largest number.
	    do
	    {

		validValue[validCnt] = temp.getQuantity().floatValue();
		validUnit[validCnt++] = temp.getUnit().getId();

	    } while ((temp = tree.getLargerMeasure(
		    temp.getQuantity().floatValue(), temp.getUnit())) != null);
	    int i;

	    // Finds the first step whose value is 1 or less, which is the smallest unit whose count no
	    // longer exceeds one.
	    for (i = 0; i < validCnt; i++)
	    {
		if (validValue[i] == 1.0f || validValue[i] < 1.0f)
		    break;
	    }

	    // An exact 1 is taken as it is, such as one whole unit.
	    if (i < validCnt && validValue[i] == 1.0f)
	    {
		value = validValue[i];
		unitUid = validUnit[i];

	    }
	    else if (i < validCnt && validValue[i] < 1.0f)
	    {
		// When the first step at or below 1 is not the smallest unit, the choice is between that
		// fraction and the previous step's count above 1.
		if (i != 0)
		{
		    Unit tempUnit = us.findUnit(validUnit[i]);

		    // baseDifference counts how many 1/measure pieces the fractional value makes, and diff
		    // is the leftover part of a piece. For example, 0.3 with measure 4 gives 1.2 pieces
		    // and a diff of 0.2.
		    float baseDifference = validValue[i]
			    / (1.0f / tempUnit.getMeasure().intValue());
		    float diff = (float) (baseDifference - Math
			    .floor(baseDifference));

		    if (validValue[i] < 1 / tempUnit.getMeasure().intValue())
		    {
			value = validValue[i - 1];
			unitUid = validUnit[i - 1];
		    }
		    else if (validValue[i - 1] > 7)
		    {
			// When the smaller unit would need more than 7, the fractional larger unit is used
			// instead.
			value = validValue[i];
			unitUid = validUnit[i];
		    }
		    else if (validValue[i - 1] > 2
			    && diff < (1.0f / tempUnit.getMeasure().intValue())
				    * 0.5)
		    {
			// Between 2 and 7 of the smaller unit, the larger unit wins when the fraction lies
			// less than half a piece above a whole number of pieces. For example, measure 4 with
			// 0.26 gives 1.04 pieces, a diff of 0.04, which is under 0.125.
			value = validValue[i];
			unitUid = validUnit[i];
		    }
		    else
		    {
			// Otherwise the smaller unit and its count are kept.
			value = validValue[i - 1];
			unitUid = validUnit[i - 1];
		    }

		}
		else
		{
		    // The smallest unit already reads at 1 or below, so there is no smaller choice.
		    value = validValue[i];
		    unitUid = validUnit[i];
		}

	    }
	    else if (i >= validCnt)
	    {
		// here we are too small
		value = validValue[i - 1];
		// Every step stayed above 1, so the last recorded step, the largest unit reached, is used.
		unitUid = validUnit[i - 1];
	    }
	}
	// The quantity string is not set here. The callers in this class set it afterwards with
	// getFractionValue.
	ingredAmount.setQuantity(Fraction.getFraction(value));
	ingredAmount.setUnit(us.findUnit(unitUid));
	return ingredAmount;
    }

    /**************************************************************************
     * Formats a value as its whole part followed by the closest simple
     * fraction.
     */
    public static String getFraction(float value, int smallestFraction,
	    int numerator, int denomenator)
    {
	// The text starts with a '0' sentinel so it is never empty while pieces are appended. The
	// sentinel is stripped at the end if anything follows it.
	String number = new String();

	number = number.concat("0");

	// The whole part, written only when it is non-zero. For example, 2.3 gives 2.
	int digit = (int) Math.floor((double) value);

	if (digit != 0)
	{
	    number = number.concat("" + digit);
	}

	// The table has room for 10 denominators. For example, smallestFraction 16 tries 2, 3, 4, 8
	// and 16, and smallestFraction 6 tries 2, 3, 4 and 6.
	FractionTableType fractionTable[] = new FractionTableType[10];
	double count;
	double delta;
	int cnt = 0;

	for (int i = 0; i < 10; i++)
	    fractionTable[i] = new FractionTableType();

	for (int i = 2; i <= smallestFraction; i++)
	{
	    // Denominators 5 to 7 and 9 to 15 are skipped unless they equal smallestFraction.
	    if (i == smallestFraction || (i != 5 && i != 6 && i != 7 && i != 9
		    && i != 10 && i != 11 && i != 12 && i != 13 && i != 14
		    && i != 15))
	    {
		count = 0.0;
		delta = 1.0 / i;

		// For each denominator, finds the first j with (value - digit) <= j/i. That brackets the
		// fractional part between (j-1)/i and j/i, and both distances are recorded.
		for (int j = 0; j <= i; j++)
		{
		    if ((value - digit) <= count)
		    {
			fractionTable[cnt].numerator = j;
			fractionTable[cnt].denomenator = i;
			// lowVariance is the distance down to (j-1)/i and highVariance the distance up to j/i.
			// For example, a fractional part of 0.3 with i=4 stops at j=2, giving low 0.05 and
			// high 0.2.
			fractionTable[cnt].lowVariance = (value - digit)
				- (count - delta);
			fractionTable[cnt++].highVariance = count - (value - digit);
			break;
		    }
		    else
			count += delta;
		}
	    }
	}

	// The incoming numerator and denominator are overwritten. The search starts from 1/1, which
	// the output treats as no fraction.
	denomenator = numerator = 1;

	// Keeps the closest bracket end over all denominators, and strict comparison keeps the earlier
	// entry on ties. A low end needs numerator > 0 so that -1/i is never chosen. For example, 0.3
	// with smallestFraction 16 ends at 5/16, which is 0.0125 away and beats 1/3 at about 0.033.
	double lowestVariance = 1;

	for (int i = 0; i < cnt; i++)
	{
	    if (fractionTable[i].lowVariance < lowestVariance
		    && fractionTable[i].numerator > 0)
	    {
		lowestVariance = fractionTable[i].lowVariance;
		numerator = fractionTable[i].numerator - 1;
		denomenator = fractionTable[i].denomenator;
	    }

	    if (fractionTable[i].highVariance < lowestVariance)
	    {
		lowestVariance = fractionTable[i].highVariance;
		numerator = fractionTable[i].numerator;
		denomenator = fractionTable[i].denomenator;
	    }
	}

	if (numerator == denomenator && denomenator != 1)
	{
	    // the fraction rounds up to the next whole number
	    number = "0".concat("" + (digit + 1));
	}
	else if (numerator == 0 || numerator == denomenator)
	{
	    // skip
	}
	else
	{
	    // build
	    String tmp = new String();
	    // The fraction is appended after a space when there is a whole part. For example, 2.3
	    // builds "02 5/16", which becomes "2 5/16" once the sentinel is removed.
	    tmp = tmp.concat("" + numerator + "/" + denomenator);

	    if (digit != 0)
	    {
		number = number.concat(" ");
	    }
	    number = number.concat(tmp);
	}

	// Drops the '0' sentinel. A lone "0" is kept, so zero prints as 0.
	if ((number.length() > 1) && (number.startsWith("0")))
	    number = number.substring(1);

	return (number);
    }

    /**
     * Expands a menu or recipe into shopping rows. With haveParent, adjustServings rescales each
     * recipe to that many servings, and multiply scales every quantity. divideNutrients and days
     * control how nutrient totals are divided, and useAbbreviation picks abbreviated unit names. A
     * null descriptor, a descriptor that is neither Menu nor Recipe, or any cancellation gives an
     * empty vector.
     */
    public Vector<ShoppingListIngredient> crunch(AbstractDescriptor ad,
	    boolean haveParent, float multiply, int adjustServings,
	    boolean excludePerishables, boolean onlyPerishables,
	    boolean divideNutrients, int days, boolean useAbbreviation,
	    IProgressMonitor monitor)
    {
	Vector<ItemListType> items = new Vector<ItemListType>();
	if (monitor.isCanceled())
	    return new Vector<ShoppingListIngredient>();

	if (ad == null)
	    return new Vector<ShoppingListIngredient>();

	if (ad instanceof Menu)
	{
	    if (monitor.isCanceled())
		return new Vector<ShoppingListIngredient>();

	    // A menu is flattened into a single synthetic recipe and crunched in one pass.
	    items = crunchMenu((Menu) ad, multiply, haveParent, adjustServings, excludePerishables, onlyPerishables, items, monitor);

	    if (monitor.isCanceled())
		return new Vector<ShoppingListIngredient>();

	    // showTotal must follow crunching, because it needs the merged rows to pick brands, total
	    // nutrients and build labels.
	    items = showTotal(items, divideNutrients, adjustServings, haveParent, days, useAbbreviation, monitor);
	    if (monitor.isCanceled())
		return new Vector<ShoppingListIngredient>();
	}
	else if (ad instanceof Recipe)
	{
	    if (monitor.isCanceled())
		return new Vector<ShoppingListIngredient>();

	    // A fresh list of visited ids keeps a recipe that reaches itself through sub-recipes from
	    // being expanded again.
	    items = crunchRecipeModified((Recipe) ad, haveParent, multiply, adjustServings, excludePerishables, onlyPerishables, items, new ArrayList<Long>());
	    if (monitor.isCanceled())
		return new Vector<ShoppingListIngredient>();

	    items = showTotal(items, divideNutrients, adjustServings, haveParent, days, useAbbreviation, monitor);
	    if (monitor.isCanceled())
		return new Vector<ShoppingListIngredient>();
	}

	if (!divideNutrients)
	    adjustServings = days;

	// Only rows whose ingredient has a food reach the result.
	return processItems(items);
    }

    // ------------------------------------------------------------------------
    private Vector<ShoppingListIngredient> processItems(Vector<ItemListType> items)
    {
	// Turns each row into a ShoppingListIngredient. The row's amount goes onto its Ingredient, and
	// when a brand loads, the row's label, nutrients and price go onto that freshly loaded Brand.
	Vector<ShoppingListIngredient> shopIngredients = new Vector<>();
	for (ItemListType item : items)
	{

	    Ingredient ingredient = item.ingredient;
	    // Rows hold the Ingredient objects taken from the recipe's ingredient list, so this
	    // changes those objects.
	    ingredient.setAmount(item.amount);
	    float value = 0.0f;
	    // The shopping value falls back to 0 when the amount or its quantity is missing.
	    if (ingredient.getAmount() != null && ingredient.getAmount().getQuantity() != null)
		value = ingredient.getAmount().getQuantity().floatValue();

	    BrandService bs = ServiceFactory.getInstance().getBrandService();
	    // When no brand comes back for the row's brandUid, the ingredient keeps whatever brand it
	    // already had.
	    Brand brand = bs.getBrand(item.brandUid);
	    if (brand != null)
	    {
		// The brand's name is replaced by the display label addListItem built, such as name,
		// package count and unit.
		brand.setName(item.bestBuyString);
		Nutrient[] tempNutrients = item.nutrient;
		ArrayList<Nutrient> nutrients = new ArrayList<>();
		// The row's nutrient array is copied in order, so it must not be null when a brand is
		// found.
		for (Nutrient nutrient : tempNutrients)
		{
		    nutrients.add(nutrient);
		}
		brand.setNutrients(nutrients);
		brand.setPrice(item.dollar);
		ingredient.setBrand(brand);
	    }

	    ShoppingListIngredient shopIngredient = new ShoppingListIngredient(ingredient, value);
	    if (ingredient.getFood() != null)
		shopIngredients.add(shopIngredient);
	}
	return shopIngredients;
    }

    /**
     * Flattens a menu and its nested menus into one ingredient list and crunches it as a recipe
     * that serves 1. With haveParent, the adjustment is therefore multiply times adjustServings.
     * Sub-recipe ingredients stay as references and are expanded by crunchRecipeModified.
     */
    private Vector<ItemListType> crunchMenu(Menu menu, float multiply,
	    boolean haveParent, int adjustServings, boolean excludePerishables,
	    boolean onlyPerishables, Vector<ItemListType> items,
	    IProgressMonitor monitor)
    {
	if (monitor.isCanceled())
	    return new Vector<ItemListType>();

	Vector<Ingredient> ingredients = new Vector<Ingredient>();
	ingredients = getMenuIngredients(menu, ingredients);

	if (monitor.isCanceled())
	    return new Vector<ItemListType>();

	Recipe recipe = new Recipe();
	recipe.setIngredients(ingredients);
	recipe.setServes(1);
	return crunchRecipeModified(recipe, haveParent, multiply, adjustServings, excludePerishables, onlyPerishables, items, new ArrayList<Long>());
    }

    // ------------------------------------------------------------------------
    private Vector<Ingredient> getMenuIngredients(Menu menu, Vector<Ingredient> ingredients)
    {
	// Appends to the given vector and returns it. Food ingredients and ingredients that name an
	// existing recipe are added as they are. A descriptor that is not a recipe is tried as a menu,
	// and that menu's ingredients are appended recursively. Descriptors that match neither are
	// dropped.
	RecipeService recipeService = ServiceFactory.getInstance().getRecipeService();
	MenuPlannerService menuService = ServiceFactory.getInstance().getMenuPlannerService();
	for (Ingredient ing : menu.getIngredients())
	{
	    if (ing.getFood() != null)
	    {
		ingredients.add(ing);
	    }
	    else if (ing.getRecipeDescriptor() != null)
	    {
		RecipeDescriptor desc = ing.getRecipeDescriptor();
		Recipe recipe = recipeService.findRecipe(desc.getId());
		// The recipe is looked up only to confirm it exists. The ingredient itself is kept so
		// crunchRecipeModified can expand it with its own serving scaling.
		if (recipe != null)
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

    // ------------------------------------------------------------------------
    private boolean isGeneric(long bulkUnit)
    {
	// Id 0 counts as generic. Any other unit is generic when it exists and its name contains no
	// '-', so an unknown id is not generic.
	if (bulkUnit == 0)
	    return true;

	UnitsService us = ServiceFactory.getInstance().getUnitsService();
	if (bulkUnit != 0)
	{
	    Unit u = us.findUnit(bulkUnit);
	    if (u != null)
	    {
		if (!u.getName().contains("-"))
		{
		    return true;
		}
	    }
	}

	return false;
    }

    /**
     * Returns the id of the first unit of the given type, in findAllUnits order, whose name has no
     * '-', or 0 when there is none.
     */
    private long getFirstNonGenericUnit(UnitType unitType)
    {
	UnitsService us = ServiceFactory.getInstance().getUnitsService();
	List<Unit> units = us.findAllUnits();
	for (Unit unit : units)
	{
	    if (unit.getType() == unitType)
		if (!unit.getName().contains("-"))
		    return unit.getId();
	}

	return 0L;
    }

    /**
     * Returns the recipe unit when it is generic, meaning its name has no '-', and null when it is
     * not. With no recipe unit (id 0), it returns a new unit with id -1 and an empty name, which
     * callers count as generic because the id is non-zero. A non-zero id must exist, since the
     * found unit is dereferenced.
     */
    private Unit getGenericUnit2(IngredientWrapper2 ingredient)
    {
	if (ingredient.unitId == 0L)
	{
	    Unit unit = new Unit();
	    unit.setId(new Long(-1l));
	    unit.setName("");
	    return unit;
	}

	Unit foundUnit = ServiceFactory.getInstance().getUnitsService().findUnit(ingredient.unitId);
	if (foundUnit.getName().contains("-"))
	    return null;
	else
	    return foundUnit;
    }

    /**
     * Reloads each of the food's brands by id and takes the first whose divide flag is true,
     * loading that brand into the wrapper. Returns a two-element array: the wrapper, which
     * getBrandInfo changes in place, and the chosen brand or null.
     */
    private Object[] getFreshBrand2(IngredientWrapper2 ingredient)
    {
	BrandService bs = ServiceFactory.getInstance().getBrandService();
	Brand result = null;
	if (ingredient.ingredient.getFood() != null)
	{
	    if (ingredient.ingredient.getFood().getBrands() != null)
	    {
		List<Brand> brands = ingredient.ingredient.getFood().getBrands();
		for (Brand brand : brands)
		{
		    // The divide flag is read from the reloaded brand, not from the food's list entry.
		    brand = bs.getBrand(brand.getId());
		    if (brand.getDivide() != null)
			if (brand.getDivide())
			{
			    result = brand;
			    ingredient = getBrandInfo(ingredient, brand.getId());
			    break;
			}
		}
	    }
	}
	return new Object[] { ingredient, result };
    }

    // ------------------------------------------------------------------------
    private String formatNumber(double value, double minPkgSize, boolean dividePkg)
    {
	// Formats a bulk quantity for display. Unless the package can be divided, it first rounds to
	// whole packages: a value below one package becomes one package, a leftover under 0.1 rounds
	// down and any larger leftover rounds up. For example, with package size 2, 3 becomes 4 and
	// 4.05 becomes 4. Values below 1 then keep three decimals, values below 5 keep one and larger
	// values keep none, and trailing zeros are dropped.
	char transfer[];
	char string[] = new char[15];

	if (!dividePkg)
	{
	    double difference = (double) (value % minPkgSize);
	    if (value != 0 && value < minPkgSize)
	    {
		value = minPkgSize;
	    }
	    else
	    {
		if (difference != 0.0)
		{
		    if (difference < 0.1)
		    {
			value = Math.floor((double) (value / minPkgSize)) * minPkgSize;
		    }
		    else
		    {
			value = (Math.floor((double) (value / minPkgSize)) + 1) * minPkgSize;
		    }
		}
	    }
	}

	if (value != 0.0)
	{
	    if (value < 1.0 && value != 0)
	    {
		DecimalFormat df2 = new DecimalFormat("#########0.000");
		String strdf2 = df2.format(value);
		// DecimalFormat follows the default locale and may use a comma as decimal separator. The
		// comma is swapped for a point so Double can parse the text.
		if (strdf2.contains(","))
		{
		    strdf2 = strdf2.replaceAll(",", ".");
		    value = new Double(strdf2).doubleValue();
		}
		else
		    value = new Double(df2.format(value)).doubleValue();

		// The rounded double's text is copied into a 15-char buffer. Unused slots stay '\0', which
		// trim later removes because trim drops every char up to a space.
		transfer = new Double(value).toString().toCharArray();
		string = new char[15];
		for (int l = 0; l < transfer.length; l++)
		{
		    string[l] = transfer[l];
		}

	    }
	    else if (value < 5.0 && value != 0)
	    {
		DecimalFormat df2 = new DecimalFormat("#########0.0");
		String strdf2 = df2.format(value);
		if (strdf2.contains(","))
		{
		    strdf2 = strdf2.replaceAll(",", ".");
		    value = new Double(strdf2).doubleValue();
		}
		else
		    value = new Double(df2.format(value)).doubleValue();

		transfer = new Double(value).toString().toCharArray();
		string = new char[15];
		for (int l = 0; l < transfer.length; l++)
		{
		    string[l] = transfer[l];
		}
	    }
	    else
	    {

		DecimalFormat df2 = new DecimalFormat("#########0");
		String strdf2 = df2.format(value);
		if (strdf2.contains(","))
		{
		    strdf2 = strdf2.replaceAll(",", ".");
		    value = new Double(strdf2).doubleValue();
		}
		else
		    value = new Double(df2.format(value)).doubleValue();
		{
		    transfer = new Double(value).toString().toCharArray();
		    string = new char[15];
		    for (int l = 0; l < transfer.length; l++)
		    {
			string[l] = transfer[l];
		    }
		}
	    }
	}
	else
	    string[0] = '0';

	if (string[2] == '0' && string[3] == '.')
	{
	    for (int i = 3; string[i - 1] != '\0'; i++)
		string[i - 1] = string[i];
	}

	boolean hasDecimal = false;
	// Trimming removes the '\0' padding left in the buffer.
	string = String.valueOf(string).trim().toCharArray();

	for (int i = 0; i < string.length; i++)
	{
	    if (string[i] == '.')
	    {
		hasDecimal = true;
		break;
	    }
	}

	if (hasDecimal)
	{
	    int i;
	    // Strips trailing zeros after the point one at a time. For example, "4.0" becomes "4.".
	    for (i = string.length - 1; string[i] != '.' && string[i] == '0'; i--)
	    {
		string = String.valueOf(string).substring(0, i).toCharArray();
	    }
	}

	// A trailing point is replaced with '\0', which the final trim removes, so 4.0 prints as 4.
	if (string[string.length - 1] == '.')
	    string[string.length - 1] = '\0';

	return String.valueOf(string).trim();
    }

    // ------------------------------------------------------------------------
    private Vector<ItemListType> crunchRecipeModified(Recipe recipe, boolean haveParent,
	    float multiply, int adjustServings, boolean excludePerishables,
	    boolean onlyPerishables, Vector<ItemListType> items,
	    ArrayList<Long> crunchedIds)
    {

	// Walks the recipe's ingredients and appends or merges rows into items, which is both argument
	// and result. Each ingredient's quantity is scaled by adjustment. Sub-recipes are crunched
	// recursively with the original multiply and adjustServings, so their scaling comes from their
	// own serving count. crunchedIds holds the ids on the current recursion path.
	long brandUid = 0;
	long ingredUid = 0;
	float value = 0.0f;
	IngredientWrapper2 ingredient = null;
	ItemListType profile = null;
	boolean foundIt;
	int servingSize = 0;
	float adjustment = multiply;
	// Nested calls receive the same multiply, so they leave this value unchanged.
	mutiply_Global = multiply;

	foundIt = false;

	if (haveParent)
	{
	    servingSize = adjustServings;
	}
	else
	{
	    servingSize = recipe.getServes();
	}

	if (servingSize == 0)
	{
	    servingSize = 1;
	}

	// For example, multiply 1, adjustServings 6 and a recipe serving 4 give an adjustment of 1.5.
	// Without a parent, or when either count is not positive, the adjustment stays at multiply.
	if (haveParent && adjustServings != 0 && recipe.getServes() > 0
		&& adjustServings > 0)
	{
	    adjustment *= ((float) adjustServings / (float) recipe.getServes());
	}

	int NUM_INGREDIENTS = 0;
	Ingredient ingreds[] = (Ingredient[]) null;

	if (recipe.getIngredients() != null)
	{
	    NUM_INGREDIENTS = recipe.getIngredients().size();
	    ingreds = new Ingredient[NUM_INGREDIENTS];
	    ingreds = recipe.getIngredients().toArray(ingreds);
	}

	for (int i = 0; i < NUM_INGREDIENTS; i++)
	{

	    // Both ids are reset for each ingredient because they decide which lookup runs and which
	    // merge key applies below.
	    brandUid = ingredUid = 0;
	    Ingredient itemp = ingreds[i];
	    ingredient = IngredientWrapper2.getWrapper(itemp);

	    if (itemp.getAmount() != null && itemp.getAmount().getUnit() != null
		    && itemp.getAmount().getUnit().getId() != null)
	    {
		// The wrapper's unitId is the recipe unit, or 0 when the ingredient has none.
		ingredient.unitId = itemp.getAmount().getUnit().getId();
	    }
	    else
	    {
		ingredient.unitId = 0L;
	    }

	    // A quantity of 0 or -1 counts as 1 before scaling, so an unmeasured item with adjustment
	    // 1.5 counts as 1.5.
	    if (ingredient.quantity == 0.0)
		value = 1.0f;
	    else
		value = ingredient.quantity;

	    if (value == -1.0)
		value = 1.0f;
	    value *= adjustment;
	    // An ingredient with no food but with a recipe descriptor is a sub-recipe. It adds its own
	    // rows to items instead of forming a row here.
	    if (ingredient.ingredient.getFood() == null && ingredient.ingredient.getRecipeDescriptor() != null)
	    {
		if (recursiveCrashProtection++ < 100000)
		{
		    RecipeDescriptor temp = ingredient.ingredient.getRecipeDescriptor();
		    RecipeService recipeService = ServiceFactory.getInstance().getRecipeService();
		    // The id is added before the recursive call and removed after it, so it is excluded
		    // only along the current path. The same sub-recipe used in two sibling places is
		    // counted twice.
		    if (!crunchedIds.contains(temp.getId()))
		    {
			crunchedIds.add(temp.getId());
			crunchRecipeModified(recipeService.findRecipe(temp.getId()), haveParent, multiply, adjustServings, excludePerishables, onlyPerishables, items, crunchedIds);
			crunchedIds.remove(temp.getId());
		    }
		}
	    }
	    else
	    {
		// A brand on the ingredient takes precedence, and ingredUid is set only when there is no
		// brand id. A branded row therefore carries an inUid of 0.
		if (ingreds[i].getBrand() != null && ingreds[i].getBrand().getId() != null)
		{
		    brandUid = ingreds[i].getBrand().getId();
		}
		else if (ingreds[i].getFood() != null && ingreds[i].getFood().getId() != null)
		{
		    ingredUid = ingreds[i].getFood().getId();
		}

		// A food-only ingredient loads the food's default brand, or brand 0. A branded ingredient
		// loads its own brand directly.
		if (ingredUid != 0)
		{
		    ingredient = getIngredientInfo(ingredient, ingredient.ingredient.getFood());
		}
		else
		{
		    ingredient = getBrandInfo(ingredient, brandUid);
		}

		UnitsService us = ServiceFactory.getInstance().getUnitsService();
		// The name comes from the loaded brand in getBrandInfo. An empty name sends the ingredient
		// to the plain-row branch below.
		if (!ingredient.name.isEmpty())
		{
		    // With onlyPerishables set, an ingredient whose brand group is not perishable adds no
		    // row at all.
		    if (!onlyPerishables
			    || (onlyPerishables && ingredient.isPerishable))
		    {
			// For a generic or absent recipe unit, a divisible brand of the food is preferred as
			// the source of the bulk unit and package data.
			Unit temp = getGenericUnit2(ingredient);
			float computedValue = -1.0f;
			Brand freshBrand = null;

			if (temp != null)
			{
			    Object[] objs = getFreshBrand2(ingredient);
			    if (objs[1] != null)
			    {

				ingredient = (IngredientWrapper2) objs[0];
				freshBrand = (Brand) objs[1];
				brandUid = freshBrand.getId();
			    }
			}
			// Both branches convert the scaled quantity into the wrapper's bulk unit. A result of
			// -1 is handled below as no conversion. When the ingredient names a brand and a
			// divisible brand was found, the row is keyed by the uid of the brand last loaded into
			// the wrapper.
			if (ingreds[i].getBrand() != null && ingreds[i].getBrand().getId() != null && temp != null && freshBrand != null)
			{
			    Unit recipeUnit = us.findUnit(ingredient.unitId);
			    Unit bulkUnit = us.findUnit(ingredient.bulkUnit);
			    computedValue = (float) cruncher.convertToBulkUnit2(value, recipeUnit, bulkUnit, ingredient);
			    brandUid = ingredient.uid;

			}
			else
			{
			    Unit recipeUnit = us.findUnit(ingredient.unitId);
			    Unit bulkUnit = us.findUnit(ingredient.bulkUnit);
			    computedValue = (float) cruncher.convertToBulkUnit2(value, recipeUnit, bulkUnit, ingredient);
			}

			Unit recipeUnit = us.findUnit(ingredient.unitId);
			freshBrand = null;
			// When there is no conversion and no recipe unit, a divisible brand is searched for
			// again, and if one is found the conversion is retried against its bulk unit.
			if (computedValue == -1 && recipeUnit == null)
			{
			    Object[] objs = getFreshBrand2(ingredient);

			    if (objs[1] != null)
			    {
				ingredient = (IngredientWrapper2) objs[0];
				freshBrand = (Brand) objs[1];

				brandUid = freshBrand.getId();
			    }
			}

			if (computedValue == -1 && recipeUnit == null && freshBrand != null)
			{
			    Unit bulkUnit = us.findUnit(ingredient.bulkUnit);
			    computedValue = (float) cruncher.convertToBulkUnit2(value, recipeUnit, bulkUnit, ingredient);
			    brandUid = ingredient.uid;
			}
			profile = new ItemListType();

			// unitUid keeps the recipe unit for display. recipeValue is the scaled recipe
			// quantity, forced to 1 when it comes out 0, for example when multiply is 0.
			if (ingredient.ingredient.getAmount() != null && ingredient.ingredient.getAmount().getUnit() != null && ingredient.ingredient.getAmount().getUnit().getId() != null)
			{
			    profile.unitUid = ingredient.ingredient.getAmount().getUnit().getId().longValue();
			}
			if (ingredient.quantity != 0)
			    profile.recipeValue = ingredient.quantity * adjustment;
			else
			    profile.recipeValue = 1.0f * adjustment;

			if (profile.recipeValue == 0.0f)
			{
			    profile.recipeValue = 1.0f;
			}
			profile.inUid = ingredUid;
			profile.brandUid = brandUid;
			Unit genUnit = getGenericUnit2(ingredient);
			if (genUnit != null)
			    profile.genericUnit = genUnit.getId().longValue();
			// A non-zero genericUnit, either a generic unit or the -1 id for no unit, selects the
			// brand's bulk unit and the converted value. Otherwise the recipe unit and the scaled
			// value are kept.
			profile.bulkUnit = (profile.genericUnit != 0) ? ingredient.bulkUnit : ingredient.unitId;
			// When neither a recipe unit nor a bulk unit was chosen, the brand's bulk unit is
			// used.
			if (profile.bulkUnit == 0L && ingredient.unitId == 0)
			{
			    profile.bulkUnit = ingredient.bulkUnit;
			}
			profile.value = (profile.genericUnit != 0) ? computedValue : value;

			foundIt = false;
			// Looks for an earlier row to merge into. The first match absorbs this ingredient and
			// no new row is added.
			for (int j = 0; j < items.size(); j++)
			{
			    ItemListType item = items.get(j);
			    Unit temp1 = null;
			    Unit temp2 = null;
			    // Java binds && before ||, so the first test skips only when this profile's value
			    // is -1 and the row's is not. A row without a food, or with a different food id,
			    // brand or bulk unit, is also skipped.
			    if ((profile.value != -1.0f || item.value != -1.0f)
				    && profile.value == -1.0f
				    || item.ingredient == null
				    || item.ingredient.getFood() == null
				    || ingredUid != item.ingredient.getFood().getId().longValue()
				    || profile.brandUid != item.brandUid
				    || profile.bulkUnit != item.bulkUnit)
			    {
				continue;
			    }
			    else
			    {
				// Bulk values add only when this profile was converted. Recipe quantities add
				// directly in the same unit or are converted between units of one type; if the
				// types differ, recipeValue is left as it is.
				if (profile.value != -1.0f)
				    item.value += profile.value;
				if (profile.unitUid == item.unitUid)
				    item.recipeValue += value;
				else if ((temp1 = us.findUnit(profile.unitUid)) != null && (temp2 = us.findUnit(item.unitUid)) != null)
				{
				    if (temp1.getType() == temp2.getType())
					item.recipeValue += cruncher.convertToBulkUnit2(value, temp1, temp2, ingredient);
				}

				// A row that started without a recipe unit takes this ingredient's unit.
				if (profile.unitUid != 0L && item.unitUid == 0)
				{
				    item.unitUid = profile.unitUid;
				}
			    }
			    foundIt = true;
			    break;
			}
			// No match was found, so a new row is added, marked not yet accurate, with the brand's
			// nutrients and its group id as the category.
			if (foundIt == false)
			{
			    if (ingredient.quantity != 0)
				profile.recipeValue = ingredient.quantity * adjustment;
			    else
				profile.recipeValue = 1.0f * adjustment;

			    if (profile.recipeValue == 0.0f)
			    {
				profile.recipeValue = 1.0f;
				profile.bulkUnit = ingredient.bulkUnit;
			    }

			    profile.accurate = false;

			    if (ingredient.brand != null)
			    {
				// The brand's nutrient list is copied into an array. Without a brand, the row
				// keeps the nutrient array ItemListType gives it.
				profile.nutrient = ingredient.brand.getNutrients().toArray(new Nutrient[0]);

				if (ingredient.brand.getGroup() != null
					&& ingredient.brand.getGroup().getId() != null)
				{
				    profile.cat = ingredient.brand.getGroup().getId();
				}
			    }

			    // The row keeps a reference to the recipe's Ingredient, and processItems later
			    // writes the amount back onto it.
			    profile.ingredient = ingreds[i];
			    items.add(profile);
			}
		    }

		}
		else
		{

		    // Plain row for an ingredient whose brand data gave no name. value and recipeValue
		    // both hold the scaled quantity, with no brand or bulk unit, and the row is always
		    // appended, never merged.
		    ItemListType item = new ItemListType();
		    item.value = value;

		    profile = new ItemListType();

		    if (ingredient.ingredient.getAmount() != null
			    && ingredient.ingredient.getAmount().getUnit() != null
			    && ingredient.ingredient.getAmount().getUnit().getId() != null)
		    {
			profile.unitUid = ingredient.ingredient.getAmount().getUnit().getId();
		    }

		    item.recipeValue = value;
		    item.accurate = false;

		    item.inUid = ingredUid;
		    item.brandUid = 0L;
		    Unit temp = getGenericUnit2(ingredient);
		    if (temp != null && temp.getId() != null)
			item.genericUnit = temp.getId();
		    item.bulkUnit = 0L;
		    item.unitUid = ingredient.unitId;
		    item.cat = 0L;

		    item.ingredient = ingreds[i];
		    items.add(item);
		}
	    }
	}

	return items;
    }

    /**
     * Clears the wrapper's conversion, package, serving, price and nutrient fields. When a food is
     * given, it fills them through getBrandInfo from the ingredient's own brand, else the food's
     * default brand, else brand id 0. The wrapper is changed in place and also returned.
     */
    private IngredientWrapper2 getIngredientInfo(IngredientWrapper2 ingredient, Food ingredientObj)
    {
	ingredient.vwc = new VolumeWeightConversion[0];
	ingredient.singleVolumeConversion = 0.0;
	ingredient.singleVolumeUnit = 0;
	ingredient.singleWeightConversion = 0.0;
	ingredient.singleWeightUnit = 0;
	ingredient.bulkUnit = 0;
	ingredient.packageSize = 0.0f;
	ingredient.packageUnit = 0;
	ingredient.dividePackage = false;
	ingredient.serve = 0.0f;
	ingredient.serveUnit = 0;
	ingredient.dollar = new Money(0);

	// Only the first 14 nutrient slots are reset here.
	for (int i = 0; i < 14; i++)
	{
	    ingredient.nutrient[i] = new Nutrient();
	}

	Food food = null;

	food = ingredientObj;
	if (food != null)
	{
	    if (ingredient.ingredient.getBrand() != null && ingredient.ingredient.getBrand().getId() != null)
		ingredient = getBrandInfo(ingredient, ingredient.ingredient.getBrand().getId());
	    else if (food.getDefaultBrand() != null)
		ingredient = getBrandInfo(ingredient, food.getDefaultBrand().getId());
	    else
		ingredient = getBrandInfo(ingredient, 0L);
	}
	return ingredient;
    }

    /**
     * Loads one brand by id into the wrapper: name, package size and unit (which also becomes the
     * bulk unit), serving size, price, divide flag, perishability, uid, and nutrients placed by
     * type id. It also builds the volume-weight conversion list. When the package unit and the
     * serving unit differ in type, slot 0 holds a pair derived from the brand's own numbers,
     * followed by the brand's conversions. Null slots are dropped at the end. An unknown brand
     * leaves the cleared fields and an empty conversion array.
     */
    private IngredientWrapper2 getBrandInfo(IngredientWrapper2 ingredient, long brandUid)
    {
	// Starts with three empty slots, so an unknown brand ends with no conversions after the null
	// filter.
	ingredient.vwc = new VolumeWeightConversion[3];
	ingredient.singleVolumeConversion = 0.0;
	ingredient.singleVolumeUnit = 0;
	ingredient.singleWeightConversion = 0.0;
	ingredient.singleWeightUnit = 0;
	ingredient.bulkUnit = 0;
	ingredient.packageSize = 0.0f;
	ingredient.packageUnit = 0;
	ingredient.dividePackage = false;
	ingredient.serve = 0.0f;
	ingredient.serveUnit = 0;
	ingredient.dollar = new Money(0);

	// Slots are filled with empty Nutrient objects first. The brand's nutrients then replace slots
	// by type id.
	for (int i = 0; i < 14; i++)
	{
	    ingredient.nutrient[i] = new Nutrient();
	}
	BrandService bs = ServiceFactory.getInstance().getBrandService();
	Brand brand = bs.getBrand(brandUid);
	if (brand != null)
	{
	    int size = brand.getVolumeWeightConversions().size();
	    // With no brand conversions, three zero conversions fill the list. Otherwise slot 0 is
	    // reserved ahead of the brand's own conversions.
	    if (size == 0)
	    {
		ingredient.vwc = new VolumeWeightConversion[3];
		ingredient.vwc[0] = getVolumeWeightConversion();
		ingredient.vwc[1] = getVolumeWeightConversion();
		ingredient.vwc[2] = getVolumeWeightConversion();
	    }
	    else
	    {
		ingredient.vwc = new VolumeWeightConversion[size + 1];
		ingredient.vwc[0] = getVolumeWeightConversion();
	    }

	    // This name is what crunchRecipeModified and addNutrientInfo test for emptiness.
	    ingredient.name = brand.getName();

	    if (brand.getPackageSize() != null && brand.getPackageSize().getUnit() != null)
	    {
		// The package unit doubles as the bulk unit that quantities are converted into.
		ingredient.packageUnit = ingredient.bulkUnit = brand.getPackageSize().getUnit().getId();
	    }

	    if (brand.getPackageSize() != null && brand.getPackageSize().getQuantity() != null)
	    {
		ingredient.packageSize = brand.getPackageSize().getQuantity().floatValue();
	    }

	    if (brand.getServingSize() != null && brand.getServingSize().getUnit() != null)
	    {
		ingredient.serveUnit = brand.getServingSize().getUnit().getId();
		// A serving unit is taken to come with a serving quantity, which is read here without a
		// null check.
		ingredient.serve = brand.getServingSize().getQuantity().floatValue();
	    }

	    for (Iterator<Nutrient> nutrients = brand.getNutrients().iterator(); nutrients.hasNext();)
	    {
		Nutrient nutrient = nutrients.next();
		NutrientType nut = nutrient.getType();
		// Nutrient type ids are 1-based, so they must run from 1 to the array's length.
		if (nut != null)
		    ingredient.nutrient[nut.getId().intValue() - 1] = nutrient;
	    }

	    UnitsService us = ServiceFactory.getInstance().getUnitsService();
	    Unit priceUnit = us.findUnit(ingredient.packageUnit);
	    Unit serveUnit = us.findUnit(ingredient.serveUnit);

	    boolean brandConversion = false;
	    // Derives a volume-weight pair when the package is priced in one type and servings are
	    // measured in the other. For example, a 2-liter package with 8 servings of 250 g gives 2
	    // liters against 2000 g.
	    if (priceUnit != null && serveUnit != null)
	    {
		if (priceUnit.getType() == UnitType.VOLUME
			&& serveUnit.getType() == UnitType.WEIGHT)
		{
		    // here we have to keep the data from the
		    // brand and put it into 0'th element
		    // and put the 1st element of the brand's
		    // VWC into the 2nd element...

		    if (brand.getPackageSize() != null)
		    {

			VolumeWeightConversion conversion1 = ingredient.vwc[0];
			if (conversion1 == null)
			    conversion1 = new VolumeWeightConversion();

			// The package size is rounded to two decimals and the servings total to one decimal,
			// both through text so a locale comma can be replaced.
			DecimalFormat df1 = new DecimalFormat("######.00");
			double dd1dec = 0.0d;
			String strdf1 = df1.format(brand.getPackageSize()
				.getQuantity().floatValue());
			if (strdf1.contains(","))
			{
			    strdf1 = strdf1.replaceAll(",", ".");
			    dd1dec = new Double(strdf1);
			}
			else
			    dd1dec = new Double(df1.format(brand
				    .getPackageSize().getQuantity().floatValue()));

			conversion1 = new VolumeWeightConversion();
			Amount volumeAmount = new Amount();
			volumeAmount.setQuantity(Fraction.getFraction(dd1dec));
			volumeAmount.setUnit(priceUnit);
			conversion1.setVolume(volumeAmount);

			Amount weightAmount = new Amount();
			DecimalFormat df2 = new DecimalFormat("#######.0");
			// Without servings per container, the weight side stays an empty Amount with no
			// quantity or unit.
			if (brand.getServingsPerContainer() != null)
			{
			    float val = brand.getServingsPerContainer()
				    .floatValue() * ingredient.serve;
			    double dd2dec = 0.0d;
			    String strdf2 = df2.format(val);
			    if (strdf2.contains(","))
			    {
				strdf2 = strdf2.replaceAll(",", ".");
				dd2dec = new Double(strdf2);
			    }
			    else
				dd2dec = new Double(df2.format(val));

			    weightAmount.setQuantity(Fraction.getFraction(dd2dec));
			    weightAmount.setUnit(serveUnit);
			}
			conversion1.setWeight(weightAmount);
			ingredient.vwc[0] = conversion1;
			brandConversion = true;
		    }

		}
		else if (priceUnit.getType() == UnitType.WEIGHT
			&& serveUnit.getType() == UnitType.VOLUME)
		{
		    // same code as above, but with weight and Volume
		    // interchanged

		    VolumeWeightConversion conversion1 = ingredient.vwc[0];
		    if (conversion1 == null)
			conversion1 = new VolumeWeightConversion();

		    // Mirror of the branch above: the package size becomes the weight, and servings per
		    // container times serving size becomes the volume.
		    DecimalFormat df1 = new DecimalFormat("######.00");
		    double dd1dec = 0.0d;
		    String strdf1 = df1.format(brand.getPackageSize()
			    .getQuantity().floatValue());
		    if (strdf1.contains(","))
		    {
			strdf1 = strdf1.replaceAll(",", ".");
			dd1dec = new Double(strdf1);
		    }
		    else
			dd1dec = new Double(df1.format(brand.getPackageSize()
				.getQuantity().floatValue()));

		    conversion1 = new VolumeWeightConversion();
		    Amount weightAmount = new Amount();
		    weightAmount.setQuantity(Fraction.getFraction(dd1dec));
		    weightAmount.setUnit(priceUnit);
		    conversion1.setWeight(weightAmount);

		    Amount volumeAmount = new Amount();
		    DecimalFormat df2 = new DecimalFormat("#######.0");
		    if (brand.getServingsPerContainer() != null)
		    {
			float val = brand.getServingsPerContainer()
				.floatValue() * ingredient.serve;
			double dd2dec = 0.0d;
			String strdf2 = df2.format(val);
			if (strdf2.contains(","))
			{
			    strdf2 = strdf2.replaceAll(",", ".");
			    dd2dec = new Double(strdf2);
			}
			else
			    dd2dec = new Double(df2.format(val));

			volumeAmount.setQuantity(Fraction.getFraction(dd2dec));
			volumeAmount.setUnit(serveUnit);
		    }
		    conversion1.setVolume(volumeAmount);
		    ingredient.vwc[0] = conversion1;
		    brandConversion = true;
		}
	    }

	    // without a brand conversion the brand's own conversions start at 0
	    int j = brandConversion ? 1 : 0;
	    // With a derived pair, the brand's conversions fill slot 1 onward. Otherwise they
	    // overwrite the zero conversion from slot 0, and the last slot stays null to be dropped
	    // below.
	    for (Iterator<VolumeWeightConversion> conversions = brand
		    .getVolumeWeightConversions().iterator(); conversions
		    .hasNext();)
	    {
		VolumeWeightConversion conversion = conversions.next();
		ingredient.vwc[j] = conversion;
		j++;
	    }

	    // When the package size, package unit and serving quantity are known but the serving has
	    // no unit, a per-serving factor is stored by the package unit's type. The factor is
	    // package size over serving quantity times servings per container, so 500 g with 10
	    // servings of 1 gives 50.
	    if (ingredient.packageSize != 0 && ingredient.packageUnit != 0
		    && ingredient.serve != 0 && ingredient.serveUnit == 0)
	    {
		if (brand.getServingsPerContainer().floatValue() != 0)
		{
		    if (priceUnit.getType() == UnitType.WEIGHT)
		    {

			ingredient.singleWeightConversion = ingredient.packageSize
				/ (ingredient.serve * brand
					.getServingsPerContainer()
					.doubleValue());
			ingredient.singleWeightUnit = brand.getPackageSize()
				.getUnit().getId();
		    }
		    else
		    {
			ingredient.singleVolumeConversion = ingredient.packageSize
				/ (ingredient.serve * brand
					.getServingsPerContainer()
					.doubleValue());
			ingredient.singleVolumeUnit = brand.getPackageSize()
				.getUnit().getId();
		    }
		}
	    }

	    j = 1;
	    // A conversion whose volume has no unit gives the weight per one of that quantity; for
	    // example, 3 against 150 g gives 50 g. A weight without a unit gives volume per one in the
	    // same way. Later conversions overwrite earlier ones.
	    for (Iterator<VolumeWeightConversion> conversions = brand
		    .getVolumeWeightConversions().iterator(); conversions
		    .hasNext();)
	    {
		VolumeWeightConversion conversion = conversions.next();
		if (conversion.getVolume() != null
			&& conversion.getVolume().getUnit() == null
			&& conversion.getWeight() != null
			&& conversion.getWeight().getUnit() != null
			&& conversion.getVolume().getQuantity() != null
			&& conversion.getWeight().getQuantity() != null)
		{
		    ingredient.singleWeightConversion = conversion.getWeight()
			    .getQuantity().floatValue()
			    / conversion.getVolume().getQuantity().floatValue();
		    ingredient.singleWeightUnit = conversion.getWeight()
			    .getUnit().getId();
		}

		if (conversion.getWeight() != null
			&& conversion.getWeight().getUnit() == null
			&& conversion.getVolume() != null
			&& conversion.getVolume().getUnit() != null
			&& conversion.getWeight().getQuantity() != null
			&& conversion.getVolume().getQuantity() != null)
		{
		    ingredient.singleVolumeConversion = conversion.getVolume()
			    .getQuantity().floatValue()
			    / conversion.getWeight().getQuantity().floatValue();
		    ingredient.singleVolumeUnit = conversion.getVolume()
			    .getUnit().getId();
		}

	    }
	    // These fields are set again after the conversion work, so the wrapper ends with this
	    // brand's price, package, divide flag and serving data.
	    ingredient.brand = brand;
	    ingredient.dollar = brand.getPrice();
	    if (brand.getPackageSize() != null && brand.getPackageSize().getQuantity() != null)
		ingredient.packageSize = brand.getPackageSize().getQuantity().floatValue();
	    ingredient.dividePackage = brand.getDivide() != null && brand.getDivide();
	    if (brand.getServingSize() != null && brand.getServingSize().getQuantity() != null)
		ingredient.serve = brand.getServingSize().getQuantity().floatValue();
	    if (brand.getServingSize() != null && brand.getServingSize().getUnit() != null)
		ingredient.serveUnit = brand.getServingSize().getUnit().getId();

	    // Perishability changes only when the brand has a group. Otherwise the wrapper keeps its
	    // previous value, because this method does not reset it.
	    if (brand.getGroup() != null)
		ingredient.isPerishable = brand.getGroup().getPerishable();

	    ingredient.uid = brandUid;
	}

	ArrayList<VolumeWeightConversion> tempList = new ArrayList<VolumeWeightConversion>();
	for (int j = 0; j < ingredient.vwc.length; j++)
	{
	    Object obj = ingredient.vwc[j];
	    if (obj != null)
		tempList.add(ingredient.vwc[j]);
	}

	ingredient.vwc = tempList.toArray(new VolumeWeightConversion[0]);
	return ingredient;
    }

    /**
     * Builds a conversion of 0 in unit id 0 on both sides, used to fill unused slots.
     */
    private VolumeWeightConversion getVolumeWeightConversion()
    {
	VolumeWeightConversion tempConv = new VolumeWeightConversion();
	Amount vol = new Amount();
	Unit unit = new Unit();
	unit.setId(new Long(0));
	vol.setUnit(unit);
	vol.setQuantity(Fraction.getFraction(0.0));
	tempConv.setVolume(vol);
	Amount weight = new Amount();
	unit = new Unit();
	unit.setId(new Long(0));
	weight.setUnit(unit);
	weight.setQuantity(Fraction.getFraction(0.0));
	tempConv.setWeight(weight);
	return tempConv;
    }

    /**
     * Second stage over the crunched rows. addNutrientInfo chooses brands, totals nutrients and
     * merges rows by brand, and returns a new vector. Each remaining row is then replaced by index
     * with the result of addListItem. Progress is reported per row, and cancellation returns an
     * empty vector.
     */
    private Vector<ItemListType> showTotal(Vector<ItemListType> items,
	    boolean divideNutrients, int adjustServings, boolean haveParent,
	    int days, boolean useAbbreviation, IProgressMonitor monitor)
    {
	int i = 0;

	ItemListType item, temp;
	items = addNutrientInfo(items, true, divideNutrients, adjustServings, haveParent, days);

	i = 0;

	monitor.beginTask("Adding Ingredient Data... Please Wait!", items.size() + 3);
	for (ItemListType itemListType : items)
	{
	    item = itemListType;
	    if (monitor.isCanceled())
		return new Vector<ItemListType>();

	    monitor.worked(1);
	    temp = addListItem(item, true, useAbbreviation, monitor);
	    items.set(i, temp);
	    i++;
	}

	return items;
    }

    /**
     * Fills a row's display data. It loads the row's brand, or the food's default brand, into a
     * wrapper and formats nutrient strings. It builds the label "name, count unit" into
     * bestBuyString and computes cost. It also sets amount to the recipe quantity in its most
     * readable unit. Rows without a food are returned unchanged.
     */
    private ItemListType addListItem(ItemListType item, boolean haveIt,
	    boolean useAbbreviation, IProgressMonitor monitor)
    {

	if (item.ingredient.getFood() == null)
	    return item;
	float value = item.value;
	float recipeValue = item.recipeValue;
	long inUid = item.inUid;
	long brandUid = item.brandUid;

	long bulkUnitId = item.bulkUnit;
	long recipeUnitId = item.unitUid;
	String str2 = "";
	float ingredientCost = 0.0f;
	float dollarAmount = 0.0f;
	IngredientWrapper2 ingredient = IngredientWrapper2
		.getWrapper(item.ingredient);

	if (ingredient.ingredient != null && ingredient.ingredient.getFood() != null && ingredient.ingredient.getFood().getName() != null)
	    monitor.setTaskName(ingredient.ingredient.getFood().getName());

	if (brandUid != 0)
	    ingredient = getBrandInfo(ingredient, brandUid);
	else
	    ingredient = getIngredientInfo(ingredient, item.ingredient.getFood());

	Nutrient[] nutrients = item.nutrient;
	for (int i = 0; i < nutrients.length; i++)
	{
	    Nutrient newNutrient = nutrients[i];
	    // Rows not marked accurate show "*" for every nutrient quantity. Accurate rows get a
	    // proper fraction above 0.2 and one-decimal rounding above 0.02, and values of 0.02 or
	    // less keep their existing string.
	    if (item.accurate == false && newNutrient != null
		    && newNutrient.getQuantity() != null)
	    {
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
			DecimalFormat df2 = new DecimalFormat("########.#");
			double dd2dec = 0.0d;
			String strdf2 = df2.format(nutValue);
			if (strdf2.contains(","))
			{
			    strdf2 = strdf2.replaceAll(",", ".");
			    dd2dec = new Double(strdf2);
			}
			else
			    dd2dec = new Double(df2.format(nutValue));
			newNutrient.setQuantityString(Fraction.getFraction(dd2dec).toProperString());
		    }
		}
	    }
	}

	String str = "";
	// totalAmount, the package count times the package size, only decides plural names. A negative
	// product, such as from a value of -1, falls back to value.
	double totalAmount = value * ingredient.packageSize;

	if (totalAmount < 0)
	{
	    totalAmount = value;
	}

	// A bulk unit of -1 shows only the formatted package count, or "[none]" when the wrapper has
	// no bulk unit and the row has no brand.
	if (bulkUnitId == -1)
	{
	    bulkUnitId = ingredient.bulkUnit;
	    if (ingredient.bulkUnit != 0)
	    {
		str = formatNumber(value, ingredient.packageSize,
			ingredient.dividePackage);
	    }
	    else if (brandUid != 0)
	    {
		str = formatNumber(value, ingredient.packageSize,
			ingredient.dividePackage);
	    }
	    else
	    {
		str = "[none]";
	    }
	}
	else
	{
	    String str1 = "";
	    str2 = "";
	    String str3 = "";
	    String str4 = "";
	    // The label starts with the brand name when the value is non-zero. Otherwise a row with an
	    // inUid takes its text from getName, plural when totalAmount exceeds 1 or the bulk unit is
	    // set and not generic.
	    if (!ingredient.name.isEmpty() && value != 0)
	    {
		str1 = ingredient.name;
	    }
	    else if (item.inUid != 0)
	    {
		str1 = getName(totalAmount > 1
			|| (item.bulkUnit != 0 && !isGeneric(item.bulkUnit)),
			(item.bulkUnit != 0 && isGeneric(item.bulkUnit)),
			item.inUid);
	    }
	    else
	    {
		str1 = ingredient.name;
	    }

	    // Without a package size the count is blank, so only the name and the unit appear.
	    if (ingredient.packageSize == 0)
	    {
		str2 = " ";
	    }
	    else
	    {
		str2 = formatNumber(value, ingredient.packageSize,
			ingredient.dividePackage);
	    }

	    str3 = (ingredient.packageUnit != 0) ? " " : "";
	    // The unit name is the abbreviation when requested, and plural when the package count
	    // times the package size exceeds 1. For example, 2 packages of size 0.5 give 1, which
	    // stays singular.
	    str4 = (ingredient.packageUnit != 0) ? getName(
		    value * ingredient.packageSize > 1, ingredient.packageUnit,
		    useAbbreviation) : "";

	    str = str1;
	    if (!str.isEmpty())
	    {
		str += ", ";
	    }
	    // For example, a name, the count "2" and a unit give "name, 2 unit"; an empty name gives
	    // just the count and the unit.
	    str = str + str2.trim() + str3 + str4;
	}

	// Cost uses the rounded package quantity: formatNumber's text, divided by package size, times
	// the brand's price, then divided by the global multiply. For example, a bulk value of 3 with
	// package size 2 rounds to 4, which is 2 packages, so at 3.00 each it costs 6.00 before that
	// division.
	if (ingredient.packageSize != 0 && !str2.equals("-1"))
	{
	    dollarAmount = new Double(formatNumber(value, ingredient.packageSize, ingredient.dividePackage)).floatValue();
	    dollarAmount /= (ingredient.packageSize != 0) ? ingredient.packageSize
		    : 1;
	    ingredientCost = (float) (dollarAmount * ingredient.dollar.getBigDecimalValue().doubleValue());
	    ingredientCost /= mutiply_Global;
	}
	else
	{
	    // -1 marks a row for which no cost could be computed, and it is stored as the row's price
	    // below.
	    dollarAmount = -1.0f;
	    ingredientCost = -1.0f;
	}

	Amount amount = new Amount();
	UnitsService us = ServiceFactory.getInstance().getUnitsService();
	// bulkUnit comes from the row's stored bulk unit. bulkUnitId may have been replaced by the
	// wrapper's bulk unit above when it was -1.
	Unit bulkUnit = us.findUnit(item.bulkUnit);
	Unit recipeUnit = us.findUnit(recipeUnitId);
	// With no recipe unit, the plain recipe quantity is shown, formatted without rounding to
	// packages.
	if (recipeUnitId == 0)
	{
	    amount.setQuantity((Fraction.getFraction(recipeValue)));
	    String number = formatNumber(recipeValue, 1.0, true);

	    amount.setQuantityString(number);
	    amount.setUnit(new Unit());
	}
	else
	{
	    // With no bulk unit, or a bulk value of -1, the recipe quantity is shown in its own unit,
	    // moved to its most readable unit and written as a fraction.
	    if ((bulkUnitId == 0 || value == -1) && recipeUnitId != 0)
	    {
		amount.setQuantity(Fraction.getFraction(recipeValue));
		Unit unit = us.findUnit(recipeUnitId);
		amount.setUnit(unit);
		amount = adjustIngredientAmount(amount);
		amount.setQuantityString(getFractionValue(amount.getQuantity()
			.floatValue(), amount.getUnit().getId()));
	    }
	    else
	    {
		// When the bulk and recipe units share a type, the recipe quantity is still shown in the
		// recipe unit.
		if (bulkUnit.getType() == recipeUnit.getType())
		{
		    amount.setQuantity(Fraction.getFraction(recipeValue));
		    Unit unit = us.findUnit(recipeUnitId);
		    amount.setUnit(unit);
		    amount = adjustIngredientAmount(amount);
		    amount.setQuantityString(getFractionValue(amount
			    .getQuantity().floatValue(), amount.getUnit().getId()));
		}
		else
		{
		    // When the types differ, the amount is shown from the bulk side. A recipe value of 0
		    // falls back to the bulk value.
		    if (recipeValue == 0)
		    {
			recipeValue = value;
		    }

		    long nonGenericUnit = bulkUnitId;
		    double temp;
		    amount = new Amount();
		    // For a non-generic bulk unit, the quantity is converted into the first generic unit
		    // of the same type. Any type other than weight is treated as volume. A value of 0
		    // converts the recipe value instead, and a value of -1 converts nothing.
		    if (!isGeneric(bulkUnitId))
			// we're in a bad spot here, no simple
			// conversion
		    {
			if (bulkUnit.getType() == UnitType.WEIGHT)
			    nonGenericUnit = getFirstNonGenericUnit(UnitType.WEIGHT);
			else
			    nonGenericUnit = getFirstNonGenericUnit(UnitType.VOLUME);

			if (value == 0)
			{
			    temp = cruncher.convertToBulkUnit2(recipeValue, bulkUnit, us.findUnit(nonGenericUnit), ingredient);
			    recipeValue = (float) temp;
			}
			else if (value != -1)
			{
			    temp = cruncher.convertToBulkUnit2(value, bulkUnit, us.findUnit(nonGenericUnit), ingredient);
			    recipeValue = (float) temp;
			}

			// A conversion result of -1 sets "?" as the quantity text.
			if (recipeValue != -1)
			{
			    amount.setQuantity(Fraction.getFraction(recipeValue));
			    Unit unit = us.findUnit(nonGenericUnit);
			    amount.setUnit(unit);
			    amount = adjustIngredientAmount(amount);
			    amount.setQuantityString(getFractionValue(amount.getQuantity().floatValue(), amount.getUnit().getId()));
			}
			else
			{
			    amount.setQuantityString("?");
			}

			// A quantity that comes out as 0 in the readable unit is redone from recipeValue at
			// one decimal. For example, 0.04 shows as 0 and 0.06 as 1/10.
			if (amount.getQuantity().floatValue() == 0.0f)
			{
			    float tempVal = Fraction.getFraction(recipeValue).floatValue();
			    DecimalFormat df2 = new DecimalFormat("########.#");
			    double dd2dec = 0.0d;
			    String strdf2 = df2.format(tempVal);
			    if (strdf2.contains(","))
			    {
				strdf2 = strdf2.replaceAll(",", ".");
				dd2dec = new Double(strdf2);
			    }
			    else
				dd2dec = new Double(df2.format(tempVal));

			    amount.setQuantityString(Fraction.getFraction(dd2dec).toProperString());
			    amount.setQuantity(Fraction.getFraction(dd2dec));
			}
		    }
		    else
		    {
			// For a generic bulk unit, the bulk value is shown in the bulk unit itself.
			recipeValue = value;
			nonGenericUnit = bulkUnitId;
			amount.setQuantity(Fraction.getFraction(recipeValue));
			Unit unit = us.findUnit(nonGenericUnit);
			amount.setUnit(unit);
			amount = adjustIngredientAmount(amount);
			amount.setQuantityString(getFractionValue(amount
				.getQuantity().floatValue(), amount.getUnit()
				.getId()));

			if (amount.getQuantity().floatValue() == 0.0f)
			{
			    float tempVal = Fraction.getFraction(recipeValue).floatValue();
			    DecimalFormat df2 = new DecimalFormat("########.#");
			    double dd2dec = 0.0d;
			    String strdf2 = df2.format(tempVal);
			    if (strdf2.contains(","))
			    {
				strdf2 = strdf2.replaceAll(",", ".");
				dd2dec = new Double(strdf2);
			    }
			    else
				dd2dec = new Double(df2.format(tempVal));
			    amount.setQuantityString(Fraction.getFraction(dd2dec).toProperString());
			    amount.setQuantity(Fraction.getFraction(dd2dec));
			}

			nonGenericUnit = bulkUnitId;
			unit = us.findUnit(nonGenericUnit);
			// The row's bestByAmount must already exist, since only its unit is set here.
			item.bestByAmount.setUnit(unit);
		    }
		}
		item.amount = amount;
	    }
	}

	item.amount = amount;
	// Any "-1" in the label, such as a -1 package count, is removed from the text.
	if (str.contains("-1"))
	{
	    str = str.replace("-1", "");
	}

	item.bestBuyString = str;
	// The cost is rounded to two decimals, so a cost of -1 stays -1.
	DecimalFormat df2 = new DecimalFormat("#########.##");
	double dd2dec = 0.0d;
	String strdf2 = df2.format(ingredientCost);
	if (strdf2.contains(","))
	{
	    strdf2 = strdf2.replaceAll(",", ".");
	    dd2dec = new Double(strdf2);
	}
	else
	    dd2dec = new Double(df2.format(ingredientCost));

	item.dollar = new Money(dd2dec);

	amount.getQuantity();

	return item;
    }

    // ------------------------------------------------------------------------
    private Vector<ItemListType> addNutrientInfo(
	    Vector<ItemListType> items, boolean haveIt,
	    boolean divideNutrients, int adjustServings, boolean haveParent,
	    int days)
    {
	// Runs three passes. First, food rows without a brand get the food's default brand, and when
	// that brand has a group, possibly the closest-size brand. Second, every row gets nutrition
	// from computeNutrition, which also updates accuracyValue. Third, rows that share a brand are
	// merged into earlier rows, and the survivors are returned in a new vector.
	UnitsService us = ServiceFactory.getInstance().getUnitsService();

	// search for correct brand
	// use unit information from there instead of unruly units
	// like "l" for 0.25
	for (int i = 0; i < items.size(); i++)
	{
	    ItemListType item = items.get(i);

	    if (item.brandUid == 0 && item.inUid != 0)
	    {
		long bestBrandUid = 0L;
		long bestBulkUnit = 0;
		IngredientWrapper2 ingredient = IngredientWrapper2.getWrapper(item.ingredient);
		ingredient = getIngredientInfo(ingredient, item.ingredient.getFood());
		// An empty name means no brand could be loaded, so the row keeps brand 0.
		if (!ingredient.name.isEmpty())
		{
		    bestBrandUid = ingredient.uid;
		    bestBulkUnit = item.bulkUnit;
		    ClosestBrandAttribute cba = null;
		    Unit bulkUnit = us.findUnit(bestBulkUnit);

		    if (ingredient.brand.getGroup() != null)
		    {
			// With every flag false, only non-divisible brands named like the default brand are
			// ranked, and a result comes back only for an exact fit or two or more candidates.
			cba = findClosestSizeBrand2(item.value, ingredient,
				ingredient.ingredient.getFood().getBrands().toArray(new Brand[0]), bulkUnit, false, false,
				false, false);

			ingredient = getBrandInfo(ingredient, bestBrandUid);
			item.brandUid = bestBrandUid;
			// The search result replaces the default brand only when both its brand and its bulk
			// unit are non-zero.
			if (cba.bestBrandUid != 0 && cba.bestBulkUnitId != 0L)
			{
			    item.value = cba.value;
			    item.bulkUnit = cba.bestBulkUnitId;
			    item.brandUid = cba.bestBrandUid;
			    ingredient = getBrandInfo(ingredient, cba.bestBrandUid);
			}
		    }

		}
		else
		    item.brandUid = 0;
	    }
	}

	int correctlyAnalyzed = 0,
	size = 0;
	// For example, 3 accurate rows out of 4 food rows give 75.
	accuracyValue = 0;
	for (int i = 0; i < items.size(); i++)
	{
	    ItemListType item = items.get(i);
	    ItemListType temp = computeNutrition(item, haveIt, divideNutrients, adjustServings, haveParent, days);

	    items.set(i, temp);
	    if (temp.ingredient != null && temp.ingredient.getFood() != null)
		size++;
	    if (temp.accurate)
		correctlyAnalyzed++;

	}
	accuracyValue = (float) ((float) 100 * correctlyAnalyzed / (size > 0 ? size : 1));

	Vector<ItemListType> finalItems = new Vector<ItemListType>();
	// Each row after the first is compared with every earlier row. When it shares a non-zero brand
	// with one and neither value is -1, it is folded into every such earlier row and left out of
	// the result. Merging adds values and recipe values, converting between bulk units of one type
	// when recipe units differ. It also adds nutrients and joins the food names.
	for (int i = 0; i < items.size(); i++)
	{
	    ItemListType item = items.get(i);
	    if (i != 0)
	    {
		boolean found = false;
		for (int j = 0; j < i; j++)
		{
		    ItemListType existingItem = items.get(j);
		    if (item.brandUid != 0L && existingItem.brandUid != 0L
			    && item.brandUid == existingItem.brandUid
			    && item.value != -1 && existingItem.value != -1)
		    {
			found = true;
			if (item.bulkUnit == existingItem.bulkUnit)
			{
			    existingItem.recipeValue += item.recipeValue;
			    existingItem.value += item.value;
			}
			else
			{
			    if (item.value != -1)
				existingItem.value += item.value;
			    if (existingItem.unitUid == item.unitUid)
				existingItem.recipeValue += item.recipeValue;
			    else
			    {
				Unit temp1 = us.findUnit(item.bulkUnit);
				Unit temp2 = us.findUnit(existingItem.bulkUnit);
				if (temp1 != null && temp2 != null && temp1.getType() == temp2.getType())
				{
				    IngredientWrapper2 tempIngredient = IngredientWrapper2.getWrapper(item.ingredient);
				    tempIngredient = getIngredientInfo(tempIngredient, item.ingredient.getFood());

				    if (item.brandUid != 0)
					tempIngredient = getBrandInfo(tempIngredient, item.brandUid);
				    existingItem.recipeValue += cruncher.convertToBulkUnit2(item.value, temp1, temp2, tempIngredient);
				}
			    }
			}
			for (int k = 0; k < existingItem.nutrient.length; k++)
			{
			    Nutrient nut = existingItem.nutrient[k];
			    // Nutrients are summed slot by slot, so both arrays need the same length and
			    // non-null entries. Slots where both quantities are missing are skipped.
			    if (nut.getQuantity() == null && item.nutrient[k].getQuantity() == null)
			    {
				continue;
			    }
			    float nutValue = (nut.getQuantity() != null ? nut.getQuantity().floatValue() : 0)
				    + (item.nutrient[k].getQuantity() != null ? item.nutrient[k].getQuantity().floatValue() : 0);
			    nut.setQuantityString(Fraction.getFraction(nutValue).toProperString());
			    existingItem.nutrient[k] = nut;
			}
			String foodName = existingItem.ingredient.getFood().getName();
			String name = item.ingredient.getFood().getName();
			// Different non-empty food names are joined with ", ". This renames the Food object of
			// the earlier row.
			if (!foodName.isEmpty() && !name.isEmpty() && !foodName.equals(name))
			{
			    foodName += ", " + name;
			}
			existingItem.ingredient.getFood().setName(foodName);
		    }
		}
		if (!found)
		    finalItems.add(item);
	    }
	    else
	    {
		finalItems.add(item);
	    }
	}

	return finalItems;
    }

    // ------------------------------------------------------------------------
    public ClosestBrandAttribute findClosestSizeBrand2(float value,
	    IngredientWrapper2 ingred, Brand[] brands, Unit bestBulkUnit,
	    boolean findNearest, boolean areInterchangeable,
	    boolean genericUnit, boolean genericBrand)
    {
	// Ranks brands by the quantity, converted into each brand's package unit, over its package
	// size, where 1 means exactly one package. Candidates are every brand when areInterchangeable
	// or genericUnit is set, else those named like the wrapper's brand. With genericUnit, the
	// first divisible brand wins and its bulk unit is written into bestBulkUnit. When a winner is
	// chosen, the caller's wrapper is left loaded with it.
	float pkgSize;
	double newValue;
	Brand brand;

	ClosestBrandAttribute cba = new ClosestBrandAttribute();
	// A new slot is allocated after each ranked brand, so fewer than 200 brands may be ranked.
	RankType[] rank = new RankType[200];
	int rankCnt = 0;
	rank[0] = new RankType();
	rank[0].rank = 0;

	Brand preferredBrand = ingred.brand;

	// First pass determines if multiple sizes, and what values are. If
	// multiple values, find closest size.
	// If one size, continue on and return with UID
	for (Brand brand2 : brands)
	{
	    brand = brand2;
	    // The wrapper must already hold a brand, because its name is compared.
	    if (areInterchangeable || preferredBrand.getName().equals(brand.getName()) || genericUnit)
	    {
		ingred = getBrandInfo(ingred, brand.getId());
		if (genericUnit && ingred.dividePackage)
		{
		    bestBulkUnit.setId(ingred.bulkUnit);
		    rank[0].uid = brand.getId();
		    rank[0].rank = 1;
		    break;
		}

		if ((genericBrand || preferredBrand.getName().equals(brand.getName())) && !genericUnit && !ingred.dividePackage)
		{
		    newValue = cruncher
			    .convertToBulkUnit2(value, bestBulkUnit, ingred.brand.getPackageSize().getUnit(), ingred);
		    if (newValue > 0)
		    {

			rank[rankCnt].uid = brand.getId();
			pkgSize = ingred.brand.getPackageSize().getQuantity().floatValue();
			// The rank is the number of packages needed. For example, 3 against a package of 2
			// gives 1.5, and a package size of 0 counts as 1.
			rank[rankCnt].rank = newValue / (pkgSize > 0 ? pkgSize : 1);
			if (rank[rankCnt].rank == 1)
			{
			    rank[0].uid = rank[rankCnt].uid;
			    rank[0].rank = rank[rankCnt].rank;
			    break;
			}

			++rankCnt;
			rank[rankCnt] = new RankType();
		    }
		}
	    }
	}

	// Returns an empty result when nothing was ranked, or when findNearest is off and fewer than
	// two brands were ranked, unless slot 0 already holds an exact fit of 1.
	if ((!findNearest || rankCnt == 0) && rankCnt <= 1 && rank[0].rank != 1)
	    return cba;

	UnitsService unitService = ServiceFactory.getInstance().getUnitsService();

	// Unless slot 0 already holds an exact fit, the cruncher sorts the ranks using findNearest,
	// and slot 0 is taken as the winner.
	if (rank[0].rank != 1)
	    cruncher.SortRank(rank, rankCnt, findNearest);

	cba.bestBrandUid = rank[0].uid;
	ingred = getBrandInfo(ingred, cba.bestBrandUid);
	// The value is converted using the bulk unit of the ranked winner, reloaded into ingred.
	newValue = cruncher.convertToBulkUnit2(value, bestBulkUnit, unitService.findUnit(ingred.bulkUnit), ingred);
	cba.value = (float) newValue;
	cba.bestBulkUnitId = ingred.bulkUnit;
	return cba;
    }

    // ------------------------------------------------------------------------
    private ItemListType computeNutrition(ItemListType item, boolean haveIt,
	    boolean divideNutrients, int adjustServings, boolean haveParent,
	    int days)
    {

	// Scales the brand's nutrient values to the row's quantity. The factor is the recipe quantity
	// converted into the serving unit, or the bulk value from the package unit when that
	// conversion is negative, divided by the serving size. For example, 300 g with 100 g servings
	// gives 3. A positive factor marks the row accurate. A serving size of 0 or -1, or a factor
	// that is not positive, returns the row unchanged.
	boolean addToTotal;
	float servings;
	addToTotal = false;
	UnitsService us = ServiceFactory.getInstance().getUnitsService();
	float servingsAdjustment = 0.0f;
	IngredientWrapper2 ingredient = IngredientWrapper2.getWrapper(item.ingredient);

	if (item.brandUid != 0)
	    ingredient = getBrandInfo(ingredient, item.brandUid);
	else
	    ingredient = getIngredientInfo(ingredient, item.ingredient.getFood());

	servings = ingredient.serve;
	if (servings != 0 && servings != -1)
	{
	    Unit uid = us.findUnit(item.unitUid);
	    Unit serveUnit = us.findUnit(ingredient.serveUnit);
	    Unit bulkUnit = us.findUnit(ingredient.packageUnit);
	    servingsAdjustment = (float) cruncher.convertToBulkUnit2(
		    item.recipeValue, uid, serveUnit, ingredient);

	    if (servingsAdjustment < 0)
		servingsAdjustment = (float) cruncher.convertToBulkUnit2(
			item.value, bulkUnit, serveUnit, ingredient);

	    if (servingsAdjustment >= 0)
		servingsAdjustment /= servings;

	    if (servingsAdjustment > 0)
	    {
		item.accurate = true;

		for (int j = 0; j < 15; j++)
		{
		    Nutrient nut = ingredient.nutrient[j];
		    float nutValue = (float) nut.getQuantity().floatValue()
			    * servingsAdjustment;
		    nut.setQuantityString(Fraction.getFraction(nutValue).toProperString());
		    addToTotal = true;

		    // The scaled nutrient replaces the row's entry whose type name matches, ignoring case.
		    // A type with no matching entry is not added.
		    for (int p = 0; p < item.nutrient.length; p++)
		    {
			Nutrient temp2 = item.nutrient[p];
			if (temp2.getType() != null && nut.getType() != null && temp2.getType().getName().equalsIgnoreCase(nut.getType().getName()))
			{
			    item.nutrient[p] = nut;
			}
		    }

		}
	    }

	}

	if (addToTotal)
	{
	    // Totals are divided by adjustServings when they belong to a child recipe with divided
	    // nutrients, and for a top-level recipe when adjustServings is not 0. They are then divided by days in every
	    // case. For example, 600 with 4 servings over 3 days gives 50.
	    for (int j = 0; j < 15; j++)
	    {
		if (haveParent && divideNutrients && adjustServings > 0)
		{
		    int NutrientToBeInserted = -1;
		    Nutrient nut = ingredient.nutrient[j];
		    Nutrient[] nutrients = item.nutrient;

		    for (int i = 0; i < nutrients.length; i++)
		    {
			Nutrient newNutrient = nutrients[i];
			if (newNutrient.getType() != null && nut.getType() != null && newNutrient.getType().getName().equalsIgnoreCase(nut.getType().getName()))
			{
			    NutrientToBeInserted = i;
			    break;
			}
		    }
		    float nutValue = (float) nut.getQuantity().floatValue()
			    / (float) adjustServings;
		    nut.setQuantityString(Fraction.getFraction(nutValue).toProperString());
		    // take total and make an average
		    if (NutrientToBeInserted != -1)
		    {
			nutrients[NutrientToBeInserted] = nut;
		    }
		}
		else if (!haveParent && adjustServings != 0)
		{
		    int NutrientToBeInserted = -1;

		    Nutrient nut = ingredient.nutrient[j];
		    Nutrient[] nutrients = item.nutrient;

		    for (int i = 0; i < nutrients.length; i++)
		    {
			Nutrient newNutrient = nutrients[i];
			if (newNutrient.getType() != null && nut.getType() != null && newNutrient.getType().getName().equalsIgnoreCase(nut.getType().getName()))
			{
			    NutrientToBeInserted = i;
			    break;
			}
		    }
		    float nutValue = (float) nut.getQuantity().floatValue()
			    / (float) adjustServings;
		    nut.setQuantityString(Fraction.getFraction(nutValue).toProperString());
		    // if inserting an object, then there was a match
		    if (NutrientToBeInserted != -1)
		    {
			nutrients[NutrientToBeInserted] = nut;
		    }
		}
		int NutrientToBeInserted = -1;
		Nutrient nut = ingredient.nutrient[j];
		Nutrient[] nutrients = item.nutrient;

		for (int i = 0; i < nutrients.length; i++)
		{
		    Nutrient newNutrient = nutrients[i];
		    if (newNutrient.getType() != null && nut.getType() != null && newNutrient.getType().getName().equalsIgnoreCase(nut.getType().getName()))
		    {
			NutrientToBeInserted = i;
			break;
		    }
		}
		float nutValue = nut.getQuantity().floatValue();
		nutValue /= days;
		nut.setQuantityString(Fraction.getFraction(nutValue).toProperString());

		// if inserting an object, then there was a match
		if (NutrientToBeInserted != -1)
		{

		    nutrients[NutrientToBeInserted] = nut;
		}
	    }
	}
	else
	    return item;
	return item;
    }

    // ------------------------------------------------------------------------
    public String getFractionValue(float value, long unitId)
    {
	// Writes a quantity as text: a whole part plus a fraction whose finest denominator is the
	// unit's measure, or 16 with no unit. It reruns the ladder walk of adjustIngredientAmount and
	// formats the resulting value, but only the text is returned, not the unit it chose. A value
	// too small for the finest fraction prints as a decimal with up to four places.
	char number[] = new char[50];
	int numerator = 1;
	int denomenator = 2;
	Unit tempUnit;

	UnitsService us = ServiceFactory.getInstance().getUnitsService();

	if (unitId != 0)
	{
	    float startingValue = value;
	    long startingUnit = unitId;
	    float[] validValue = new float[200];
	    long[] validUnit = new long[200];
	    int validCnt = 0;
	    Amount temp = new Amount();
	    temp.setQuantity(Fraction.getFraction(value));
	    temp.setUnit(us.findUnit(unitId));
	    List<Unit> units = us.findAllUnits();
	    Unit[] unitsArray = new Unit[units.size()];
	    Tree tree = new Tree(units.toArray(unitsArray));

	    // Same descend-then-climb walk, and the same selection rules, as in
	    // adjustIngredientAmount.
	    do
	    {
		startingValue = temp.getQuantity().floatValue();
		startingUnit = temp.getUnit().getId();
	    } while ((temp = tree.getSmallerMeasure(
		    temp.getQuantity().floatValue(), temp.getUnit())) != null);

	    value = startingValue;
	    unitId = startingUnit;
	    temp = new Amount();
	    temp.setQuantity(Fraction.getFraction(value));
	    temp.setUnit(us.findUnit(unitId));
	    do
	    {

		validValue[validCnt] = temp.getQuantity().floatValue();
		validUnit[validCnt++] = temp.getUnit().getId();

	    } while ((temp = tree.getLargerMeasure(
		    temp.getQuantity().floatValue(), temp.getUnit())) != null);
	    int i;

	    for (i = 0; i < validCnt; i++)
	    {
		if (validValue[i] == 1 || validValue[i] < 1)
		    break;
	    }

	    if (i < validCnt && validValue[i] == 1)
	    {
		value = validValue[i];
		unitId = validUnit[i];

	    }
	    else if (i < validCnt && validValue[i] < 1)
	    {
		if (i != 0)
		{
		    Unit tempUnit2 = us.findUnit(validUnit[i]);

		    float baseDifference = (float) (validValue[i] / (1.0f / tempUnit2.getMeasure()
			    .intValue()));
		    float diff = (float) (baseDifference - Math.floor(baseDifference));

		    if (validValue[i] < 1 / tempUnit2.getMeasure().intValue())
		    {
			value = validValue[i - 1];
			unitId = validUnit[i - 1];
		    }
		    else if (validValue[i - 1] > 7)
		    {
			value = validValue[i];
			unitId = validUnit[i];
		    }
		    else if (validValue[i - 1] > 2
			    && diff < (1.0f / tempUnit2.getMeasure().intValue()) * 0.5)
		    {
			value = validValue[i];
			unitId = validUnit[i];
		    }
		    else
		    {
			value = validValue[i - 1];
			unitId = validUnit[i - 1];
		    }

		}
		else
		{
		    value = validValue[i];
		    unitId = validUnit[i];
		}

	    }
	    else if (i >= validCnt)
	    {
		// here we are too small
		value = validValue[i - 1];
		unitId = validUnit[i - 1];
	    }
	}

	int smallestFraction;

	tempUnit = us.findUnit(unitId);

	// The chosen unit's measure sets the finest denominator; for example, a measure of 8 allows
	// denominators up to 8.
	smallestFraction = (unitId != 0) ? tempUnit.getMeasure().intValue() : 16;
	int digit = (int) Math.floor((double) value);

	if (digit != 0)
	{
	    number = new char[50];
	    String tempString = String.valueOf(digit);
	    for (int z = 0; z < tempString.length(); z++)
	    {
		number[z] = tempString.charAt(z);
	    }
	}

	// Only the fractional part is matched. For example, 2.3 with 16 gives 5/16.
	int[] result = getNumeratorDenominator(value - digit, smallestFraction,
		numerator, denomenator);
	numerator = result[0];
	denomenator = result[1];

	// A fraction that rounds up to a whole number replaces the text with digit + 1. For example,
	// 2.97 with 16 ends at 2/2 and prints 3.
	if (numerator == denomenator && denomenator != 1)
	{
	    number = new char[50];
	    String tempString = String.valueOf(digit + 1);
	    for (int z = 0; z < tempString.length(); z++)
	    {
		number[z] = tempString.charAt(z);
	    }
	}
	else if (numerator == 0 || numerator == denomenator)
	{
	    // skip
	}
	else
	{
	    // Builds "n/d", and with a whole part joins them as "whole n/d", such as "2 5/16". The
	    // '\0'-padded buffers are trimmed on the way.
	    char[] tmp = new char[20];
	    String tempString = String.valueOf(numerator);
	    tempString = tempString.trim().concat("/");
	    tempString = tempString.trim().concat(String.valueOf(denomenator));

	    for (int z = 0; z < tempString.length(); z++)
	    {
		tmp[z] = tempString.charAt(z);
	    }

	    if (digit != 0)
	    {
		String temp2 = String.valueOf(number).trim();
		temp2 += " ";
		number = new char[50];

		for (int z = 0; z < temp2.length(); z++)
		{
		    number[z] = temp2.charAt(z);
		}
	    }

	    String tempNumber = String.valueOf(number);
	    if (tempNumber.contains(" "))
	    {
		tempNumber = tempNumber.trim();
		tempNumber += " ";
		tempNumber += String.valueOf(tmp).trim();
	    }
	    else
		tempNumber = tempNumber.trim() + String.valueOf(tmp).trim();
	    number = new char[50];
	    for (int z = 0; z < tempNumber.length(); z++)
	    {
		number[z] = tempNumber.charAt(z);
	    }

	}

	// When no fraction fits, the value prints as a decimal. For example, 0.01 with 16 prints 0.01.
	if (value < 1.0f / smallestFraction && numerator == 0)
	{
	    DecimalFormat df2 = new DecimalFormat("0.####");
	    double dd2dec = 0.0d;
	    String strdf2 = df2.format(value);
	    if (strdf2.contains(","))
	    {
		strdf2 = strdf2.replaceAll(",", ".");
		dd2dec = new Double(strdf2);
	    }
	    else
		dd2dec = new Double(df2.format(value));
	    String tempNumber = String.valueOf(dd2dec).trim();
	    number = new char[50];
	    for (int z = 0; z < tempNumber.length(); z++)
	    {
		number[z] = tempNumber.charAt(z);
	    }
	}

	return String.valueOf(number).trim();
    }

    // ------------------------------------------------------------------------
    private int[] getNumeratorDenominator(float value, int smallestFraction,
	    int numerator, int denominator)
    {

	// Runs the same closest-fraction search as getFraction on a fractional part between 0 and 1
	// and returns {numerator, denominator}. The arguments are overwritten before they are
	// returned, and 1/1 means no fraction fits.
	int[] result = new int[2];

	result[0] = numerator;
	result[1] = denominator;

	double count;
	double delta;
	int cnt = 0;
	FractionTableType fractionTable[] = new FractionTableType[10];

	for (int i = 0; i < 10; i++)
	    fractionTable[i] = new FractionTableType();

	for (int i = 2; i <= smallestFraction; i++)
	{
	    if (i == smallestFraction || (i != 5 && i != 6 && i != 7 && i != 9
		    && i != 10 && i != 11 && i != 12 && i != 13 && i != 14
		    && i != 15))
	    {
		count = 0.0;
		delta = 1.0 / i;

		for (int j = 0; j <= i; j++)
		{
		    if (value <= count)
		    {
			fractionTable[cnt].numerator = j;
			fractionTable[cnt].denomenator = i;
			fractionTable[cnt].lowVariance = value
				- (count - delta);
			fractionTable[cnt++].highVariance = count - value;
			break;
		    }
		    else
			count += delta;
		}
	    }
	}

	denominator = numerator = 1;

	double lowestVariance = 1.0;

	for (int i = 0; i < cnt; i++)
	{
	    if (fractionTable[i].lowVariance < lowestVariance
		    && fractionTable[i].numerator > 0)
	    {
		lowestVariance = fractionTable[i].lowVariance;
		numerator = fractionTable[i].numerator - 1;
		denominator = fractionTable[i].denomenator;
	    }

	    if (fractionTable[i].highVariance < lowestVariance)
	    {
		lowestVariance = fractionTable[i].highVariance;
		numerator = fractionTable[i].numerator;
		denominator = fractionTable[i].denomenator;
	    }
	}

	result[0] = numerator;
	result[1] = denominator;

	return result;
    }

    // ---------------------------------------------------------------------
    private String getName(boolean _plural, boolean haveUnit, long _uid)
    {
	// Returns the unit's plural name when _plural is set and haveUnit is not, and its singular
	// name otherwise. An empty plural falls back to the singular, and an unknown id gives "".
	String str = "";

	UnitsService us = ServiceFactory.getInstance().getUnitsService();
	Unit unit = us.findUnit(_uid);
	if (unit != null)
	{
	    if ((_plural) && !haveUnit)
	    {
		str = unit.getPluralName();
		if (str.isEmpty())
		    str = unit.getName();
	    }
	    else
	    {
		str = unit.getName();
	    }
	}

	return str;
    }

    // ------------------------------------------------------------------------
    private String getName(boolean _plural, long _uid, boolean useAbbreviation)
    {
	// Same lookup, but the abbreviation takes precedence over the plural and has no fallback when
	// empty.
	String str = "";

	UnitsService us = ServiceFactory.getInstance().getUnitsService();
	Unit unit = us.findUnit(_uid);
	if (unit != null)
	{
	    if (useAbbreviation)
	    {
		str = unit.getAbbreviation();
	    }
	    else if (_plural)
	    {
		str = unit.getPluralName();
		if (str.isEmpty())
		    str = unit.getName();
	    }
	    else
	    {
		str = unit.getName();
	    }
	}

	return str;
    }

    /**
     * Test method in order to fix fractions and like bad data.
     * 
     * @param args
     */
    public static void main(String[] args)
    {

	// Reads one recipe's ingredients, prints each quantity string, and re-parses it into the
	// stored Fraction before saving the ingredient. Each string must be parseable by
	// Fraction.getFraction.
	IngredientService is = ServiceFactory.getInstance().getIngredientService();

	Set<Ingredient> ings = is.getAllIngredientsForRecipe(402041L);
	for (Ingredient ing : ings)
	{
	    Amount amt = ing.getAmount();
	    if (amt != null)
	    {
		String s = amt.getQuantityString();
		System.out.println(s);
		Fraction f = Fraction.getFraction(s);
		amt.setQuantity(f);
		ing.setAmount(amt);
		is.updateIngredient(ing);
	    }
	}

    }

    public int getAccuracyValue()
    {
	// Rounds the percentage from the last addNutrientInfo run; it is 0 before any crunch.
	return Math.round(accuracyValue);
    }

}
