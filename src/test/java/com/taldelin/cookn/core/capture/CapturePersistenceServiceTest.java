/*
 * Tests the capture persistence service and the capture JSON conversion against a workspace that
 * TestHost.start opens. The first test adds a unit and a food through the services, then checks
 * the lookup dictionaries that CapturePersistenceServiceImpl builds from the datastore. The second
 * attaches a java.util.logging handler to catch what storeCaptureResult logs. The last three test
 * CaptureRecipe and CaptureRecipeJsonSerialization: one builds a recipe through the services and
 * checks the JSON written from it, and two read capture JSON and check the recipe fields it fills.
 */
package com.taldelin.cookn.core.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.Folder;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.model.UnitType;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.host.TestHost;
import com.taldelin.cookn.sync.json.CaptureRecipeJsonSerialization;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class CapturePersistenceServiceTest
{
	@Test
	public void dictionariesAnswerFromTheDatastore() throws Exception
	{
		ServiceFactory factory = TestHost.start();
		Unit mug = new Unit();
		mug.setName("mug");
		mug.setPluralName("mugs");
		mug.setAbbreviation("mu");
		mug.setType(UnitType.VOLUME);
		// addUnit returns the new id, which is kept so each dictionary entry below can be matched
		// to this unit.
		long mugId = factory.getUnitsService().addUnit(mug, SyncOption.NO_SYNC);
		Food lentil = new Food();
		lentil.setName("lentil");
		lentil.setPluralName("lentils");
		factory.getIngredientService().createFoodItem(lentil, SyncOption.NO_SYNC);

		CapturePersistenceServiceImpl capture = new CapturePersistenceServiceImpl();
		Map<String, Object> units = capture.loadUnitsDictionary();
		// assertSame requires the second load to return the same map instance, not a rebuilt one.
		assertSame(units, capture.loadUnitsDictionary());
		// "Mug" differs in case from the stored name "mug", "mugs" is the plural name and "mu" is
		// the abbreviation, so all three lookup paths are checked.
		for (String key : new String[] {"Mug", "mugs", "mu"}) {
			assertTrue(key, units.containsKey(key));
			assertEquals(key, Long.valueOf(mugId), ((Unit) units.get(key)).getId());
		}
		// the abbreviation lookup is exact, the name lookups ignore case
		assertFalse(units.containsKey("MU"));
		// The test never adds "cups", yet it resolves to a unit named "cup", so the dictionary
		// also holds units already present in a new workspace.
		assertEquals("cup", ((Unit) units.get("cups")).getName());
		assertNull(units.get("bucket"));

		Map<String, Object> foods = capture.loadFoodsDictionary();
		assertTrue(foods.containsKey("Lentil"));
		assertEquals(lentil.getId(), ((Food) foods.get("lentils")).getId());
		// Only whole names match: "lentil soup" contains a known food name but is not itself a
		// key.
		assertFalse(foods.containsKey("lentil soup"));
		assertNull(foods.get("lentil soup"));
		// A fresh workspace holds no stored capture result for this URL, so the lookup gives null.
		assertNull(capture.findFixedCaptureResult("http://recipes.example/dal"));
	}

	@Test
	public void storeCaptureResultLogsTheUrlCodeAndFormat() throws Exception
	{
		// Final so the anonymous handler can append to it; it ends up holding the raw message text
		// of each record published.
		final List<String> messages = new ArrayList<String>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) { messages.add(record.getMessage()); }
			@Override
			public void flush() { }
			@Override
			public void close() { }
		};
		// The handler goes on the logger named after the implementation class, and the expected
		// message below shows that the service logs there.
		Logger log = Logger.getLogger(CapturePersistenceServiceImpl.class.getName());
		log.addHandler(handler);
		try {
			new CapturePersistenceServiceImpl().storeCaptureResult("http://recipes.example/dal", "OK", null);
		} finally {
			// Removing the handler in finally keeps it off this shared, named logger even if the
			// call throws, so later tests don't feed this list.
			log.removeHandler(handler);
		}
		// A singleton list means exactly one message was logged; with a null third argument the
		// format is reported as UNKNOWN.
		assertEquals(Collections.singletonList("capture URL: http://recipes.example/dal; result code: OK; recipe format: UNKNOWN"), messages);
	}

	@Test
	public void recipeMadeThroughTheServicesIsWrittenAsCaptureJson() throws Exception
	{
		ServiceFactory factory = TestHost.start();
		CookBook book = new CookBook();
		book.setTitle("Pulses");
		long bookId = factory.getCookBookService().createCookBook(book, false, SyncOption.NO_SYNC);
		Folder chapter = new Folder();
		chapter.setTitle("Dal");
		factory.getFolderService().createFolder(chapter, bookId, SyncOption.NO_SYNC);
		Food peas = new Food();
		peas.setName("split peas");
		factory.getIngredientService().createFoodItem(peas, SyncOption.NO_SYNC);
		Ingredient line = new Ingredient();
		line.setFood(peas);
		line.setAmount(new Amount());
		line.getAmount().setQuantityString("1 1/2");
		// This is the unit with id 6, which the assertions below expect to print as "cup".
		line.getAmount().setUnit(factory.getUnitsService().findUnit(6L));
		line.setPreQualifier("yellow");
		Recipe dal = new Recipe();
		dal.setTitle("Yellow Dal");
		// Three lines, the last a Source link: the JSON below lists only the first two as
		// instructions and takes sourceUrl from the link.
		dal.setInstructions("Rinse the peas.\nSimmer 40 minutes.\nSource: <a href=\"http://recipes.example/dal\">dal</a>");
		dal.setServes(4);
		dal.setIngredients(new ArrayList<Ingredient>(Collections.singletonList(line)));
		// createRecipe returns the saved recipe, and it is reassigned so that dal.getId() has the
		// stored id.
		dal = factory.getRecipeService().createRecipe(dal, chapter, SyncOption.NO_SYNC);

		// The recipe is read back with findRecipe so the JSON reflects what was stored, not the
		// object built above.
		String json = new CaptureRecipe().toJson("http://recipes.example/dal", factory.getRecipeService().findRecipe(dal.getId()));
		JsonObject recipe = JsonParser.parseString(json).getAsJsonObject();
		assertEquals("Yellow Dal", recipe.get("name").getAsString());
		assertEquals("[\"Rinse the peas.\",\"Simmer 40 minutes.\"]", recipe.get("instructions").toString());
		assertEquals("4", recipe.get("serves").getAsString());
		assertEquals("http://recipes.example/dal", recipe.get("sourceUrl").getAsString());
		JsonObject ingredient = recipe.getAsJsonArray("ingredients").get(0).getAsJsonObject();
		// The full text joins quantity, unit name, pre-qualifier and food name in that order.
		assertEquals("1 1/2 cup yellow split peas", ingredient.get("ingredientFulltext").getAsString());
		assertEquals("cup", ingredient.get("units").getAsString());
		assertEquals("split peas", ingredient.get("ingredient").getAsString());
		// With no brand set, the brand field is written as an empty string.
		assertEquals("", ingredient.get("brand").getAsString());
	}

	@Test
	public void ingredientWithOnlyFullTextKeepsIt() throws Exception
	{
		TestHost.start();
		Recipe dal = new CaptureRecipeJsonSerialization().deserialize("{\"name\":\"Dal\",\"ingredients\":[{\"ingredientFulltext\":\"salt to taste\"}]}");
		// An ingredient that has only full text keeps that text as its post-qualifier.
		assertEquals("salt to taste", dal.getIngredients().iterator().next().getPostQualifier());
	}

	@Test
	public void sourceLinkIsEscapedInTheInstructions() throws Exception
	{
		TestHost.start();
		Recipe dal = new CaptureRecipeJsonSerialization().deserialize(
				"{\"name\":\"Dal\",\"instructions\":\"Simmer.\",\"sourceUrl\":\"http://recipes.example/dal?id=4&page=2\"}");
		// sourceUrl is appended after a blank line as a link whose href has & escaped to &amp; and
		// whose text is the URL's host.
		assertEquals("Simmer.\n\nSource: <a href=\"http://recipes.example/dal?id=4&amp;page=2\">recipes.example</a>", dal.getInstructions());
	}
}
