/*
 * Checks the units service against the 16 seeded units: listing and sorting, lookups by name,
 * plural, abbreviation and uuid, conversions through UnitCruncher, the add-update-delete cycle of
 * a new unit, and replacing one unit with another across ingredients, brands and other units'
 * conversions. Each test calls TestHost.start and relies on fixed seeded ids: 4 is tablespoon, 6
 * cup, 15 ounce, 16 pound, and 12 the unit with abbreviation g. Name order runs addUpdate,
 * seededConversions, seededUnits, then unitReplaced last.
 */
package com.taldelin.cookn.core.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.model.UnitType;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.UnitsService;
import com.taldelin.cookn.core.util.adjust.FloatObj;
import com.taldelin.cookn.core.util.adjust.IngredientType;
import com.taldelin.cookn.core.util.adjust.UnitCruncher;
import com.taldelin.cookn.host.TestHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the seeded units are counted before the test that leaves units of its own
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnitsServiceTest
{
	@Test
	public void seededUnitsAreListedAndFound() throws Exception
	{
		ServiceFactory factory = TestHost.start();
		UnitsService units = factory.getUnitsService();
		// The 11 volume and 5 weight units checked below make up all 16.
		assertEquals(16, units.findAllUnits().size());
		assertEquals("milliliter", units.findAllUnits().get(0).getName());
		// Sorted by name: cup first and teaspoon last, at index 15.
		List<String> sorted = names(units.findAllUnitsSorted());
		assertEquals("cup", sorted.get(0));
		assertEquals("teaspoon", sorted.get(15));
		assertEquals(11, units.findAllVolumeUnits().size());
		assertEquals(5, units.findAllWeightUnits().size());

		// Name lookup ignores case, so Cup finds cup.
		Unit cup = units.findUnitByName("Cup").get(0);
		assertEquals(Long.valueOf(6), cup.getId());
		assertEquals(UnitType.VOLUME, cup.getType());
		assertEquals("fluid ounce", cup.getConversionUnit().getName());
		assertEquals(Long.valueOf(4), units.findUnitByPluralName("tablespoons").get(0).getId());
		// Abbreviation-name lookup ignores case too, while findUnitByAbbrv below matches case
		// exactly: fl oz is found, FL OZ is not.
		assertEquals(Long.valueOf(4), units.findUnitByAbbrvName("TBSP").get(0).getId());
		assertEquals(Long.valueOf(16), units.findUnitByAbbrvName("lb").get(0).getId());
		assertEquals(Long.valueOf(5), units.findUnitByAbbrv("fl oz").get(0).getId());
		assertTrue(units.findUnitByAbbrv("FL OZ").isEmpty());
		assertEquals("cup", units.findUnitByUuid("aa48ac72-4bd5-406f-9201-9564601dff3f").getName());
		assertEquals(Long.valueOf(12), units.findWeightUnitByAbbrvName("g").get(0).getId());
		// The volume lookup filters by type, so a weight unit's name gives nothing.
		assertTrue(units.findVolumeUnitByName("gram").isEmpty());

		// a name no unit has: empty list, and the brand service answers null
		assertTrue(units.findUnitByName("furlong").isEmpty());
		assertNull(factory.getBrandService().findUnitByName("furlong"));
		// The brand service's abbreviation lookup ignores case: LB finds pound.
		assertEquals("pound", factory.getBrandService().findUnitByAbbreviation("LB").getName());
	}

	@Test
	public void seededConversionsAreRight() throws Exception
	{
		UnitsService units = TestHost.start().getUnitsService();
		// The cruncher is given the full unit list as an array.
		UnitCruncher cruncher = new UnitCruncher(units.findAllUnits().toArray(new Unit[0]));
		// Each line converts 1 of the first id into the second: a cup to unit 1 gives 236.588, a
		// pound to unit 12 gives 453.592, and an ounce to unit 12 gives 28.3495; the tolerance
		// grows with the size of the result.
		assertEquals(236.588f, convert(cruncher, units, 1, 6, 1), 0.001f);
		assertEquals(453.592f, convert(cruncher, units, 1, 16, 12), 0.001f);
		assertEquals(28.3495f, convert(cruncher, units, 1, 15, 12), 0.0001f);
		assertEquals(3f, convert(cruncher, units, 1, 4, 3), 0.0001f);
		assertEquals(4f, convert(cruncher, units, 1, 9, 8), 0.0001f);
		assertEquals(1000f, convert(cruncher, units, 1, 13, 12), 0.001f);
		assertEquals(0.5f, convert(cruncher, units, 1, 7, 8), 0.0001f);
	}

	@Test
	public void addUpdateOrderAndDeleteUnit() throws Exception
	{
		UnitsService units = TestHost.start().getUnitsService();
		Unit stick = new Unit();
		stick.setName("stick");
		stick.setPluralName("sticks");
		stick.setAbbreviation("stk");
		stick.setType(UnitType.WEIGHT);
		// The stick converts to 4 of unit 15, ounce; the quantity is kept as a string.
		stick.setConversionUnit(units.findUnit(15L));
		stick.setConversionQuantityString("4");
		long id = units.addUnit(stick, SyncOption.NO_SYNC);
		// New ids follow the 16 seeded ones.
		assertTrue(id > 16);
		Unit stored = units.findUnit(id);
		assertEquals("ounce", stored.getConversionUnit().getName());
		assertEquals("4", stored.getConversionQuantityString());
		// 36 is the length of a UUID in its usual hyphenated text form.
		assertEquals(36, stored.getUuid().length());
		// A new unit starts with frequency 0.
		assertEquals(Integer.valueOf(0), stored.getFrequency());
		// Index 1, because one seeded unit already converts to ounce and is listed before the
		// stick.
		assertEquals(Long.valueOf(id), units.findUnitsWithConversion(15L).get(1).getId());

		stored.setFrequency(Integer.valueOf(9));
		assertEquals(1, units.updateUnit(stored, SyncOption.NO_SYNC));
		// With frequency 9 the stick leads the frequency order, also when filtered by the prefix
		// st.
		assertEquals("stick", units.findAllUnitsOrderedByFrequency().get(0).getName());
		assertEquals("stick", units.findAllUnitsOrderedByFrequency("st").get(0).getName());
		assertEquals(0, units.getInvalidUnitsCount());

		// clearing the conversion leaves a base unit
		assertEquals(1, units.updateConversion(stored, "0", null, SyncOption.NO_SYNC));
		// A quantity of 0 with a null unit is the call that clears a conversion.
		assertNull(units.findUnit(id).getConversionUnit());

		assertEquals(1, units.deleteUnit(stored, SyncOption.NO_SYNC));
		assertNull(units.findUnit(id));
		// Deleting the stick brings the count back to the seeded 16.
		assertEquals(16, units.findAllUnits().size());
	}

	@Test
	public void unitReplacedLeavesIngredientsBrandsAndConversions() throws Exception
	{
		ServiceFactory factory = TestHost.start();
		UnitsService units = factory.getUnitsService();
		Unit tumbler = new Unit();
		tumbler.setName("tumbler");
		tumbler.setType(UnitType.VOLUME);
		// tumbler is 250 of unit 1, and shot below is 1/5 of a tumbler, given as a fraction
		// string.
		tumbler.setConversionUnit(units.findUnit(1L));
		tumbler.setConversionQuantityString("250");
		long tumblerId = units.addUnit(tumbler, SyncOption.NO_SYNC);
		Unit shot = new Unit();
		shot.setName("shot");
		shot.setType(UnitType.VOLUME);
		shot.setConversionUnit(units.findUnit(tumblerId));
		shot.setConversionQuantityString("1/5");
		long shotId = units.addUnit(shot, SyncOption.NO_SYNC);

		RecipeDescriptor punch = new RecipeDescriptor();
		punch.setTitle("Punch");
		long punchId = factory.getRecipeService().addRecipeDescriptor(punch, SyncOption.NO_SYNC).getId();
		// punch takes the id of the stored descriptor before it is passed as the ingredient's
		// owner below.
		punch.setId(Long.valueOf(punchId));
		Ingredient juice = new Ingredient();
		juice.setAmount(new Amount());
		juice.getAmount().setQuantityString("2");
		juice.getAmount().setUnit(units.findUnit(tumblerId));
		factory.getIngredientService().addIngredient(juice, punch, SyncOption.NO_SYNC);
		Brand carton = new Brand();
		carton.setName("Juice carton");
		// The brand's serving size is the same Amount object: two tumblers.
		carton.setServingSize(juice.getAmount());
		long cartonId = factory.getBrandService().createBrand(carton, SyncOption.NO_SYNC);
		// findRelatedBrands returns brand ids, while findRelatedDescriptorsByIngredient returns
		// descriptors.
		assertEquals(Long.valueOf(cartonId), units.findRelatedBrands(tumblerId).get(0));
		assertEquals("Punch", units.findRelatedDescriptorsByIngredient(tumblerId).get(0).getTitle());

		// replaceUnit reads the old and new unit ids from the keys OLD_ID and NEW_ID; here the
		// tumbler is replaced by cup, id 6.
		Map<String, Long> ids = new HashMap<String, Long>();
		ids.put("OLD_ID", Long.valueOf(tumblerId));
		ids.put("NEW_ID", Long.valueOf(6L));
		// It returns 1; the checks below show that the ingredient, the brand's serving size and
		// shot's conversion all moved from the tumbler to cup.
		assertEquals(1, units.replaceUnit(ids, SyncOption.NO_SYNC));
		assertEquals(0L, factory.getIngredientService().findIngredientsByUnitId(tumblerId));
		assertEquals(1L, factory.getIngredientService().findIngredientsByUnitId(6L));
		assertEquals("cup", factory.getBrandService().findBrand(cartonId).getServingSize().getUnit().getName());
		assertEquals("cup", units.findUnit(shotId).getConversionUnit().getName());
		assertTrue(units.findRelatedBrands(tumblerId).isEmpty());
		// Shot is deleted before the tumbler, and both added units go.
		units.deleteUnit(units.findUnit(shotId), SyncOption.NO_SYNC);
		units.deleteUnit(units.findUnit(tumblerId), SyncOption.NO_SYNC);
	}

	private static float convert(UnitCruncher cruncher, UnitsService units, float value, long from, long to)
	{
		// FloatObj wraps the amount, and the ingredient type is built from null.
		FloatObj amount = new FloatObj();
		amount.value = value;
		return cruncher.convertToBulkUnit(amount, units.findUnit(from), units.findUnit(to), new IngredientType(null));
	}

	private static List<String> names(List<Unit> list)
	{
		List<String> names = new ArrayList<String>();
		for (Unit unit : list) names.add(unit.getName());
		return names;
	}
}
