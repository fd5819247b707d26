/*
 * Tests MenuPlannerService on one workspace, started once in @BeforeClass and shared by both tests
 * through static fields. One test inserts a label of the MENU type, reads it back by id, name and
 * uuid, renames it through a second upsert and deletes it. The other builds a cook book, a chapter
 * and two recipes, then makes menus whose ingredient items point at those recipes, and reads,
 * updates, deletes and re-imports them. The label test deletes what it makes, and the menu test
 * counts only menus, so the counts in either test don't depend on which test runs first.
 */
package com.taldelin.cookn.core.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.taldelin.cookn.core.model.Chapter;
import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.Label;
import com.taldelin.cookn.core.model.Menu;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.service.MenuPlannerService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.host.TestHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Menus, their recipe items and the menu labels.
 */
public class MenuPlannerServiceTest
{
	private static ServiceFactory factory;
	private static MenuPlannerService planner;

	@BeforeClass
	public static void start() throws Exception
	{
		factory = TestHost.start();
		planner = factory.getMenuPlannerService();
	}

	/**
	 * Returns the result of createRecipe, not the built object, because the tests later read its
	 * id and uuid.
	 */
	private static Recipe recipe(String title, Chapter chapter)
	{
		Recipe recipe = new Recipe();
		recipe.setTitle(title);
		recipe.setServes(2);
		return factory.getRecipeService().createRecipe(recipe, chapter, SyncOption.NO_SYNC);
	}

	/**
	 * A menu item is an Ingredient that refers to a recipe instead of a food, and it has no
	 * amount.
	 */
	private static Ingredient item(Recipe recipe)
	{
		Ingredient item = new Ingredient();
		item.setRecipeDescriptor(recipe);
		return item;
	}

	@Test
	public void labelOfTheMenuType()
	{
		Label label = new Label();
		label.setLabelText("Weeknight");
		label.setDisplayOrder(4);
		// upsert returns the label's id; this first call inserts the label, since it has not been
		// stored yet.
		long id = planner.upsert(label, MenuPlannerService.MENU, SyncOption.NO_SYNC);
		// The only menu label has display order 4, so that is the maximum.
		assertEquals(Integer.valueOf(4), planner.getMenuLabelMaxDisplayOrder());
		assertEquals(1, planner.getAllLabel(MenuPlannerService.MENU).size());
		// Labels are kept per type, so the PLANNER type sees none of the MENU label.
		assertEquals(0, planner.getAllLabel(MenuPlannerService.PLANNER).size());
		assertEquals(Long.valueOf(id), planner.getLabelByName("Weeknight").getId());
		// The uuid comes from the stored copy, since it is assigned when the label is inserted.
		assertEquals("Weeknight", planner.getLabelByUuid(planner.getLabel(id).getUuid()).getLabelText());

		label.setLabelText("Weekend");
		// Upserting the same label object again returns the same id, so the stored row is updated
		// and no second label is inserted.
		assertEquals(id, planner.upsert(label, MenuPlannerService.MENU, SyncOption.NO_SYNC));
		assertEquals("Weekend", planner.getAllLabels().get(0).getLabelText());
		// deleteLabel returns the number of labels removed.
		assertEquals(1, planner.deleteLabel(label, SyncOption.NO_SYNC));
		assertNull(planner.getLabel(id));
		// With no menu labels left, the maximum display order is null, not zero.
		assertNull(planner.getMenuLabelMaxDisplayOrder());
	}

	@Test
	public void menuHoldsRecipes()
	{
		CookBook book = new CookBook();
		book.setTitle("Menu Book");
		long bookId = factory.getCookBookService().createCookBook(book, false, SyncOption.NO_SYNC);
		Chapter chapter = new Chapter();
		chapter.setTitle("Mains");
		// createFolder stores the chapter, which the recipe helper then files the recipes under.
		factory.getFolderService().createFolder(chapter, bookId, SyncOption.NO_SYNC);
		Recipe roast = recipe("Roast", chapter);
		Recipe salad = recipe("Salad", chapter);

		Menu sunday = new Menu();
		sunday.setTitle("Sunday Dinner");
		sunday.setIngredients(new ArrayList<Ingredient>(Arrays.asList(item(roast), item(salad))));
		// createMenu stores the menu and its two items; sunday.getId() and getUuid() are read from
		// this object later.
		planner.createMenu(sunday, SyncOption.NO_SYNC);
		Menu monday = new Menu();
		monday.setTitle("Monday");
		planner.createMenu(monday, SyncOption.NO_SYNC);
		// the first menu starts at 0.0, the next goes one after the highest
		assertEquals(Double.valueOf(1.0), planner.getMenuMaxDisplayOrder());

		Menu found = planner.getMenu(sunday.getId());
		assertEquals("Sunday Dinner", found.getTitle());
		// Menus are stored with type 7, the same type the integrity test gives its menu rows.
		assertEquals(Integer.valueOf(7), found.getType());
		List<String> items = new ArrayList<String>();
		for (Ingredient ingredient : found.getIngredients())
		{
			items.add(ingredient.getRecipeDescriptor().getTitle());
		}
		// The items come back in the order they were given.
		assertEquals(Arrays.asList("Roast", "Salad"), items);
		assertEquals(sunday.getId(), planner.getMenuByUuid(sunday.getUuid()).getId());
		assertEquals(monday.getId(), planner.findMenuByName("Monday").getId());
		assertNull(planner.findMenuByName("Friday"));

		monday.setTitle("Monday Lunch");
		// updateMenu returns the count of menus updated.
		assertEquals(1, planner.updateMenu(monday, SyncOption.NO_SYNC));
		List<String> titles = new ArrayList<String>();
		for (Menu menu : planner.getAllMenu())
		{
			titles.add(menu.getTitle());
		}
		// getAllMenu lists the menus in the order they were created, with the new title.
		assertEquals(Arrays.asList("Sunday Dinner", "Monday Lunch"), titles);

		assertEquals(1, planner.deleteMenu(monday, SyncOption.NO_SYNC));
		assertNull(planner.getMenu(monday.getId()));
		assertEquals(1, planner.getAllMenu().size());

		// an import of the menu without its ingredient list keeps its items
		sunday.setIngredients(null);
		assertEquals(sunday.getId().longValue(), planner.createMenuImport(sunday, SyncOption.NO_SYNC));
		assertEquals(2, planner.getMenu(sunday.getId()).getIngredients().size());
	}
}
