/*
 * Turns captured recipe JSON into a new Recipe and files it under a fixed cook book and chapter in
 * the local store. deserialize parses the text and hands it to fromJson, which copies summary, a
 * composite description, times, instructions, a source link, title, photo, yield, servings and
 * ingredients onto the Recipe. fromJson then finds or creates the cook book and chapter through
 * ServiceFactory services, sets the display order, and renames any existing recipe in that chapter
 * with the same title. It returns the Recipe without saving it, but the cook book, chapter and
 * rename are written with SyncOption.SYNC. Static helpers format description, instruction and link
 * text and resolve foods and units.
 */
package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.core.json.JsonArray;
import com.taldelin.cookn.core.json.JsonException;
import com.taldelin.cookn.core.json.JsonObject;
import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.CookBookDescriptor;
import com.taldelin.cookn.core.model.Folder;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.service.CookBookService;
import com.taldelin.cookn.core.service.FolderService;
import com.taldelin.cookn.core.service.IngredientService;
import com.taldelin.cookn.core.service.RecipeService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.UnitsService;
import com.taldelin.cookn.sync.model.SyncEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Reads captured recipe JSON into a Recipe placed in the Inbox cook book.
 */
public class CaptureRecipeJsonSerialization implements JsonSerialization<Recipe> {

	/**
	 * Used only as the lookup key for the duplicate-title check when the capture has no name; the
	 * recipe's own title is not set to it.
	 */
	private static final String UNKNOWN = "UNKNOWN";
	
	/**
	 * Cook book and chapter titles that fromJson looks up by name and creates when absent, so
	 * every capture lands in the same chapter.
	 */
	public static final String COOKBOOK_NAME = "Inbox";	
	public static final String CHAPTER_NAME = "Captured Recipes";

	public CaptureRecipeJsonSerialization() {
	}

	/**
	 * A null argument throws, while a JsonException from the conversion is swallowed and reported
	 * as a null result.
	 */
	@Override
	public String serialize(Recipe type) {
		String output = null;

		if (type == null) {
			throw new IllegalArgumentException("Cannot serialize a null Model instance.");
		}

		try {
			output = toJson(type);
		} catch (JsonException e) {
			output = null;
		}

		return output;
	}

	/**
	 * Null entries become JSON nulls in the array; any JsonException is rethrown as
	 * IllegalArgumentException, so callers get either a full array string or an exception.
	 */
	@Override
	public String serializeAll(Collection<Recipe> collection) {
		if (collection == null) {
			throw new IllegalArgumentException("Cannot serialize a null collection.");
		} else {
			for (Recipe modelInstance : collection) { // don't serialize if there is a mixture of types
				if (modelInstance != null && !(modelInstance instanceof Recipe)) {
					throw new IllegalArgumentException(new StringBuilder("Cannot serialize collection of Model instances containing type ").append(modelInstance.getClass().getSimpleName()).toString());
				}
			}
		}

		try {
			JsonArray array = new JsonArray();
			for (Recipe model : collection) {
				if (model == null) {
					array.putNull();
				} else {
					array.put(toJsonObject(model));
				}
			}

			return array.toString();
		} catch (JsonException e) {
			throw new IllegalArgumentException("Failed to serialize collection of Model instances.");
		}
	}

	/**
	 * A parse failure in the JsonObject constructor gives null, and fromJson also returns null for
	 * any failure while mapping, so callers must check for null.
	 */
	@Override
	public Recipe deserialize(String json) {
		Recipe recipe = null;
		try {
			recipe = fromJson(new JsonObject(json));
		} catch (JsonException e) {
			recipe = null;
		}
		
		return recipe;
	}

	/**
	 * Captured recipes produce no sync event; this always returns null.
	 */
	@Override
	public SyncEvent eventize(String json) {
		return null;
	}

