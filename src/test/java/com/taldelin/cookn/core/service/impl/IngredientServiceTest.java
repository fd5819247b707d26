/*
 * Tests the ingredient service on the lines of one recipe and the foods they point to, plus the
 * storing of a food that arrives as sync JSON. The first test builds a cook book, chapter and
 * recipe, records the ingredient count and adds one line for a new food. It then checks every
 * lookup, an update, a change of food by id and a delete, ending with the count back where it
 * started. The second feeds a JSON food whose default brand is null through the sync processor and
 * reads the food back by uuid.
 */
package com.taldelin.cookn.core.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.Folder;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.service.IngredientService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.host.TestHost;
import com.taldelin.cookn.sync.json.FoodJsonSerialization;
import com.taldelin.cookn.sync.processor.FoodSyncModelProcessor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class IngredientServiceTest
{
	@Test
	public void ingredientLinesAndTheirFoods() throws Exception
	{
		ServiceFactory factory = TestHost.start();
		IngredientService ingredients = factory.getIngredientService();
		CookBook book = new CookBook();
		book.setTitle("Baking");
		long bookId = factory.getCookBookService().createCookBook(book, false, SyncOption.NO_SYNC);
		Folder chapter = new Folder();
		chapter.setTitle("Bread");
		factory.getFolderService().createFolder(chapter, bookId, SyncOption.NO_SYNC);
		Recipe bread = new Recipe();
		bread.setTitle("White Bread");
		factory.getRecipeService().createRecipe(bread, chapter, SyncOption.NO_SYNC);
		// Counted after the recipe exists and before the line is added, so the later checks are
		// relative and hold whatever lines the store already had.
		int count = ingredients.selectIngredientsCount();

		Food flour = new Food();
		flour.setName("flour");
		// createFoodItem fills in the food's id, which the later lookups and the replace map use.
		ingredients.createFoodItem(flour, SyncOption.NO_SYNC);
		Ingredient line = new Ingredient();
		line.setFood(flour);
		Amount amount = new Amount();
		amount.setQuantityString("2 1/2");
		Unit cup = new Unit();
		// Only the unit id is set; the reread line shows that unit 6 comes back with the name cup.
		cup.setId(6L);
		amount.setUnit(cup);
		line.setAmount(amount);
		line.setPostQualifier(", sifted");
		// Returns the new line's id, which is used for every read and for the deletes below.
		long id = ingredients.addIngredientForImport(line, bread, SyncOption.NO_SYNC);
		assertEquals(count + 1, ingredients.selectIngredientsCount());

		Ingredient found = ingredients.getIngredient(id);
		// The quantity is kept as the text 2 1/2, not turned into a number.
		assertEquals("2 1/2", found.getAmount().getQuantityString());
		assertEquals("cup", found.getAmount().getUnit().getName());
		assertEquals("flour", found.getFood().getName());
		assertEquals(", sifted", found.getPostQualifier());
		assertEquals(bread.getId(), found.getParentId());
		assertEquals("White Bread", ingredients.findIngredientParentById(id).getTitle());
		assertEquals(1, ingredients.getAllIngredientsForRecipe(bread.getId()).size());
		assertEquals(1, ingredients.findIngredientsByFoodId(flour.getId()).size());
		assertEquals("White Bread", ingredients.findDescriptorsByFoodId(flour.getId()).get(0).getTitle());
		// the same line (amount, unit, food, qualifiers) finds its recipe back
		List<RecipeDescriptor> same = factory.getRecipeService().searchRecipesForExactIngredient(found, null);
		assertEquals(1, same.size());
		assertEquals("White Bread", same.get(0).getTitle());
		// Only the candidate recipe ids that hold an identical line are returned; here the single
		// candidate is kept.
		assertEquals(Collections.singletonList(bread.getId()), ingredients.findParentsWithIngredient(found, Collections.singletonList(bread.getId())));

		// update the line, then move it to another food
		found.getAmount().setQuantityString("3");
		// Setting the qualifier to null and updating clears it: the reread value is null, not the
		// old text.
		found.setPostQualifier(null);
		ingredients.updateIngredient(found, SyncOption.NO_SYNC);
		assertEquals("3", ingredients.getIngredient(id).getAmount().getQuantityString());
		assertNull(ingredients.getIngredient(id).getPostQualifier());
		Food wholemeal = new Food();
		wholemeal.setName("wholemeal flour");
		ingredients.createFoodItem(wholemeal, SyncOption.NO_SYNC);
		// The keys OLD_ID and NEW_ID name the food ids to swap; the call returns 1 here for the
		// one line that used flour.
		Map<String, Object> replace = new HashMap<String, Object>();
		replace.put("OLD_ID", flour.getId());
		replace.put("NEW_ID", wholemeal.getId());
		assertEquals(1, ingredients.replaceFoodId(replace, SyncOption.NO_SYNC));
		assertEquals("wholemeal flour", ingredients.getIngredient(id).getFood().getName());
		assertEquals(0, ingredients.findIngredientsByFoodId(flour.getId()).size());

		assertEquals(1, ingredients.deleteIngredient(id, SyncOption.NO_SYNC));
		assertNull(ingredients.getIngredient(id));
		assertEquals(count, ingredients.selectIngredientsCount());
		// A second delete of the same id changes no row and returns 0 rather than failing.
		assertEquals(0, ingredients.deleteIngredient(id, SyncOption.NO_SYNC));
	}

	@Test
	public void downSyncedFoodWithNullDefaultBrandIsStored() throws Exception
	{
		ServiceFactory factory = TestHost.start();
		// The processor is built directly and given only a serialization; the food it stores is
		// read through the host started just before.
		FoodSyncModelProcessor processor = new FoodSyncModelProcessor();
		processor.setSerialization(new FoodJsonSerialization());
		assertTrue(processor.processJson("{\"name\":\"sea salt\",\"uuid\":\"food-null-brand\",\"defaultBrand\":null,\"brands\":[]}"));
		assertEquals("sea salt", factory.getIngredientService().findFoodByUuid("food-null-brand").getName());
	}
}
