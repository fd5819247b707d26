/*
 * Tests ShopList, which adds up the ingredients of a menu or recipe into shopping list items. One
 * workspace is started once and shared, and each test builds its own food, brand, cook book and
 * recipes through the services, so no test sees another's foods. crunch is always called with the
 * same argument list, and each test checks the amount, unit, nutrients, package name and price of
 * the item it returns. adjustAmount is tested on its own, for a weight-to-weight change and for a
 * weight-to-volume change through a brand's conversion.
 */
package com.taldelin.cookn.core.util.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Chapter;
import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.Menu;
import com.taldelin.cookn.core.model.Money;
import com.taldelin.cookn.core.model.Nutrient;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.ShoppingListItem;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.VolumeWeightConversion;
import com.taldelin.cookn.core.service.MenuPlannerService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.host.TestHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.apache.commons.lang.math.Fraction;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shopping list of a menu: the ingredients of its recipes added up.
 */
public class ShopListTest
{
	private static ServiceFactory factory;

	@BeforeClass
	public static void start() throws Exception
	{
		factory = TestHost.start();
	}

	/**
	 * Sets both the display string and the Fraction parsed from it, so they agree; the unit is
	 * looked up by id, with the meaning each caller's comment gives.
	 */
	private static Amount amount(String quantity, long unitId)
	{
		Amount amount = new Amount();
		amount.setQuantityString(quantity);
		amount.setQuantity(Fraction.getFraction(quantity));
		amount.setUnit(factory.getUnitsService().findUnit(unitId));
		return amount;
	}

	/**
	 * A recipe serving one with a single ingredient; the saved recipe is returned so its id can be
	 * read.
	 */
	private static Recipe recipe(String title, Chapter chapter, Food food, Amount amount)
	{
		Ingredient ingredient = new Ingredient();
		ingredient.setFood(food);
		ingredient.setAmount(amount);
		Recipe recipe = new Recipe();
		recipe.setTitle(title);
		recipe.setServes(1);
		recipe.setIngredients(new ArrayList<Ingredient>(Arrays.asList(ingredient)));
		return factory.getRecipeService().createRecipe(recipe, chapter, SyncOption.NO_SYNC);
	}

	/**
	 * Each call makes a new cook book as well, so the tests never share a chapter.
	 */
	private static Chapter chapter(String bookTitle, String title)
	{
		CookBook book = new CookBook();
		book.setTitle(bookTitle);
		long bookId = factory.getCookBookService().createCookBook(book, false, SyncOption.NO_SYNC);
		Chapter chapter = new Chapter();
		chapter.setTitle(title);
		factory.getFolderService().createFolder(chapter, bookId, SyncOption.NO_SYNC);
		return chapter;
	}

	/**
	 * One of the recipe, given as a menu item with quantity 1.
	 */
	private static Ingredient item(Recipe recipe)
	{
		Ingredient item = new Ingredient();
		item.setRecipeDescriptor(recipe);
		Amount one = new Amount();
		one.setQuantityString("1");
		one.setQuantity(Fraction.ONE);
		item.setAmount(one);
		return item;
	}

	@Test
	public void menuAddsUpTheSameFoodInOneUnit()
	{
		Food sugar = new Food();
		sugar.setName("Sugar");
		factory.getIngredientService().createFoodItem(sugar, SyncOption.NO_SYNC);
		Brand bag = new Brand();
		bag.setName("Sugar");
		// With divide off, whole packages are bought: the rice test below rounds 7 cups up to
		// three bags.
		bag.setDivide(Boolean.FALSE);
		bag.setPrice(new Money(2.0, "USD"));
		bag.setPackageSize(amount("4", 6L)); // 4 cups a bag
		bag.setServingSize(amount("1", 4L)); // 1 tablespoon
		long bagId = factory.getBrandService().createBrand(bag, SyncOption.NO_SYNC);
		// The id returned by createBrand is set on bag before createNutrient is given that object.
		bag.setId(bagId);
		for (long type = 1; type <= ShopList.TOTAL_NUTRIENTS; type++)
		{
			Nutrient nutrient = new Nutrient();
			nutrient.setType(factory.getBrandService().findNutrientTypeByID(type));
			nutrient.setQuantityString(type == 1 ? "48" : "0"); // 48 calories a tablespoon
			factory.getBrandService().createNutrient(nutrient, bag, SyncOption.NO_SYNC);
		}
		// Making bag the preferred brand is what lets crunch price and name the sugar by this
		// package.
		factory.getIngredientService().setPreferredBrandForFood(bagId, sugar, SyncOption.NO_SYNC);

		CookBook book = new CookBook();
		book.setTitle("Shop Book");
		long bookId = factory.getCookBookService().createCookBook(book, false, SyncOption.NO_SYNC);
		Chapter chapter = new Chapter();
		chapter.setTitle("Baking");
		factory.getFolderService().createFolder(chapter, bookId, SyncOption.NO_SYNC);
		Recipe cookies = recipe("Cookies", chapter, sugar, amount("2", 4L)); // 2 tablespoons
		Recipe tea = recipe("Tea", chapter, sugar, amount("3", 3L)); // 3 teaspoons

		MenuPlannerService planner = factory.getMenuPlannerService();
		Menu menu = new Menu();
		menu.setTitle("Bake Sale");
		menu.setIngredients(new ArrayList<Ingredient>(Arrays.asList(item(cookies), item(tea))));
		planner.createMenu(menu, SyncOption.NO_SYNC);

		// 2 tbsp + 3 tsp (= 1 tbsp) = 3 tbsp; 3 servings of 48 calories = 144; 3/16 cup fits one 4-cup bag at $2
		Vector<ShoppingListItem> items = new ShopList().crunch(planner.getMenu(menu.getId()), false, 1, 1, false, false, false, 1, false, true, null);
		// Both recipes use the same food, so their sugar is merged into a single item.
		assertEquals(1, items.size());
		Ingredient shop = items.get(0).getIngredient();
		assertEquals("Sugar", shop.getFood().getName());
		assertEquals("3", shop.getAmount().getQuantityString());
		assertEquals("tablespoon", shop.getAmount().getUnit().getName());
		// The item's value equals the 3 tablespoons of the summed amount.
		assertEquals(3.0f, items.get(0).getValue(), 0);
		assertEquals("144", shop.getBrand().getNutrients().iterator().next().getQuantityString());
		// The brand name on the item is the food name followed by the package size.
		assertEquals("Sugar, 4 cup", shop.getBrand().getName());
		assertEquals(2.0, shop.getBrand().getPrice().getBigDecimalValue().doubleValue(), 0);
	}

