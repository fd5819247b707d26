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

/**
 * Applies one incoming Recipe sync payload: it skips deleted recipes, creates new ones, and
 * rebinds ingredient and category links to local rows.
 */
public class RecipeSyncModelProcessor extends AbstractSyncModelProcessor<Recipe> {
	private final Logger LOG = Logger.getLogger("ModelProcessor");
	
	private JsonSerialization<Recipe> serialization;
	
	public void setSerialization(JsonSerialization<Recipe> serialization) {
		this.serialization = serialization;
	}
	
	/**
	 * Returns false only for a null model or title; the skip cases return true so they are not
	 * written to the error log.
	 */
	protected boolean processModel(Recipe model) {
		if (model == null || model.getTitle() == null) {
			return false;
		}
		
		//if this recipe's uuid has been marked for deletion, then don't insert
		if (ServiceFactory.getInstance().getSyncService().isMarkedForDeletion(model.getUuid(), 
			SyncModelType.RECIPE)) {
			return true;
		}
		
		//if this event has been deleted locally and not yet inserted in datastore, don't process, return true
		SyncService syncService = ServiceFactory.getInstance().getSyncService();
		// A pending local DELETE event for this uuid wins over the incoming copy.
		SyncEvent event = syncService.findSyncEvent(model.getUuid(), SyncModelType.RECIPE, SyncAction.DELETE);
		if (event != null) {
			LOG.info(MessageFormat.format("This Recipe has already been deleted locally and will not be written to datastore {0}", model.toString()));
			return true;
		}
		
		// A recipe without a parent chapter has nowhere to be placed, so it is dropped and counted
		// as handled.
		if (model.getParentDescriptor() == null) {
			LOG.info(MessageFormat.format("Recipe does not have a valid parent Chapter reference; assuming parent Chapter was deleted. {0}", model.toString()));
			return true;
		}
		
		RecipeService recipeService = ServiceFactory.getInstance().getRecipeService();
		IngredientService ingredientService = ServiceFactory.getInstance().getIngredientService(); 	
		BrandService brandService = ServiceFactory.getInstance().getBrandService(); 
		CategoryService categoryService = ServiceFactory.getInstance().getCategoryService();
		
		// A recipe that already exists has its category links cleared first, so the list that
		// arrives replaces them instead of adding to them.
		if (model.getId() != null) {
			//remove all existing category associations from this recipe so they get added in correctly
			Set<Category> categories = categoryService.findCategoryByRecipeId(model.getId());
			for (Category category : categories) {
				categoryService.removeRecipeFromCategory(model, category, SyncOption.NO_SYNC);
			}
		}
		else {
			//no ID has been set; look up title to see if we need to rename an in-coming duplicate title
			RecipeDescriptor _desc = recipeService.findRecipesNameForGivenChapterId(model.getTitle(), 
					model.getParentDescriptor().getId());
			if (_desc != null) {
				_desc.setTitle(getDuplicateRecipeName(model.getTitle(), model.getParentDescriptor().getId()));
				recipeService.updateRecipeDescriptor(_desc, SyncOption.SYNC);
			}

			//create a copy to separate out uuids and attributes and give the VERY same Recipe a clean start in life.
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
			// A converted time that is missing or not numeric is stored as 0.
			try {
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
			
			//create the recipe first of all, then we'll fill in the ingredients
			recipeService.createRecipe(recipe, model.getParentDescriptor(), SyncOption.NO_SYNC);	
			// The id from createRecipe is copied back so that updateRecipe targets the new row.
			model.setId(recipe.getId()); //update our model to match
		}
		
		//associate any necessary 'Units' with this recipe
		UnitsService unitService = ServiceFactory.getInstance().getUnitsService();	
		List<Ingredient> ingredients = new ArrayList<Ingredient>();
		
		if (model.getIngredients() != null && !model.getIngredients().isEmpty()) {
			for (Ingredient ingredient : model.getIngredients()) {
				//parse ingredient model and reassociate to persisted foreign keys
				if (ingredient.getAmount() != null && ingredient.getAmount().getUnit() != null) {
					Unit unit = ingredient.getAmount().getUnit();
					// Each reference is swapped for the locally stored entity found by uuid; if
					// none is found, the reference becomes whatever the lookup returns.
					if (unit.getUuid() != null) {
						Unit _unit = unitService.findUnitByUuid(unit.getUuid());
						ingredient.getAmount().setUnit(_unit);
					}
				}

				if (ingredient.getFood() != null && ingredient.getFood().getUuid() != null) {
					Food _food = ingredientService.findFoodByUuid(ingredient.getFood().getUuid());
					ingredient.setFood(_food);
				}
				
				if (ingredient.getBrand() != null && ingredient.getBrand().getUuid() != null) {
					Brand _brand = brandService.findBrandByUuid(ingredient.getBrand().getUuid());
					ingredient.setBrand(_brand);
				}

				if (ingredient.getRecipeDescriptor() != null && ingredient.getRecipeDescriptor().getUuid() != null) {
					RecipeDescriptor _desc = recipeService.findRecipeDescriptorByUuid(ingredient.getRecipeDescriptor().getUuid());
					ingredient.setRecipeDescriptor(_desc);			
				}

				//ensure ID's are all null so we don't have conflicts
				ingredient.setId(null);

				ingredients.add(ingredient);
			}
		}
		
		model.setIngredients(ingredients);
		recipeService.updateRecipe(model, model.getParentDescriptor(), SyncOption.NO_SYNC);
		
		if (model.getCategories() != null && !model.getCategories().isEmpty()) {
			//assign recipe according to calls to SYNC or not.  We want to insert only, AND in our map tables, so DO NO SYNC 
			for (Category category : model.getCategories()) {
				category.getId();
				// NO_SYNC writes only the local link and raises no outgoing event.
				categoryService.addRecipeToCategory(model, category, null, null, SyncOption.NO_SYNC);
			}
		}
		
		return true;
	}
	
	/**
	 * Same numbering as the menu version, but a title only counts as taken within the given
	 * chapter.
	 */
	private String getDuplicateRecipeName(String title, Long parentId) {
		RecipeService recipeService = ServiceFactory.getInstance().getRecipeService();
		
		final int max = 100000;
		int count = 1;
		
		while(true) {
			if (count >= max) {
				break;
			}
			
			String newTitle = title + String.format(" [duplicate %s]", Integer.toString(count++));
			RecipeDescriptor desc = recipeService.findRecipesNameForGivenChapterId(newTitle, parentId);
			if (desc == null) {
				return newTitle;
			}
		}
		
		//if we get here, just return the same name and we'll cry in the corner after
		return title;
	}
	
	public boolean processJson(String json) {
		boolean result = false;
		
		try {			
			Recipe model = serialization.deserialize(json);
			if (model != null) {
				// A recipe with a null or empty title is ignored and reported as success, so it
				// never reaches the error log.
				if (model.getTitle() != null && !model.getTitle().isEmpty()) {
					result = processModel(model);
				}
				else {
					result = true;  //log nothing
				}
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

		if (result == false) {
			logError(json, SyncModelType.RECIPE);
			LOG.warn("Unable to process Recipe; logged to error file");
		}
		
		return result;
	}
}
