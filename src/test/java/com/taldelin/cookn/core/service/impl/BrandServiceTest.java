/*
 * Exercises BrandService and IngredientService on a started test host in three tests. In the
 * first, a food linked to two brands, with group, price, sizes and nutrients, is read back and
 * then unlinked and deleted. In the second, groups are reordered and brands with blank names are
 * counted as invalid. In the third, moving brands to another group with SYNC records a sync event
 * once a cloud account is configured. The group, brand, nutrient and amount helpers build objects
 * without storing them, while food stores its item.
 */
package com.taldelin.cookn.core.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.Group;
import com.taldelin.cookn.core.model.Money;
import com.taldelin.cookn.core.model.Nutrient;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.VolumeWeightConversion;
import com.taldelin.cookn.core.service.BrandService;
import com.taldelin.cookn.core.service.IngredientService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.sync.SyncAction;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.host.TestHost;
import com.taldelin.cookn.sync.model.CloudAccount;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

public class BrandServiceTest
{
	@Test
	public void foodWithTwoBrandsAndNutrientsIsFoundBack() throws Exception
	{
		ServiceFactory factory = TestHost.start();
		BrandService brands = factory.getBrandService();
		IngredientService foods = factory.getIngredientService();

		Group dairy = group("Dairy", 1);
		// The returned id is set on the group so the brands built from it refer to a stored group.
		dairy.setId(brands.createGroup(dairy, SyncOption.NO_SYNC));
		Brand acme = brand("Acme Butter", dairy);
		acme.setPrice(new Money("3.49", "USD"));
		// Units 16 and 4 are looked up by id; the asserts below read them back as pound and
		// tablespoon.
		acme.setPackageSize(amount("1", factory.getUnitsService().findUnit(16L)));
		acme.setServingSize(amount("1", factory.getUnitsService().findUnit(4L)));
		acme.getNutrients().add(nutrient(brands, 1, "100"));
		// A mixed-number quantity: "11 1/2" is read back below as 11.5.
		acme.getNutrients().add(nutrient(brands, 3, "11 1/2"));
		long acmeId = brands.insertBrandToDb(acme, SyncOption.NO_SYNC);
		long storeId = brands.insertBrandToDb(brand("Abbey Butter", dairy), SyncOption.NO_SYNC);

		Food butter = new Food();
		butter.setName("butter");
		butter.setPluralName("butter");
		assertTrue(foods.createFoodItem(butter, SyncOption.NO_SYNC));
		brands.addBrandToFood(butter, storeId, SyncOption.NO_SYNC);
		brands.addBrandToFood(butter, acmeId, SyncOption.NO_SYNC);
		// Abbey is linked first, yet making Acme the preferred brand makes it the default and the
		// first entry of getBrands, while findBrandsByFoodIdOrdered lists Abbey first.
		assertEquals(1, foods.setPreferredBrandForFood(acmeId, butter, SyncOption.NO_SYNC));

		// Lookup by name ignores case here: "Butter" finds the food stored as "butter".
		Food found = foods.findFoodByName("Butter").get(0);
		assertEquals(butter.getId(), found.getId());
		assertEquals("Acme Butter", found.getDefaultBrand().getName());
		assertEquals(2, found.getBrands().size());
		assertEquals("Acme Butter", found.getBrands().get(0).getName());
		assertEquals("Abbey Butter", brands.findBrandsByFoodIdOrdered(butter.getId()).get(0).getName());
		assertEquals(butter.getId(), brands.getAllFoodsByBrand(storeId).get(0).getId());

		Brand stored = brands.findBrand(acmeId);
		assertEquals("Dairy", stored.getGroup().getName());
		// compareTo rather than equals, so a stored value with a different scale, such as 3.4900,
		// still matches.
		assertEquals(0, new BigDecimal("3.49").compareTo(stored.getPrice().getBigDecimalValue()));
		assertEquals("USD", stored.getPrice().getCurrencyCode());
		assertEquals("pound", stored.getPackageSize().getUnit().getName());
		assertEquals("tablespoon", stored.getServingSize().getUnit().getName());
		// The iterator yields the type 1 nutrient first and the type 3 nutrient second.
		Iterator<Nutrient> nutrients = stored.getNutrients().iterator();
		Nutrient calories = nutrients.next();
		assertEquals("CALORIES", calories.getType().getName());
		assertEquals("100", calories.getQuantityString());
		Nutrient fat = nutrients.next();
		assertEquals("TOTAL_FAT", fat.getType().getName());
		assertEquals(11.5, fat.getQuantity().doubleValue(), 0.0);

		// the food loses a brand; removing the other brand also removes its nutrients
		assertEquals(1, brands.removeBrandFromFood(butter, storeId, SyncOption.NO_SYNC));
		assertEquals(1, foods.getFoodItem(butter.getId()).getBrands().size());
		brands.deleteBrandInDb(stored, SyncOption.NO_SYNC);
		assertNull(brands.findBrand(acmeId));
		assertTrue(foods.getFoodItem(butter.getId()).getBrands().isEmpty());
		// Once both brands are gone the food row can be deleted, returning a count of 1.
		assertEquals(1, foods.deleteFoodItem(butter, SyncOption.NO_SYNC));
		assertTrue(foods.findFoodByName("butter").isEmpty());
	}

