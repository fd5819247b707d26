/*
 * Applies a recipe received as sync JSON to the local store. processJson deserializes the text and
 * passes the result to processModel. If deserializing fails, an exception is thrown or
 * processModel returns false, it writes the raw JSON to the error file. processModel skips recipes
 * that were deleted locally or have no parent chapter, and creates a bare recipe first when the
 * model has no id. It then rebinds each ingredient's unit, food, brand and recipe descriptor to
 * local records by uuid, writes the full recipe, and rebuilds the recipe's category memberships.
 * Services are fetched from the ServiceFactory singleton on each call rather than held in fields.
 */
package com.taldelin.cookn.sync.processor;

import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Category;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.service.BrandService;
import com.taldelin.cookn.core.service.CategoryService;
import com.taldelin.cookn.core.service.IngredientService;
import com.taldelin.cookn.core.service.RecipeService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.service.UnitsService;
import com.taldelin.cookn.core.sync.SyncAction;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.json.JsonSerialization;
import com.taldelin.cookn.sync.model.SyncEvent;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class CapturedRecipeSyncModelProcessor extends AbstractSyncModelProcessor<Recipe> {
	private final Logger LOG = Logger.getLogger("ModelProcessor");
	/**
	 * Must be set through setSerialization before processJson runs; otherwise deserialize throws a
	 * NullPointerException, which the catch turns into a false result and an error-file entry.
	 */
	private JsonSerialization<Recipe> serialization;
	
	public void setSerialization(JsonSerialization<Recipe> serialization) {
		this.serialization = serialization;
	}

	@Override
	public boolean processJson(String json) {
		boolean result = false;
		try {
			Recipe model = serialization.deserialize(json);
			if(model != null) {
				result = processModel(model);
			}
			else {
				result = false;
				LOG.error(MessageFormat.format("Unable to deserialize Recipe {0}", json));
			}
		}
		catch(Exception e) {
			result = false;
			LOG.error(MessageFormat.format("Exception processing Recipe {0}", json), e);
		}
		
		// A null from deserialize, any exception and a false from processModel all arrive here, so
		// the JSON is kept under the RECIPE type.
		if(!result) {
			logError(json, SyncModelType.RECIPE);
			LOG.warn("Unable to process Recipe; logged to error file");
		}
		
		return result;
	}

	/**
	 * Returns true both when the recipe is written and when it is deliberately skipped; it returns
	 * false only for a null model or a missing title, which makes processJson log the JSON as an
	 * error.
	 */
	@Override
	protected boolean processModel(Recipe model) {
		if(model != null ) {
			// title must be present for the recipe to be considered valid
			if(model.getTitle() == null) {
				return false;
			}
			// recipes already deleted locally are skipped and reported as processed
			SyncService syncService = ServiceFactory.getInstance().getSyncService();
			// A recorded DELETE event for this uuid is enough to skip the recipe, and the check
			// runs before anything is written.
			SyncEvent event = syncService.findSyncEvent(model.getUuid(), SyncModelType.RECIPE, SyncAction.DELETE);
			if(event != null) {
				LOG.info(MessageFormat.format("This Recipe has already been deleted locally and will not be written to datastore {0}", model.toString()));
				return true;
			}
			// a recipe without a parent chapter reference is assumed to belong to a
			// deleted chapter; it is logged and reported as processed
			if(model.getParentDescriptor() == null) { 
				LOG.info(MessageFormat.format("Recipe does not have a valid parent Chapter reference; assuming parent Chapter was deleted. {0}", model.toString()));
				return true;
			}
			
			RecipeService recipeService = ServiceFactory.getInstance().getRecipeService();
			IngredientService ingredientService = ServiceFactory.getInstance().getIngredientService();
			BrandService brandService = ServiceFactory.getInstance().getBrandService();
			CategoryService categoryService = ServiceFactory.getInstance().getCategoryService();
			
			// existing recipes lose their category memberships before they are re-added below
			if(model.getId() != null) { 
				// Removal uses SyncOption.SYNC, and the model's own categories are re-added at the
				// end, so if the incoming model lists no categories the recipe ends up in none.
				Set<Category> categories = categoryService.findCategoryByRecipeId(model.getId());
				for(Category category : categories) { 
					categoryService.removeRecipeFromCategory(model, category, SyncOption.SYNC);
				}
			}
			// new recipes are first created from a copy of the basic fields so that
			// the model has an id before the full update below
			else { 
				// The copy carries only scalar fields; ingredients and categories are applied
				// afterwards through updateRecipe and addRecipeToCategory.
				Recipe recipe = new Recipe();
				recipe.setUuid(model.getUuid());
				recipe.setTitle(model.getTitle());
				recipe.setDescription(model.getDescription());
				recipe.setDisplayOrdinal(model.getDisplayOrdinal());
				recipe.setInstructions(model.getInstructions());
				recipe.setServes(model.getServes());
				recipe.setYield(model.getYield());
				recipe.setRank(model.getRank());
				recipe.setCookTime(model.getCookTime());
				recipe.setCookTimeString(model.getCookTimeString());
				
				// converted times fall back to 0 when they are not numeric
				try {
					// Integer.parseInt throws for null or non-numeric text, so "15" becomes 15
					// while null or "15 min" becomes 0; the prep time below follows the same rule.
					recipe.setCookTimeConvertedString(Integer.parseInt(model.getCookTimeConvertedString()));
				}
				catch(Exception e) {
					recipe.setCookTimeConvertedString(0);
				}
				
				try {
					recipe.setPrepTimeConvertedString(Integer.parseInt(model.getPrepTimeConvertedString()));
				}
				catch(Exception e) {
					recipe.setPrepTimeConvertedString(0);
				}
				
				recipe.setPrepTime(model.getPrepTime());
				recipe.setPrepTimeString(model.getPrepTimeString());
				
				// createRecipe gives the copy its id, and copying that id back makes updateRecipe
				// below act on the same stored record.
				recipeService.createRecipe(recipe, model.getParentDescriptor(), SyncOption.SYNC);
				model.setId(recipe.getId());
			}
			
			// ingredients are reset so that their units, foods, brands and recipe
			// descriptors reference the items stored locally
			UnitsService unitService = ServiceFactory.getInstance().getUnitsService();
			List<Ingredient> ingredients = new ArrayList<Ingredient>();
			if(model.getIngredients() != null && !model.getIngredients().isEmpty()) {
				for(Ingredient ingredient : model.getIngredients()) {
					// A unit without a uuid is left as deserialized; one with a uuid is replaced
					// by the instance findUnitByUuid returns.
					if(ingredient.getAmount() != null && ingredient.getAmount().getUnit() != null) {
						Unit unit = ingredient.getAmount().getUnit(); 
						if(unit.getUuid() != null) {
							Unit _unit = unitService.findUnitByUuid(unit.getUuid());
							ingredient.getAmount().setUnit(_unit);
						}
					}
					// Food, brand and recipe descriptor follow the same rule: each is replaced
					// only when both the object and its uuid are present.
					if(ingredient.getFood() != null && ingredient.getFood().getUuid() != null) {
						Food _food = ingredientService.findFoodByUuid(ingredient.getFood().getUuid());
						ingredient.setFood(_food);
					}
					
					if(ingredient.getBrand() != null && ingredient.getBrand().getUuid() != null) {
						Brand _brand = brandService.findBrandByUuid(ingredient.getBrand().getUuid());
						ingredient.setBrand(_brand);
					}
					
					if(ingredient.getRecipeDescriptor() != null && ingredient.getRecipeDescriptor().getUuid() != null) {
						RecipeDescriptor _desc = recipeService.findRecipeDescriptorByUuid(ingredient.getRecipeDescriptor().getUuid());
						ingredient.setRecipeDescriptor(_desc);
					}
					// Clearing the id means no ingredient keeps the id it arrived with when the
					// recipe is updated.
					ingredient.setId(null);
					ingredients.add(ingredient);
				}
			}
			
			// When the model has no ingredients or an empty list, an empty list is set and the
			// recipe is updated with no ingredients.
			model.setIngredients(ingredients);
			recipeService.updateRecipe(model, model.getParentDescriptor(), SyncOption.SYNC);
			
			if(model.getCategories() != null && !model.getCategories().isEmpty()) {
				for(Category category : model.getCategories()) {
					category.getId();
					// The membership uuid and display order are passed as null here, unlike in the
					// category member processor, which supplies both.
					categoryService.addRecipeToCategory(model, category , null, null, SyncOption.SYNC);
				}
			}
			return true;
		}
		return false;
	}

}