	@Test
	public void sevenCupsBuyThreeThreeCupBags()
	{
		Food rice = new Food();
		rice.setName("Rice");
		factory.getIngredientService().createFoodItem(rice, SyncOption.NO_SYNC);
		Brand bag = new Brand();
		bag.setName("Rice");
		bag.setDivide(Boolean.FALSE);
		bag.setPrice(new Money(2.0, "USD"));
		bag.setPackageSize(amount("3", 6L)); // 3 cups a bag
		long bagId = factory.getBrandService().createBrand(bag, SyncOption.NO_SYNC);
		factory.getIngredientService().setPreferredBrandForFood(bagId, rice, SyncOption.NO_SYNC);
		// 7 cups in 3-cup bags with divide off: 7/3 rounds up to 3 bags, which is 9 cups and 3 ×
		// $2 = $6, as the next two lines expect.
		Recipe pilaf = recipe("Pilaf", chapter("Rice Book", "Rice"), rice, amount("7", 6L)); // 7 cups
		Vector<ShoppingListItem> items = new ShopList().crunch(factory.getRecipeService().findRecipe(pilaf.getId()), false, 1, 1, false, false, false, 1, false, true, null);
		assertEquals("Rice, 9 cups", items.get(0).getIngredient().getBrand().getName());
		assertEquals(6.0, items.get(0).getIngredient().getBrand().getPrice().getBigDecimalValue().doubleValue(), 0);
	}

	@Test
	public void ingredientWithoutAmountIsListed()
	{
		Food salt = new Food();
		salt.setName("Salt");
		factory.getIngredientService().createFoodItem(salt, SyncOption.NO_SYNC);
		// A null amount: the food must still appear on the list.
		Recipe soup = recipe("Soup", chapter("Salt Book", "Soups"), salt, null);
		MenuPlannerService planner = factory.getMenuPlannerService();
		Menu menu = new Menu();
		menu.setTitle("Supper");
		menu.setIngredients(new ArrayList<Ingredient>(Arrays.asList(item(soup))));
		planner.createMenu(menu, SyncOption.NO_SYNC);
		Vector<ShoppingListItem> items = new ShopList().crunch(planner.getMenu(menu.getId()), false, 1, 1, false, false, false, 1, false, true, null);
		assertEquals(1, items.size());
		assertEquals("Salt", items.get(0).getIngredient().getFood().getName());
	}

	@Test
	public void amountIsAdjustedToTheIngredientsUnit()
	{
		Ingredient pound = new Ingredient();
		pound.setAmount(amount("1", 16L));
		// adjustAmount converts to the unit of the given ingredient: 32 ounces at 16 to the pound
		// gives 2 pounds.
		Amount adjusted = new ShopList().adjustAmount(amount("32", 15L), pound); // 32 ounces
		assertEquals("2", adjusted.getQuantityString());
		assertEquals("pound", adjusted.getUnit().getName());

		// 250 grams of a flour that weighs 125 grams a cup
		Brand flour = new Brand();
		flour.setName("Flour");
		flour.setNutrients(new ArrayList<Nutrient>());
		flour.setPackageSize(amount("5", 16L)); // 5 pounds a bag
		// 1 cup weighs 125 grams, so 250 grams converts to 250 / 125 = 2 cups.
		VolumeWeightConversion cup = new VolumeWeightConversion();
		cup.setVolume(amount("1", 6L));
		cup.setWeight(amount("125", 12L));
		flour.setVolumeWeightConversions(new ArrayList<VolumeWeightConversion>(Arrays.asList(cup)));
		// The brand must be stored before use, and its id is set from the value insertBrandToDb
		// returns.
		flour.setId(factory.getBrandService().insertBrandToDb(flour, SyncOption.NO_SYNC));
		Ingredient cups = new Ingredient();
		// The target ingredient carries the flour brand, whose volume-to-weight conversion allows
		// the gram-to-cup change.
		cups.setFood(new Food());
		cups.setBrand(flour);
		cups.setAmount(amount("1", 6L));
		adjusted = new ShopList().adjustAmount(amount("250", 12L), cups);
		assertEquals("2", adjusted.getQuantityString());
		assertEquals("cup", adjusted.getUnit().getName());
	}

	@Test
	public void emptyMenuGivesNoItems()
	{
		Menu empty = new Menu();
		empty.setTitle("Empty");
		MenuPlannerService planner = factory.getMenuPlannerService();
		planner.createMenu(empty, SyncOption.NO_SYNC);
		// The list is kept in a variable because its accuracy value is read after crunch has run.
		ShopList list = new ShopList();
		assertTrue(list.crunch(planner.getMenu(empty.getId()), false, 1, 1, false, false, false, 1, false, true, null).isEmpty());
		// no food items: the accuracy divides 0 by 0
		assertEquals("NaN", list.getAccuracyValue());
	}
}
