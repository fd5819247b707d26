/*
 * Stores a recipe captured elsewhere and received through down-sync, then files it under the
 * Recently Added Recipes smart folder. processJson deserializes the JSON and calls processModel,
 * appending the raw JSON to the captured recipe error file whenever the result is false or an
 * exception is thrown. processModel gives an untitled recipe a generated title unique within its
 * parent chapter, skips recipes with a local delete event or no parent, creates a new recipe or
 * clears the category links of an existing one, relinks ingredient references by uuid, updates the
 * recipe and re-adds its categories. Image download and smart-folder placement follow, and every
 * write here uses SyncOption.SYNC.
 */
package com.taldelin.cookn.sync.processor;

import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Category;
import com.taldelin.cookn.core.model.DescriptorType;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.Media;
import com.taldelin.cookn.core.model.MediaType;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.service.BrandService;
import com.taldelin.cookn.core.service.CategoryService;
import com.taldelin.cookn.core.service.IngredientService;
import com.taldelin.cookn.core.service.MediaService;
import com.taldelin.cookn.core.service.RecipeService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.service.UnitsService;
import com.taldelin.cookn.core.support.MediaSupport;
import com.taldelin.cookn.core.sync.SyncAction;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.json.JsonSerialization;
import com.taldelin.cookn.sync.model.SyncEvent;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class CaptureRecipeSyncModelProcessor extends AbstractSyncModelProcessor<Recipe>
{

	private final Logger LOG = Logger.getLogger("ModelProcessor");
	
    private JsonSerialization<Recipe> serialization;

    /**
     * Filled by getRecipeTitle with the formatted date for {0} and the formatted time for {1}.
     */
    private final String TITLE_PATTERN  = "Captured Recipe {0} at {1}";
    private final String DATE_FORMAT  = "dd MMM yyyy";
    /**
     * The time is 24-hour with seconds, so two captures in the same second share one base title
     * and rely on the duplicate suffix in getRecipeTitle.
     */
    private final String TIME_FORMAT  = "HH:mm:ss";
    
    public void setSerialization(final JsonSerialization<Recipe> serialization)
    {
        this.serialization = serialization;
    }
    
    /**
     * Returns true only when processModel does; a null model or any exception gives false, and the
     * JSON then goes to dnsync_error_captured_recipe.json through logError.
     */
    @Override
    public boolean processJson(String json)
    {
    
    	boolean result = false;
    	
    	try
		{
			Recipe model = this.serialization.deserialize(json);
			if(model != null)
			{
				result = processModel(model);
			}
			else
			{
				result = false;
				LOG.error(MessageFormat.format("Unable to deserialize Recipe {0}", json));
			}
		}
		catch(Exception e)
		{
			result = false;
			LOG.error(MessageFormat.format("Exception processing Recipe association {0}", json), e);
		}
		
		if(result == false)
		{
			// toss it in the bucket
			logError(json, SyncModelType.CAPTURED_RECIPE);
			
			LOG.warn("Unable to process captured recipe; logged to error file");
		}
		

    	return result;        
    }
    
	@Override
	protected boolean processModel(final Recipe model)
	{
		
		if(model == null)
		{
			return false;
		}

		// Only a missing title is generated; an empty title is kept as received.
		if(model.getTitle() == null)
		{
			String title = getRecipeTitle(model.getParentDescriptor().getId());
			
			model.setTitle(title);
			
		}

		if(model.getTitle() == null)
		{
			return false;
		}

		SyncService syncService = ServiceFactory.getInstance().getSyncService();
        if(model.getUuid()!=null)
        {
	        // The delete lookup uses the RECIPE model type, not CAPTURED_RECIPE; a recipe deleted
	        // locally is reported as handled with true, so it is not logged as an error.
	        SyncEvent event = syncService.findSyncEvent(model.getUuid(), SyncModelType.RECIPE, SyncAction.DELETE);
			if(event != null)
			{
				LOG.info( MessageFormat.format("This Recipe has already been deleted locally and will not be written to datastore {0}", model.toString()));
				return true;
			}
        }
        
		// A recipe with no parent chapter is treated as handled and returns true.
		if(model.getParentDescriptor()==null)
		{
			LOG.info(MessageFormat.format("Recipe does not have a valid parent Chapter reference; assuming parent Chapter was deleted. {0}", model.toString()));
			return true;
		}

		RecipeService recipeService = ServiceFactory.getInstance().getRecipeService();
		IngredientService ingredientService = ServiceFactory.getInstance().getIngredientService();
		BrandService brandService = ServiceFactory.getInstance().getBrandService();
		CategoryService categoryService = ServiceFactory.getInstance().getCategoryService();

		if(model.getId()!=null)
		{
			// For an existing recipe every current category link is removed first; the categories
			// carried by the model are added back after the update below.
			Set<Category> categories = categoryService.findCategoryByRecipeId(model.getId());
			for(Category category : categories)
			{
				categoryService.removeRecipeFromCategory(model, category, SyncOption.SYNC);
			}
		}
		else
		{
			// A new recipe is created from a fresh object holding only the scalar fields, then its
			// id is copied onto the model, which the update and category calls below use.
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
			// The converted time strings become ints, and anything that fails to parse, null
			// included, becomes 0, e.g. "45" gives 45 while "45 min" gives 0.
			try{recipe.setCookTimeConvertedString(Integer.parseInt(model.getCookTimeConvertedString()));}catch(Exception excp){recipe.setCookTimeConvertedString(0);}
			try{recipe.setPrepTimeConvertedString(Integer.parseInt(model.getPrepTimeConvertedString()));}catch(Exception excp){recipe.setPrepTimeConvertedString(0);}
			recipe.setPrepTime(model.getPrepTime());
			recipe.setPrepTimeString(model.getPrepTimeString());
			
			recipeService.createRecipe(recipe, model.getParentDescriptor(), SyncOption.SYNC);
			model.setId(recipe.getId());
		}
		
		UnitsService unitService = ServiceFactory.getInstance().getUnitsService();
		
		List<Ingredient> ingredients = new ArrayList<Ingredient>();
		
		if(model.getIngredients()!=null&&!model.getIngredients().isEmpty())
		{
			// Each ingredient's unit, food, brand and recipe descriptor is replaced by whatever
			// the matching service returns for its uuid; a reference without a uuid is kept as
			// received.
			for(Ingredient ingredient : model.getIngredients())
			{
				if(ingredient.getAmount()!= null && ingredient.getAmount().getUnit()!=null)
				{
					Unit unit = ingredient.getAmount().getUnit();
					if(unit.getUuid()!=null)
					{
						Unit _unit = unitService.findUnitByUuid(unit.getUuid());
						ingredient.getAmount().setUnit(_unit);
					}
				}
				
				if(ingredient.getFood()!=null&&ingredient.getFood().getUuid()!=null)
				{
					Food _food = ingredientService.findFoodByUuid(ingredient.getFood().getUuid());
					ingredient.setFood(_food);
				}
				
				if(ingredient.getBrand()!=null&&ingredient.getBrand().getUuid()!=null)
				{
					Brand _brand = brandService.findBrandByUuid(ingredient.getBrand().getUuid());
					ingredient.setBrand(_brand);
				}
				
				if(ingredient.getRecipeDescriptor()!=null&&ingredient.getRecipeDescriptor().getUuid()!=null)
				{
					
					RecipeDescriptor _desc = recipeService.findRecipeDescriptorByUuid(ingredient.getRecipeDescriptor().getUuid());
					ingredient.setRecipeDescriptor(_desc);
				}
				
				// Ingredient ids from the incoming data are cleared before the rebuilt list is set
				// on the model.
				ingredient.setId(null);
				ingredients.add(ingredient);
				
			}
		}

		model.setIngredients(ingredients);
		
		recipeService.updateRecipe(model, model.getParentDescriptor(), SyncOption.SYNC);

		// Categories are re-added only after the update, since any existing links were removed
		// above.
		if (model.getCategories() != null && !model.getCategories().isEmpty())
		{
			for (Category category : model.getCategories())
			{
				category.getId();
				categoryService.addRecipeToCategory(model, category, null, null, SyncOption.SYNC);
			}
		}

		// An image is fetched only for a non-null, non-empty image URL.
		if(model.getImageurl()!=null && !model.getImageurl().isEmpty())
		{
			createMedia(model, model.getImageurl());
		}

		
		addToRecentlyAddedRecipes(model);	
    	
		return true;
	}

	
	/**
	 * Builds a JPEG image Media tied to the recipe id, lets MediaSupport read its data from the
	 * URL, and adds it only if data was read; any exception is printed and recipe processing still
	 * returns normally.
	 */
	private void createMedia(final Recipe recipe, final String imageUrl)
	{
		
    	MediaService mediaService = ServiceFactory.getInstance().getMediaService();
    	
    	byte[] imageArray = null;
    	
    	try
    	{
	    	Media media = new Media();
	        media.setMediaType(MediaType.IMAGE);
	        media.setMediaData(imageArray);
	        media.setMediaContentType(MediaType.getContentType(".jpg"));
	        media.setEntityId(recipe.getId());
	        media.setEntityType(DescriptorType.RECIPE.value());

			MediaSupport.getInstance().readMediaDataFromUrl(imageUrl, media);
    	
			if(media.getMediaData()!=null)
			{
				mediaService.addMedia(media, SyncOption.SYNC);
			}
    	}
    	catch(Exception excp)
    	{
    		excp.printStackTrace();
    	}
    	
	}
	
	/**
	 * Adds the recipe to the smart folder only if it is not already there, at 0.5 below the
	 * smallest display order, e.g. 3.0 gives 2.5, or at 2000.0 when no minimum is found; the
	 * recipe's created date in the folder is set to now on every call, new or not.
	 */
	private void addToRecentlyAddedRecipes(final Recipe recipe)
    {
    	Category rar = getRecentlyAddedRecipesCategory();
    	if(rar==null)
    	{
    		return;
    	}
    	
    	CategoryService categoryService = ServiceFactory.getInstance().getCategoryService();
    	Long _recipeId = categoryService.findRecipeIdAvailableInCategory(rar.getId(), recipe.getId());
    	if(_recipeId==null)
    	{
    		Double order = categoryService.findMinDisplayOrderForRecipeInCategory(rar.getId());
    		categoryService.addRecipeToCategory(recipe, rar, null, order==null? 2000.0 : order - 0.5, SyncOption.SYNC);
    	}
    	
    	categoryService.updateRecipeCreatedDateInCategory(recipe, rar, System.currentTimeMillis(), SyncOption.SYNC);

    }

	/**
	 * Looks the smart folder up by title and creates it with display ordinal 0.0 and an empty
	 * description when absent, so the first captured recipe brings it into being.
	 */
	private Category getRecentlyAddedRecipesCategory()
    {
    	CategoryService categoryService = ServiceFactory.getInstance().getCategoryService();
    	
    	Category category = categoryService.findSmartFolderByName("Recently Added Recipes");
    	if(category==null)
    	{
    		category = new Category();
    		category.setTitle("Recently Added Recipes");
    		category.setDescription("");
    		category.setDisplayOrdinal(0.0);
    		category = categoryService.createSmartFolder(category, SyncOption.SYNC);
    	}
    	
    	return category;
    }


    /**
     * Builds the base title from the current date and time; if the chapter already holds a recipe
     * with that name it tries " [duplicate 1]", " [duplicate 2]" and so on, returning the first
     * free one, and if every suffix up to 99999 is taken it returns the base title.
     */
    private String getRecipeTitle(final Long parentId)
    {

        // get current date time with Date()
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
        SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT);
        Date date = new Date();
        String dateFormatted = dateFormat.format(date);
        String timeFormatted = timeFormat.format(date);

        String title = MessageFormat.format(TITLE_PATTERN, dateFormatted, timeFormatted);

        RecipeService recipeService = ServiceFactory.getInstance().getRecipeService();
        RecipeDescriptor _desc = recipeService.findRecipesNameForGivenChapterId(title, parentId);
        if(_desc == null)
        {
            return title;
        }
        
        int count = 1;
        int duplicateLimit = 100000;
        while(_desc != null)
        {
            if(count >= duplicateLimit)
            {
                return title;
            }
            String newTitle = title+String.format(" [duplicate %s]", Integer.toString(count++) );
            _desc = recipeService.findRecipesNameForGivenChapterId(newTitle, parentId);
            if(_desc == null)
            {
                return newTitle;
            }
        }
        
        return title;
        
    }

}