	@Test
	public void groupsAreOrderedAndInvalidRowsCounted() throws Exception
	{
		ServiceFactory factory = TestHost.start();
		BrandService brands = factory.getBrandService();
		Group produce = group("Produce", 2);
		produce.setId(brands.createGroup(produce, SyncOption.NO_SYNC));
		Group bakery = group("Bakery", 3);
		bakery.setId(brands.createGroup(bakery, SyncOption.NO_SYNC));
		bakery.setOrder(Integer.valueOf(0));
		// Bakery was created with order 3; storing order 0 puts it first in findAllGroups, ahead
		// of Produce at 2.
		brands.storeOrder(bakery, SyncOption.NO_SYNC);
		assertEquals("Bakery", brands.findAllGroups().get(0).getName());
		assertEquals("Produce", brands.findGroupByName("produce").get(0).getName());
		// Only a lower bound is checked: Produce's order 2 is stored, and other groups may hold
		// higher orders.
		assertTrue(brands.findMaxOrder() >= 2);

		assertEquals(0, brands.getInvalidGroupsCount());
		assertEquals(0, brands.getInvalidBrandsCount());
		// A name of a single space makes the brand invalid, raising the count from 0 to 1;
		// selectInvalidBrands returns brand ids, so the first is this brand's id.
		long blank = brands.createBrand(brand(" ", produce), SyncOption.NO_SYNC);
		assertEquals(1, brands.getInvalidBrandsCount());
		assertEquals(Long.valueOf(blank), brands.selectInvalidBrands().get(0));

		// a brand attached to an ingredient (the food id stands for the ingredient here)
		brands.addBrandToIngredient(blank, food(factory, "flour"), SyncOption.NO_SYNC);
		assertEquals(1, brands.findAllIngredientBrands(factory.getIngredientService().findFoodByName("flour").get(0).getId()).size());

		// removeGroup returns the row count, 1 for this group, after which findGroup finds
		// nothing.
		assertEquals(1, brands.removeGroup(produce, SyncOption.NO_SYNC));
		assertNull(brands.findGroup(produce.getId()));
	}

	@Test
	public void brandsMovedToAnotherGroupAreSynced() throws Exception
	{
		ServiceFactory factory = TestHost.start();
		BrandService brands = factory.getBrandService();
		SyncService sync = factory.getSyncService();
		// A default account plus initializeConfiguration lets SYNC calls record events; the
		// account is removed at the end of the test.
		CloudAccount account = sync.storeCloudAccount(new CloudAccount.Builder().accountId("acc-brand").emailAddress("brand@example.com")
			.password("pw").currentDefault(Boolean.TRUE).build());
		sync.initializeConfiguration();
		Group dairy = group("Dairy", 4);
		dairy.setId(brands.createGroup(dairy, SyncOption.NO_SYNC));
		Group spreads = group("Spreads", 5);
		spreads.setId(brands.createGroup(spreads, SyncOption.NO_SYNC));
		long brandId = brands.createBrand(brand("Dairy Spread", dairy), SyncOption.NO_SYNC);

		// replaceFoodGroup moves the brands of the OLD_ID group to the NEW_ID group; the one brand
		// in Dairy gives a count of 1.
		Map<String, Object> replace = new HashMap<String, Object>();
		replace.put("OLD_ID", dairy.getId());
		replace.put("NEW_ID", spreads.getId());
		assertEquals(1, brands.replaceFoodGroup(replace, SyncOption.SYNC));
		Brand moved = brands.findBrand(brandId);
		assertEquals("Spreads", moved.getGroup().getName());
		// With SyncOption.SYNC the moved brand gets a CREATE_UPDATE event keyed by its uuid.
		assertNotNull(sync.findSyncEvent(moved.getUuid(), SyncModelType.BRAND, SyncAction.CREATE_UPDATE));
		sync.removeCloudAccount(account);
	}

	private static Food food(ServiceFactory factory, String name)
	{
		Food food = new Food();
		food.setName(name);
		factory.getIngredientService().createFoodItem(food, SyncOption.NO_SYNC);
		return food;
	}

	private static Group group(String name, int order)
	{
		Group group = new Group();
		group.setName(name);
		group.setOrder(Integer.valueOf(order));
		return group;
	}

	private static Brand brand(String name, Group group)
	{
		Brand brand = new Brand();
		brand.setName(name);
		brand.setGroup(group);
		// Brands start with empty nutrient and conversion lists, which callers can append to, as
		// the first test does for Acme's nutrients.
		brand.setNutrients(new ArrayList<Nutrient>());
		brand.setVolumeWeightConversions(new ArrayList<VolumeWeightConversion>());
		return brand;
	}

	private static Nutrient nutrient(BrandService brands, long type, String quantity)
	{
		Nutrient nutrient = new Nutrient();
		// Types are looked up by id, e.g. 1 reads back as CALORIES.
		nutrient.setType(brands.findNutrientTypeByID(type));
		nutrient.setQuantityString(quantity);
		return nutrient;
	}

	private static Amount amount(String quantity, com.taldelin.cookn.core.model.Unit unit)
	{
		Amount amount = new Amount();
		// The quantity is stored as text, just as the nutrient helper stores its quantity.
		amount.setQuantityString(quantity);
		amount.setUnit(unit);
		return amount;
	}
}