	/**
	 * Builds the Recipe field by field, then attaches it to the chapter; steps after the cook book
	 * lookup write to the store, so a failure late in the method can leave a new cook book or
	 * chapter behind even though null is returned.
	 */
	private Recipe fromJson(JsonObject jsonRecipe) throws JsonException {
		
		Recipe recipe = new Recipe();
		
		// Any exception, including NumberFormatException from the servings parse or a service
		// failure, ends mapping and makes the method return null.
		try {
            if (jsonRecipe == null) {
                return null;
            }

            // The summary is the first part of the description; the composite parts below are
            // appended after it.
            if (jsonRecipe.has("summary")) {
            	if(jsonRecipe.getAsString("summary") != null){
            		String desc = jsonRecipe.getAsString("summary");
                    recipe.setDescription(desc);
            	}
            }
            
            // the description of the recipe is actually a composite
            String description = buildDescription(jsonRecipe.getAsString("author", null), jsonRecipe.getAsString("totalTime", null),
                    jsonRecipe.getAsString("recipeType", null), jsonRecipe.getAsString("review", null));
                        
            // With author "Ann" and totalTime "1h", buildDescription gives "Author: Ann\nTotal
            // Time: 1h", and normalizeEmptyLines turns that into "Author: Ann\n\nTotal Time: 1h".
            if (description != null && !description.isEmpty()) {
                String recipeDesc = recipe.getDescription();
                if (recipeDesc != null && !recipeDesc.isEmpty()) {
                    // One newline separates the summary from the composite part when a summary
                    // exists.
                    recipeDesc = recipeDesc + "\n";
                }

                description = normalizeEmptyLines(description);
                if (description != null && !description.isEmpty()) {
                	recipeDesc = recipeDesc + description;
                    // When there was no summary, recipeDesc is null and string concatenation puts
                    // the text "null" at the front; this replace removes it.
                    recipeDesc = recipeDesc.replace("null", "");
                    recipe.setDescription(recipeDesc);
                }
            }
            
            // The defaulted getAsString call tests for presence without throwing; the second call
            // reads the value once it is known to be there.
            if (notNullOrEmpty(jsonRecipe.getAsString("prepTime", null))){
                recipe.setPrepTimeString(jsonRecipe.getAsString("prepTime"));
            }
            if (notNullOrEmpty(jsonRecipe.getAsString("cookTime", null))){
                 recipe.setCookTimeString(jsonRecipe.getAsString("cookTime"));
            }
            
            // the json will have either an array or a simple string. We will use the instructions json array if
            // it exists, else use the single instructions node
            if (jsonRecipe.has("instructions") && jsonRecipe.isJsonArray("instructions")) {
                JsonArray instructArray = jsonRecipe.getAsJsonArray("instructions");
                if (instructArray != null && instructArray.length() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (int idx = 0; idx < instructArray.length(); ++idx) {
                        if (sb.length() > 0) {
                        	sb.append('\n');
                        }
                        
                        sb.append(instructArray.getAsString(idx));
                    }
                    
                    recipe.setInstructions(normalizeEmptyLines(sb.toString()));
                }
            } else if (jsonRecipe.has("instructions")) {
                String instructions = jsonRecipe.getAsString("instructions", null);
                if (instructions != null && !instructions.isEmpty()) {
                    recipe.setInstructions(normalizeEmptyLines(instructions));
                }
            }

            // create the html link based on the url json (if it exists)
            if (notNullOrEmpty(jsonRecipe.getAsString("sourceUrl", null))) {
                String link = jsonRecipe.getAsString("sourceUrl", null);
                // The display text is the bare host from getDisplayUrl, while the href keeps the
                // full source value.
                String displayLink = getDisplayUrl(link);
                String linkText = getUrlLink(displayLink, link);
                if (linkText != null && !linkText.isEmpty()) {
                    String titleText = recipe.getInstructions();
                    if (titleText != null && !titleText.isEmpty()) {
                    	titleText = new StringBuilder(titleText).append('\n').append('\n').append(linkText).toString();
                    } else {
                        titleText = linkText;
                    }
                    
                    recipe.setInstructions(titleText);
                }
            }

            if(notNullOrEmpty(jsonRecipe.getAsString("name", null))){
                recipe.setTitle(jsonRecipe.getAsString("name"));
            }
            if(notNullOrEmpty(jsonRecipe.getAsString("photo", null))){
                recipe.setImageurl(jsonRecipe.getAsString("photo"));
            }
            // Yield is set to an empty string rather than left unset when the capture has none.
            if(notNullOrEmpty(jsonRecipe.getAsString("yield", null))){
                recipe.setYield(jsonRecipe.getAsString("yield"));
            } else {
                recipe.setYield("");
            }           
            
            // strip letters and read the first number
            if(notNullOrEmpty(jsonRecipe.getAsString("serves", null))){
            	String strServes = jsonRecipe.getAsString("serves");
                String finalServeString = strServes.replaceAll("[a-zA-Z]", "");
                finalServeString = finalServeString.trim();
                if (!finalServeString.isEmpty()) {
                	int serves = getIntegerValueFromString(finalServeString);
                	if (serves > 0) {
                        recipe.setServes(serves);
                    } else {
                    	// assume servings is 1
                    	recipe.setServes(1);
                    }
                } else {
                	// assume servings is 1
                    recipe.setServes(1);
                }
            } else {
            	// assume servings is 1
                recipe.setServes(1);
            }
            
            // addIngredients also checks for the key; ingredients that are not a JSON array leave
            // the list unset until the null check at the end replaces it with an empty list.
            if (jsonRecipe.has("ingredients")) {
                addIngredients(jsonRecipe, recipe);
            }

            recipe.setRank(0);

            CookBookService cookBooksService = ServiceFactory.getInstance().getCookBookService();
            
            // Create a Cook Book for them..
            CookBookDescriptor cookBookDesc = cookBooksService.findCookBookByName(COOKBOOK_NAME);
            if (cookBookDesc == null) {
                CookBook cookBook = new CookBook();
                cookBook.setDescription("");
                cookBook.setTitle(COOKBOOK_NAME);
                // A new cook book is placed after all existing ones by taking the current maximum
                // display order plus one.
                double cookBookNewDisplayOrder = cookBooksService.findCookBookDisplayOrderMaxValue() + 1;
                cookBook.setDisplayOrdinal(cookBookNewDisplayOrder);
                
                long cookbookId = cookBooksService.createCookBook(cookBook, false, SyncOption.SYNC);
                cookBook.setId(cookbookId);
                
                // After its id is set, the new CookBook serves as the descriptor, so the chapter
                // lookup below can use its id.
                cookBookDesc = cookBook;
            }

            FolderService chapterService = ServiceFactory.getInstance().getFolderService();

            // Create a Chapter for them
            Folder chapter = chapterService.findChapterByName(CHAPTER_NAME, cookBookDesc.getId());
            if (chapter == null) {
                chapter = new Folder();
                chapter.setDescription("");
                chapter.setTitle(CHAPTER_NAME);
                // A null maximum means the cook book has no chapters yet, so the first chapter
                // gets order 0.
                Double maxChapterOrder = chapterService.getMaxDisplayOrderOfChapterInCookBook(cookBookDesc.getId());
                double newOrder = maxChapterOrder == null ? 0 : maxChapterOrder + 1;
                chapter.setDisplayOrdinal(newOrder);
                
                long chapterId = chapterService.createFolder(chapter, cookBookDesc.getId(), SyncOption.SYNC);
                chapter.setId(chapterId);
            }
            recipe.setParentDescriptor(chapter);

            // The new recipe goes after the chapter's existing recipes at max + 1, or at 0 when
            // the chapter is empty.
            double displayOrder = 0;
            RecipeService recipeService = ServiceFactory.getInstance().getRecipeService();
            List<RecipeDescriptor> existingRecipes = recipeService.getRecipeDescriptorsByParentId(chapter.getId());
            if (existingRecipes.size() != 0) {
                displayOrder = recipeService.getMaxDisplayOrder(chapter.getId());
                displayOrder += 1;
            }

            recipe.setDisplayOrdinal(displayOrder);

            String title = recipe.getTitle();
            
            // Both a missing and an empty title are checked under the UNKNOWN key, so blank
            // captures collide with earlier blank captures.
            if (title == null || (title != null && title.isEmpty())) {
            	title = UNKNOWN;
            }

            // If the title already exists, give the existing recipe a unique one
            RecipeDescriptor temp = ServiceFactory.getInstance().getRecipeService().findRecipesNameForGivenChapterId(title, chapter.getId());
            if (temp != null) {
            	String newName = getNewTitle(title, chapter);
                temp.setTitle(newName);
                recipeService.updateRecipeDescriptor(temp, SyncOption.SYNC);
            }
		} catch (Exception e) {
			return null;
		}
		
		// Reached only when mapping succeeded; it makes sure callers get a non-null ingredient
		// list even when the capture had no ingredient array.
		if (recipe.getIngredients() == null) {
			recipe.setIngredients(new ArrayList<Ingredient>());
		}

		return recipe;
	}
	
	/**
	 * A null recipe gives null rather than an exception; serialize checks for null before calling.
	 */
	private String toJson(Recipe src) throws JsonException {
		if (src == null) {
			return null;
		}
		
		JsonObject jo = toJsonObject(src);
		return jo.toString();
	}
	
	private JsonObject toJsonObject(Recipe recipe) throws JsonException {
		if (recipe == null) {
			return null;
		} else {
			JsonObject jRecipe = null;
			
			return jRecipe;
		}
	}
	
    /**
     * Each part that is present goes on its own line, in the order author, recipe type, total
     * time, review, which differs from the parameter order; the review is added without a label.
     * With no parts it returns an empty string.
     */
    private static String buildDescription(String author, String totalTime, String recipeType, String review) {
        StringBuilder sb = new StringBuilder();
        if (author != null && !author.isEmpty()) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append("Author: ").append(author);
        }
        
        if (recipeType != null && !recipeType.isEmpty()) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append("Recipe Type: ").append(recipeType);
        }
        
        if (totalTime != null && !totalTime.isEmpty()) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append("Total Time: ").append(totalTime);
        }
        
        if (review != null && !review.isEmpty()) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(review);
        }
        return sb.toString();
    }

    /**
     * Splits on newline only, drops lines that are blank after trimming, and joins the rest with
     * one empty line between them, so "a\n\n \nb" becomes "a\n\nb". Null gives an empty string;
     * carriage returns stay inside the lines.
     */
    private static String normalizeEmptyLines(String content) {
        if (content == null) {
            return "";
        }
        
        String[] strings = content.split("[\n]");
        StringBuilder buffer = new StringBuilder();

        for (String str : strings) {
            if (!str.trim().isEmpty()) {
                if (!buffer.toString().isEmpty() ) {
                    buffer.append("\n").append("\n");
                }

                buffer.append(str);
            }
        }
        
        return buffer.toString();
    }

    private static boolean notNullOrEmpty(String element) {
        if(element != null && !element.isEmpty()){
            return true;
        }
        return false;
    }

    /**
     * Link and name are HTML-escaped into the anchor markup.
     */
    private static String getUrlLink(String linkName, String link) {
    	StringBuilder builder = new StringBuilder("Source: <a href=\"");
        builder.append(StringEscapeUtils.escapeHtml(link));
        builder.append("\">");
        builder.append(StringEscapeUtils.escapeHtml(linkName));
        builder.append("</a>");
        return builder.toString();
    }

    private static String getDisplayUrl(String strUrl) {
        String strURL = strUrl;

        if (strUrl != null && !strUrl.isEmpty()) {
            strURL = strURL.replace("https", "");
            strURL = strURL.replace("http", "");
            strURL = strURL.replace("//", "");
            strURL = strURL.replace(":", "");

            String[] strNames = strURL.split("/");
            if (strNames[0] != null && !strNames[0].isEmpty()) {
                strURL = strNames[0];
                strURL = strURL.replace("www.", "");
            }
        }
        return strURL;
    }

    /**
     * Returns the first run of digits as an int, or 0 when there are none; a run too long for an
     * int makes parseInt throw, which fromJson's catch turns into a null recipe.
     */
    private static int getIntegerValueFromString(String numberString) {
        int number = 0;
        Pattern INT_PATTERN = Pattern.compile("\\d+", Pattern.DOTALL);
        if (numberString != null) {
            Matcher matcher = INT_PATTERN.matcher(numberString);
            if (matcher.find()) {
                number = Integer.parseInt(matcher.group());
            }
        }
        return number;
    }

    /**
     * Each element of the ingredients array becomes one Ingredient, numbered 0, 1, 2 and so on in
     * array order; the recipe's list is replaced only when the key holds an array.
     */
    private static void addIngredients(JsonObject element, Recipe recipe) throws JsonException {

        IngredientService foodService = ServiceFactory.getInstance().getIngredientService();
        UnitsService unitService = ServiceFactory.getInstance().getUnitsService();

        if (element.has("ingredients")) {
            if (element.isJsonArray("ingredients")) {
                Collection<Ingredient> ingredients = new ArrayList<>();
                JsonArray ingredientsArray = element.getAsJsonArray("ingredients");
                int order = 0;
                for (int i = 0; i < ingredientsArray.length(); i++) {

                    JsonObject obj = ingredientsArray.getAsJsonObject(i);
                    Ingredient ingredient = new Ingredient();

                    ingredient.setDisplayOrder(order++);

                    
                    String strIngredientPre = obj.getAsString("brand", null);
                    
                    String strIngredient = obj.getAsString("ingredient", null);
                    if (strIngredient != null) {
                        String strIngred = obj.getAsString("ingredient");
                        if (strIngred != null && !strIngred.isEmpty()) {
                            // look for ingredient
                            List<Food> ingredientList = foodService.findFoodByName(strIngred);
                            if (ingredientList != null && !ingredientList.isEmpty()) {
                                ingredient.setFood(ingredientList.get(0));
                            } else { // look for ingredient in the plural
                                // form
                                ingredientList = foodService.findFoodByPluralName(strIngred);
                                if (ingredientList != null && !ingredientList.isEmpty()) {
                                    ingredient.setFood(ingredientList.get(0));
                                } else {
                                    // could not find the ingredient - add the
                                    // name as a postqualifier
                                    ingredient.setPostQualifier(obj.getAsString("ingredient"));
                                }
                            }
                        }
                    }
                    
                    // The suffix is joined to any existing post-qualifier with a space, so an
                    // unmatched "onion" with suffix "chopped" becomes "onion chopped".
                    String strIngredSuffix = obj.getAsString("ingredientSuffix", null);
                    if (notNullOrEmpty(strIngredSuffix)) {
                        String pq = ingredient.getPostQualifier();
                        if (pq != null) {
                            String postFix = new StringBuilder(pq).append(" ").append(obj.getAsString("ingredientSuffix")).toString();
                            ingredient.setPostQualifier(postFix);
                        } else {
                            ingredient.setPostQualifier(obj.getAsString("ingredientSuffix"));
                        }
                    }

                    String strIngredientPrefix = obj.getAsString("ingredientPrefix", null);
                    if (notNullOrEmpty(strIngredientPrefix)) {
                        ingredient.setPreQualifier(obj.getAsString("ingredientPrefix"));
                    }

                    String ingredientQuantity = obj.getAsString("quantity", null);
                    String ingredientUnit = obj.getAsString("units", null);

                    // add the amount related data
                    if (!notNullOrEmpty(ingredientQuantity) && !notNullOrEmpty(ingredientUnit)) {
                        Amount amount = new Amount();
                        ingredient.setAmount(amount);
                    } else {
                        Amount amount = new Amount();
                        if (notNullOrEmpty(ingredientQuantity)) {
                            amount.setQuantityString(ingredientQuantity);
                        }

                        if (notNullOrEmpty(ingredientUnit)) {
                            String unitName = ingredientUnit;
                            if(unitName != null && !unitName.isEmpty()){
                                // Unit lookup tries name, plural name and abbreviation, then the
                                // abbreviation without a trailing '.', then without a trailing
                                // 's'. The 's' step uses the name already trimmed of '.', so
                                // "tbsps." is tried as "tbsps" and then "tbsp".
                                List<Unit> unitResult = unitService.findUnitByName(unitName);
                                if(unitResult != null && !unitResult.isEmpty()){
                                    amount.setUnit(unitResult.get(0));
                                }else{
                                    unitResult = unitService.findUnitByPluralName(unitName);
                                    if(unitResult != null && !unitResult.isEmpty()){
                                        amount.setUnit(unitResult.get(0));
                                    }else{
                                        unitResult = unitService.findUnitByAbbrvName(unitName);
                                        if(unitResult == null || unitResult.isEmpty()){
                                            if(unitName.endsWith(".")){ //if it ends with '.'
                                                // Because endsWith('.') holds, lastIndexOf('.') is
                                                // the last character, so exactly one trailing dot is
                                                // removed.
                                                unitName = unitName.substring(0, unitName.lastIndexOf("."));
                                                unitResult = unitService.findUnitByAbbrvName(unitName);
                                            }
                                        }
                                        if( unitResult == null || unitResult.isEmpty()){
                                            if(unitName.endsWith("s")){ //if it ends with 's' 
                                                unitName = unitName.substring(0, unitName.lastIndexOf("s"));
                                                unitResult = unitService.findUnitByAbbrvName(unitName);
                                            }
                                        }
                                        if( unitResult != null && !unitResult.isEmpty()){
                                            amount.setUnit(unitResult.get(0));
                                        }else{
                                            // An unmatched unit is kept as text before the
                                            // pre-qualifier, so unit "pinch" with prefix "heaping"
                                            // becomes "pinch heaping".
                                            if(ingredient.getPreQualifier() != null){
                                                String preFix = ingredient.getPreQualifier();
                                                ingredient.setPreQualifier(new StringBuilder(ingredientUnit).append(" ").append(preFix).toString());
                                            }else{
                                                ingredient.setPreQualifier(ingredientUnit);
                                            }
                                        }
                                    }
                                }
                           }
                        }
                        ingredient.setAmount(amount);
                    }

                    // Full text is used only when nothing else was captured. The amount is always
                    // set above, so the raw quantity and unit decide whether one was captured.
                    if (ingredient.getFood() == null 
                    	&& ingredient.getPreQualifier() == null 
                    	&& ingredient.getPostQualifier() == null
                    	&& !notNullOrEmpty(ingredientQuantity) && !notNullOrEmpty(ingredientUnit)) {
                        String strIngredientFullText = obj.getAsString("ingredientFulltext", null);
                        if (notNullOrEmpty(strIngredientFullText)) {
                            ingredient.setPostQualifier(strIngredientFullText);
                        }
                    }

                    ingredients.add(ingredient);
                }

                recipe.setIngredients(ingredients);
            }
        }
    }

    /**
     * Tries the title with " [2]", " [3]" and so on until no recipe in the chapter has it. It
     * stops after trying " [1000]" and returns that title.
     */
    private String getNewTitle(String title, Folder chapter){
        String originalTitle = title;
        RecipeService recipeService = ServiceFactory.getInstance().getRecipeService();

        RecipeDescriptor recipe = recipeService.findRecipesNameForGivenChapterId(title, chapter.getId());

        int newCount = 2;
        while (recipe != null && newCount <= 1000) {
            title = originalTitle + " [" + newCount + "]";
            recipe = recipeService.findRecipesNameForGivenChapterId(title, chapter.getId());
            newCount++;
        }
        return title;
    }

}
