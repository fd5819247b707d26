/*
 * Builds JSON text describing cook books, the chapters of a cook book, the recipes in a chapter,
 * and one full recipe with its ingredients and instructions, reading data through services
 * obtained from ServiceFactory on every call. Each cook book, chapter and recipe entry carries id,
 * title and an imageUrl that points at the image servlet when MediaService finds an image for that
 * id and descriptor type, otherwise JSON null. The two public getRecipe overloads add cook book
 * and chapter context unless sync is true, then hand the Recipe to the private getRecipe(boolean,
 * Recipe). That builder strips HTML, picks prep and cook time strings, and formats each ingredient
 * through the unit and food name helpers. Whether unit names are abbreviated comes from a toggle
 * command's state in the Eclipse workbench.
 */
package com.taldelin.cookn.core.support;

import com.taldelin.cookn.core.json.JsonArray;
import com.taldelin.cookn.core.json.JsonException;
import com.taldelin.cookn.core.json.JsonObject;
import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.CookBookDescriptor;
import com.taldelin.cookn.core.model.DescriptorType;
import com.taldelin.cookn.core.model.Folder;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.Media;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.service.CookBookService;
import com.taldelin.cookn.core.service.FolderService;
import com.taldelin.cookn.core.service.MediaService;
import com.taldelin.cookn.core.service.RecipeService;
import com.taldelin.cookn.core.service.ServiceFactory;

import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.Command;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;

public class KitchenViewAPI {

  /**
   * Base of every image link: the entity id follows, then "&entity=" and the DescriptorType value,
   * so a cook book with id 7 yields this base + "7&entity=" + COOK_BOOK's value.
   */
  private static final String IMAGE_SERVLET_URL = "http://localhost:5918/getImage?rid=";

  public KitchenViewAPI() {}

  /**
   * Result shape is {count, cookBooks:[{id, title, imageUrl}]}; count is the list size, so no
   * books gives count 0 and an empty array. MediaService is queried once per book, and the
   * returned Media is only tested for null, never read, because the servlet serves the image by id
   * and type.
   */
  public String getAllCookBooks() throws JsonException {
    CookBookService bookService = ServiceFactory.getInstance().getCookBookService();
    MediaService mediaService = ServiceFactory.getInstance().getMediaService();
    List<CookBookDescriptor> books = bookService.findAllCookBookDescriptors();
    JsonObject jsonObject = new JsonObject();
    jsonObject.put("count", books.size());
    JsonArray array = new JsonArray();
    for (CookBookDescriptor book : books) {
      JsonObject bookJson = new JsonObject();
      bookJson.put("id", book.getId());
      bookJson.put("title", book.getTitle());
      Media media =
          mediaService.findImage(book.getId(), (long) DescriptorType.COOK_BOOK.value());
      if (media != null) {
        String imageUrl =
            IMAGE_SERVLET_URL
                + book.getId()
                + "&entity="
                + DescriptorType.COOK_BOOK.value();
        bookJson.put("imageUrl", imageUrl);
      }
      else {
        bookJson.put("imageUrl", JsonObject.NULL);
      }
      array.put(bookJson);
    }
    jsonObject.put("cookBooks", array);
    return jsonObject.toString();
  }

  /**
   * When no descriptor exists for cookBookId the result is "{}" with no count, cookBook or
   * chapters keys, so callers must treat missing keys as not found. Otherwise it holds the book
   * plus every folder whose parent is cookBookId.
   */
  public String getChaptersForCookBook(long cookBookId) throws JsonException {
    CookBookService bookService = ServiceFactory.getInstance().getCookBookService();
    CookBookDescriptor book = bookService.findCookBookDescriptor(cookBookId);
    MediaService mediaService = ServiceFactory.getInstance().getMediaService();
    JsonObject jsonObject = new JsonObject();
    if (book != null) {
      JsonObject bookJson = new JsonObject();
      bookJson.put("id", book.getId());
      bookJson.put("title", book.getTitle());
      Media media =
          mediaService.findImage(book.getId(), (long) DescriptorType.COOK_BOOK.value());
      if (media != null) {
        String imageUrl =
            IMAGE_SERVLET_URL
                + book.getId()
                + "&entity="
                + DescriptorType.COOK_BOOK.value();
        bookJson.put("imageUrl", imageUrl);
      }
      else {
        bookJson.put("imageUrl", JsonObject.NULL);
      }
      jsonObject.put("cookBook", bookJson);

      FolderService folderService = ServiceFactory.getInstance().getFolderService();
      // The chapters array follows whatever order the returned Set iterates in.
      Set<Folder> folders = folderService.findAllFoldersWithParent(cookBookId);
      jsonObject.put("count", folders.size());
      JsonArray array = new JsonArray();
      for (Folder folder : folders) {
        JsonObject folderJson = new JsonObject();
        folderJson.put("id", folder.getId());
        folderJson.put("title", folder.getTitle());
        media = mediaService.findImage(folder.getId(), (long) DescriptorType.CHAPTER.value());
        if (media != null) {
          String imageUrl =
              IMAGE_SERVLET_URL
                  + folder.getId()
                  + "&entity="
                  + DescriptorType.CHAPTER.value();
          folderJson.put("imageUrl", imageUrl);
        }
        else {
          folderJson.put("imageUrl", JsonObject.NULL);
        }
        array.put(folderJson);
      }
      jsonObject.put("chapters", array);
    }
    return jsonObject.toString();
  }

  /**
   * Unlike getChaptersForCookBook, a missing book or chapter only drops the cookBook or chapter
   * key; count and recipes are always present, with count 0 and an empty array when no recipe
   * descriptor has chapterId as its parent.
   */
  public String getRecipesForChapter(long chapterId) throws JsonException {
    CookBookService bookService = ServiceFactory.getInstance().getCookBookService();
    // The owning book is found directly from the chapter id, so the chapter does not have to be
    // loaded first.
    CookBookDescriptor book = bookService.findCookBookDescriptorByChapter(chapterId);
    MediaService mediaService = ServiceFactory.getInstance().getMediaService();
    JsonObject jsonObject = new JsonObject();
    if (book != null) {
      JsonObject bookJson = new JsonObject();
      bookJson.put("id", book.getId());
      bookJson.put("title", book.getTitle());
      Media media =
          mediaService.findImage(book.getId(), (long) DescriptorType.COOK_BOOK.value());
      if (media != null) {
        String imageUrl =
            IMAGE_SERVLET_URL
                + book.getId()
                + "&entity="
                + DescriptorType.COOK_BOOK.value();
        bookJson.put("imageUrl", imageUrl);
      }
      else {
        bookJson.put("imageUrl", JsonObject.NULL);
      }
      jsonObject.put("cookBook", bookJson);
    }

    FolderService folderService = ServiceFactory.getInstance().getFolderService();
    Folder folder = folderService.findFolder(chapterId);
    if (folder != null) {
      JsonObject folderJson = new JsonObject();
      folderJson.put("id", folder.getId());
      folderJson.put("title", folder.getTitle());
      Media media =
          mediaService.findImage(folder.getId(), (long) DescriptorType.CHAPTER.value());
      if (media != null) {
        String imageUrl =
            IMAGE_SERVLET_URL
                + folder.getId()
                + "&entity="
                + DescriptorType.CHAPTER.value();
        folderJson.put("imageUrl", imageUrl);
      }
      else {
        folderJson.put("imageUrl", JsonObject.NULL);
      }
      jsonObject.put("chapter", folderJson);
    }

    // Only id, title and imageUrl are sent per recipe here; the full content comes from getRecipe.
    RecipeService recipeService = ServiceFactory.getInstance().getRecipeService();
    Set<RecipeDescriptor> recipes = recipeService.findAllRecipeDescsWithParent(chapterId);
    jsonObject.put("count", recipes.size());
    JsonArray array = new JsonArray();
    for (RecipeDescriptor recipe : recipes) {
      JsonObject recipeJson = new JsonObject();
      recipeJson.put("id", recipe.getId());
      recipeJson.put("title", recipe.getTitle());
      Media media =
          mediaService.findImage(recipe.getId(), (long) DescriptorType.RECIPE.value());
      if (media != null) {
        String imageUrl =
            IMAGE_SERVLET_URL
                + recipe.getId()
                + "&entity="
                + DescriptorType.RECIPE.value();
        recipeJson.put("imageUrl", imageUrl);
      }
      else {
        recipeJson.put("imageUrl", JsonObject.NULL);
      }
      array.put(recipeJson);
    }
    jsonObject.put("recipes", array);
    return jsonObject.toString();
  }

  /**
   * Output always holds version 1 and recipe; cookBook and chapter are added only when sync is
   * false. A recipe that cannot be found gives recipe {} because the private builder returns an
   * empty object for null. If a JsonException is raised, the keys put before it are still
   * returned.
   */
  public String getRecipe(long recipeId, boolean sync) {
    JsonObject json = new JsonObject();
    try {
      json.put("version", 1);
      JsonObject chapterJson = new JsonObject();
      JsonObject bookJson = new JsonObject();
      RecipeService recipeService = ServiceFactory.getInstance().getRecipeService();
      MediaService mediaService = ServiceFactory.getInstance().getMediaService();
      if (!sync) {
        // The chapter is looked up from the recipe id through RecipeService, whereas the Recipe
        // overload asks FolderService for recipe.getParentId().
        Folder folder = recipeService.findChapterOfRecipe(recipeId);
        if (folder != null) {
          chapterJson.put("id", folder.getId());
          chapterJson.put("title", folder.getTitle());
          Media media =
              mediaService.findImage(folder.getId(), (long) DescriptorType.CHAPTER.value());
          if (media != null) {
            String imageUrl =
                IMAGE_SERVLET_URL
                    + folder.getId()
                    + "&entity="
                    + DescriptorType.CHAPTER.value();
            chapterJson.put("imageUrl", imageUrl);
          }
          else {
            chapterJson.put("imageUrl", JsonObject.NULL);
          }

          CookBookService bookService = ServiceFactory.getInstance().getCookBookService();
          // The book is resolved from the chapter, so a recipe whose chapter is not found gets
          // neither chapter nor book data.
          CookBookDescriptor bookDescriptor =
              bookService.findCookBookDescriptorByChapter(folder.getId());
          if (bookDescriptor != null) {
            bookJson.put("id", bookDescriptor.getId());
            bookJson.put("title", bookDescriptor.getTitle());
            media =
                mediaService.findImage(
                    bookDescriptor.getId(), (long) DescriptorType.COOK_BOOK.value());
            if (media != null) {
              String imageUrl =
                  IMAGE_SERVLET_URL
                      + bookDescriptor.getId()
                      + "&entity="
                      + DescriptorType.COOK_BOOK.value();
              bookJson.put("imageUrl", imageUrl);
            }
            else {
              bookJson.put("imageUrl", JsonObject.NULL);
            }
          }
        }
        // These keys are put even when the lookups failed, so non-sync output always has cookBook
        // and chapter, possibly as empty objects.
        json.put("cookBook", bookJson);
        json.put("chapter", chapterJson);
      }

      Recipe recipe = recipeService.findRecipe(recipeId);
      // Argument order (boolean, Recipe) selects the private builder rather than the public
      // (Recipe, boolean) overload.
      JsonObject recipeJson = getRecipe(sync, recipe);
      json.put("recipe", recipeJson);
    } catch (JsonException e) {

    }
    return json.toString();
  }

  /**
   * Same output as the id overload for a Recipe already in memory. When sync is false, getParentId
   * is called on recipe, so it must be non-null there; with sync true a null recipe simply yields
   * recipe {}.
   */
  public String getRecipe(Recipe recipe, boolean sync) {
    JsonObject json = new JsonObject();
    try {
      json.put("version", 1);
      JsonObject chapterJson = new JsonObject();
      JsonObject bookJson = new JsonObject();
      MediaService mediaService = ServiceFactory.getInstance().getMediaService();
      if (!sync) {
        // The chapter is the recipe's parent folder.
        Folder folder =
            ServiceFactory.getInstance()
                .getFolderService()
                .findFolder(recipe.getParentId());
        if (folder != null) {
          chapterJson.put("id", folder.getId());
          chapterJson.put("title", folder.getTitle());
          Media media =
              mediaService.findImage(folder.getId(), (long) DescriptorType.CHAPTER.value());
          if (media != null) {
            String imageUrl =
                IMAGE_SERVLET_URL
                    + folder.getId()
                    + "&entity="
                    + DescriptorType.CHAPTER.value();
            chapterJson.put("imageUrl", imageUrl);
          }
          else {
            chapterJson.put("imageUrl", JsonObject.NULL);
          }

          CookBookService bookService = ServiceFactory.getInstance().getCookBookService();
          CookBookDescriptor bookDescriptor =
              bookService.findCookBookDescriptorByChapter(folder.getId());
          if (bookDescriptor != null) {
            bookJson.put("id", bookDescriptor.getId());
            bookJson.put("title", bookDescriptor.getTitle());
            media =
                mediaService.findImage(
                    bookDescriptor.getId(), (long) DescriptorType.COOK_BOOK.value());
            if (media != null) {
              String imageUrl =
                  IMAGE_SERVLET_URL
                      + bookDescriptor.getId()
                      + "&entity="
                      + DescriptorType.COOK_BOOK.value();
              bookJson.put("imageUrl", imageUrl);
            }
            else {
              bookJson.put("imageUrl", JsonObject.NULL);
            }
          }
        }
        json.put("cookBook", bookJson);
        json.put("chapter", chapterJson);
      }

      JsonObject recipeJson = getRecipe(sync, recipe);
      json.put("recipe", recipeJson);
    } catch (JsonException e) {

    }
    return json.toString();
  }

  /**
   * Returns {} for a null recipe. Otherwise empty strings are sent as JSON null so the client sees
   * null rather than "", and imageUrl is added only when sync is false and the recipe has an id,
   * meaning sync output and unsaved recipes lack the key entirely.
   */
  private JsonObject getRecipe(boolean sync, Recipe recipe) throws JsonException {
    JsonObject recipeJson = new JsonObject();
    if (recipe == null) {
      return recipeJson;
    }
    // Tags are stripped before the emptiness test, so a title made only of markup becomes null.
    String taglessRecipeName = HTMLApiSupport.removeHTMLTags(recipe.getTitle());
    recipeJson.put("name", !StringSupport.isEmpty(taglessRecipeName) ? taglessRecipeName : JsonObject.NULL);
    // A null description is treated as empty; anchors survive tag stripping, then newlines become
    // HTML line breaks.
    String description = recipe.getDescription() == null ? "" : recipe.getDescription();
    description = HTMLApiSupport.removeHtmlTagsKeepingAnchors(description);
    description = HTMLApiSupport.convertToHtmlLineBreaks(description);
    recipeJson.put("description", !StringSupport.isEmpty(description) ? description : JsonObject.NULL);
    String prepTime = getPrepTimeDisplay(recipe);
    recipeJson.put("prepTime", !StringSupport.isEmpty(prepTime) ? prepTime : JsonObject.NULL);
    String cookTime = getCookTimeDisplay(recipe);
    recipeJson.put("cookTime", !StringSupport.isEmpty(cookTime) ? cookTime: JsonObject.NULL);
    // Yield is trimmed only after the emptiness test; serves is put unchanged.
    recipeJson.put("yield", StringSupport.isEmpty(recipe.getYield()) ? JsonObject.NULL : recipe.getYield().trim());
    recipeJson.put("serves", recipe.getServes());
    if (!sync) {
      MediaService mediaService = ServiceFactory.getInstance().getMediaService();
      if (recipe.getId() != null) {
        Media media =
            mediaService.findImage(recipe.getId(), (long) DescriptorType.RECIPE.value());
        if (media != null) {
          String imageUrl =
              IMAGE_SERVLET_URL
                  + recipe.getId()
                  + "&entity="
                  + DescriptorType.RECIPE.value();
          recipeJson.put("imageUrl", imageUrl);
        }
        else {
          recipeJson.put("imageUrl", JsonObject.NULL);
        }
      }
    }
    JsonArray array = new JsonArray();
    // Missing or empty ingredient lists produce an empty array; the abbreviation toggle is read
    // once per recipe, not once per ingredient.
    if (recipe.getIngredients() != null && !recipe.getIngredients().isEmpty()) {
      boolean abbreviate = useAbbreviation();
      for (Ingredient ingredient : recipe.getIngredients()) {
        JsonObject ingJson = new JsonObject();
        // When the amount is null, neither quantity nor units is put, so both keys are absent for
        // that ingredient rather than null.
        if (ingredient.getAmount() != null) {
          Amount amount = ingredient.getAmount();
          // quantity is put only for a non-empty quantity string, so the key may be absent instead
          // of null.
          if (amount.getQuantityString() != null
              && !amount.getQuantityString().isEmpty()) {
            ingJson.put(
                "quantity", !StringSupport.isEmpty(amount.getQuantityString()) ? amount.getQuantityString(): JsonObject.NULL);
          }
          if (amount.getUnit() != null && amount.getUnit().getName() != null) {
            // getUnitName returns a trailing space after full unit names, e.g. "cups ", but no
            // space after an abbreviation.
            ingJson.put("units", getUnitName(amount, amount.getUnit(), abbreviate));
          }
          else {
            ingJson.put("units", JsonObject.NULL);
          }
        }
        // recipe holds the title of another recipe used as this ingredient.
        if (ingredient.getRecipeDescriptor() != null
            && ingredient.getRecipeDescriptor().getTitle() != null) {
          ingJson.put("recipe", ingredient.getRecipeDescriptor().getTitle());
        }
        else {
          ingJson.put("recipe", JsonObject.NULL);
        }
        // A food needs both an id and a name to be sent; the name is singular or plural depending
        // on quantity.
        if (ingredient.getFood() != null
            && ingredient.getFood().getId() != null
            && ingredient.getFood().getName() != null) {
          ingJson.put("ingredient", getFoodName(ingredient));
        }
        else {
          ingJson.put("ingredient", JsonObject.NULL);
        }
        if (ingredient.getBrand() != null
            && ingredient.getBrand().getId() != null
            && ingredient.getBrand().getName() != null) {
          ingJson.put("brand", ingredient.getBrand().getName());
        }
        else {
          ingJson.put("brand", JsonObject.NULL);
        }
        ingJson.put("ingredientPrefix", (!StringSupport.isEmpty(ingredient.getPreQualifier()) ? ingredient.getPreQualifier() : JsonObject.NULL));
        ingJson.put("ingredientSuffix", (!StringSupport.isEmpty(ingredient.getPostQualifier()) ? ingredient.getPostQualifier() : JsonObject.NULL));
        // fullText is the single display line, quantity through post-qualifier.
        String fullText = getFullText(ingredient);
        ingJson.put("ingredientFulltext", StringSupport.isEmpty(fullText) ? JsonObject.NULL : fullText);
        array.put(ingJson);
      }
    }
    recipeJson.put("ingredients", array);
    // Iframes are turned into anchors before tag stripping so their links survive, since anchors
    // are kept.
    String directions = recipe.getInstructions() == null ? "" : recipe.getInstructions();
    directions = HTMLApiSupport.convertIframesToAnchors(directions);
    directions = HTMLApiSupport.removeHtmlTagsKeepingAnchors(directions);
    JsonArray directionsArray = new JsonArray();
    // The directions are split into steps; blank steps are dropped and a null result gives an
    // empty array.
    String[] instructionsArray = HTMLApiSupport.convertToArray(directions);
    if (instructionsArray != null) {
      for (String arr : instructionsArray) {
        if (!StringSupport.isBlank(arr)) {
          directionsArray.put(arr);
        }
      }
    }
    recipeJson.put("instructions", directionsArray);
    return recipeJson;
  }

  /*
   * Gets a full string representation of the ingredient, similar to how it is
   * displayed in the UI. Accounts for all possible modifiers.
   */
  private String getFullText(Ingredient ingredient) {
    // Create the ingredient string
    StringBuffer ingVal = new StringBuffer();
    // Parts are appended in order: quantity, unit, pre-qualifier, food, brand or recipe name,
    // post-qualifier.
    if (ingredient.getAmount() != null) {
      // Check if we only have a zero. If so, we don't add it
      if (ingredient.getAmount().getQuantityString() != null
          && !ingredient.getAmount().getQuantityString().equals("0")) {
        ingVal.append(ingredient.getAmount().getQuantityString());
      }
      // If we have a quantity, we add a separator
      if (!ingVal.toString().isEmpty()) {
        ingVal.append(" ");
      }
      Unit unit = ingredient.getAmount().getUnit();
      if (unit != null) {
        ingVal.append(getFullUnitName(ingredient.getAmount(), unit));
      }
    }
    // StringBuffer.append writes "null" for a null String; the replaceAll below removes that text.
    // Example: quantity "2", unit cup/cups, no qualifiers, food "flour": "2 cups nullflour null "
    // becomes "2 cups flour" after removal and trim.
    ingVal.append(ingredient.getPreQualifier());
    // A name is appended only when exactly one of food and recipe descriptor is set; with both or
    // neither, no name appears. A brand, when present, is what getFullFoodName returns in place of
    // the food name.
    if (ingredient.getFood() != null && ingredient.getRecipeDescriptor() == null) {
      ingVal.append(getFullFoodName(ingredient));
    }
    else if (ingredient.getFood() == null && ingredient.getRecipeDescriptor() != null) {
      ingVal.append(getFullFoodName(ingredient));
    }
    ingVal.append(ingredient.getPostQualifier() + " ");

    String value = ingVal.toString();
    // Removes the literal "null" that append wrote for absent parts, then trim drops leading and
    // trailing separators.
    value = value.replaceAll("null", "");
    value = value.trim();
    return value;
  }
  // --------------------------------------------------------------------------
  // Packaging helpers
  // --------------------------------------------------------------------------
  private String getPrepTimeDisplay(Recipe recipe) {
    // The entered string wins over the converted one; both are trimmed. An absent value or exactly
    // "0" gives "", which the caller sends as JSON null.
    String prepTime = null;
    if (!StringSupport.isEmpty(recipe.getPrepTimeString())) {
      prepTime = recipe.getPrepTimeString().trim();
    }
    else if (!StringSupport.isEmpty(recipe.getPrepTimeConvertedString())) {
      prepTime = recipe.getPrepTimeConvertedString().trim();
    }
    if (prepTime == null || "0".equals(prepTime)) {
      prepTime = "";
    }
    return prepTime;
  }

  /**
   * Same rule as prep time: entered string first, then converted, with absent or "0" becoming "".
   */
  private String getCookTimeDisplay(Recipe recipe) {
    String cookTime = null;
    if (!StringSupport.isEmpty(recipe.getCookTimeString())) {
      cookTime = recipe.getCookTimeString().trim();
    }
    else if (!StringSupport.isEmpty(recipe.getCookTimeConvertedString())) {
      cookTime = recipe.getCookTimeConvertedString().trim();
    }
    if (cookTime == null || "0".equals(cookTime)) {
      cookTime = "";
    }
    return cookTime;
  }
  /**
   * The empty-name check reads amount.getUnit() while the abbreviation comes from u; the caller
   * passes amount.getUnit() for both. Abbreviations return as-is; otherwise the plural name is
   * used when quantity is above 1 (1.5 is plural, 1.0 and 0.5 are not), falling back to the
   * singular name, and a space is appended.
   */
  private String getUnitName(Amount amount, Unit u, boolean abbreviate) {
    String text = "";
    if (amount == null || amount.getUnit() == null) {
      return text;
    }

    Unit unit = amount.getUnit();
    if (unit.getName() == null || unit.getName().trim().isEmpty()) {
      return text;
    }
    if (abbreviate) {
     if (u.getAbbreviation() != null)
      return u.getAbbreviation();
    }

    boolean plural = false;
    if (amount != null && amount.getQuantity() != null) {
      float val = amount.getQuantity().floatValue();
      if (val > 1) {
        plural = true;
      }
    }
    if (plural) {
      text = unit.getPluralName();
    }
    if (text == null || text.isEmpty()) {
      text = unit.getName();
    }
    if (text == null) {
      text = "";
    }
    if (!text.isEmpty()) {
      text = text + " ";
    }

    return text;
  }

  /**
   * Same choice as getUnitName without abbreviation; the trailing space separates the unit from
   * the text appended after it in getFullText.
   */
  private String getFullUnitName(Amount amount, Unit u) {
    String text = "";
    if (amount == null || amount.getUnit() == null) {
      return text;
    }
    Unit unit = amount.getUnit();
    if (unit.getName() == null || unit.getName().trim().isEmpty()) {
      return text;
    }
    boolean plural = false;
    if (amount != null && amount.getQuantity() != null) {
      float val = amount.getQuantity().floatValue();
      if (val > 1) {
        plural = true;
      }
    }
    if (plural) {
      text = unit.getPluralName();
    }
    if (text == null || text.isEmpty()) {
      text = unit.getName();
    }
    if (text == null) {
      text = "";
    }
    if (!text.isEmpty()) {
      text = text + " ";
    }
    return text;
  }

  /*
   * This method gets the name of a food item, and provides a plural or
   * non-plural name as appropriate.
   */
  private String getFoodName(Ingredient ingredient) {
    // If no item, return immediately
    if (ingredient.getFood() == null) {
      return null;
    }
    // If we don't have a name, we also return null
    if (ingredient.getFood().getName() == null) {
      return null;
    }

    boolean plural = false;

    String text = "";

    // Check if we should show as plural
    Amount amount = ingredient.getAmount();
    if (amount != null && amount.getQuantity() != null) {
      float val = amount.getQuantity().floatValue();
      if (val > 1) {
        plural = true;
      }
    }

    if (plural) {
      // Get name
      text = ingredient.getFood().getPluralName();
      // If no plural name, default to name
      if (text == null || text.isEmpty()) {
        text = ingredient.getFood().getName();
      }
    }
    else {
      // Not plural
      text = ingredient.getFood().getName();
    }
    return text;
  }

  /*
   * This method gets the full representation of a food item name, with all
   * available qualifiers.
   */
  private String getFullFoodName(Ingredient ingredient) {
    // Branches are tried in priority order: brand name, then recipe title, then food name. A
    // leading space is added when a pre-qualifier exists so it is separated from the pre-qualifier
    // that getFullText appended just before.
    String text = "";
    if (ingredient.getBrand() != null
        && ingredient.getBrand().getName() != null) {

      // Only the brand name is returned in this branch; the food name is not added.
      text = ingredient.getBrand().getName();
      if (!text.isEmpty()) {
        text = text + " ";
      }

      if (ingredient.getPreQualifier() != null
          && !ingredient.getPreQualifier().isEmpty()) {
        text = " " + text;
      }

    }
    else if (ingredient.getRecipeDescriptor() != null
        && ingredient.getRecipeDescriptor().getTitle() != null) {
      // A non-empty title always gets a leading space and never a trailing one, so any
      // post-qualifier directly follows the title.
      String title = ingredient.getRecipeDescriptor().getTitle();
      if (!title.isEmpty()) {
        title = " " + title;
      }
      return title;
    }
    else if (ingredient.getFood() != null
        && ingredient.getFood().getName() != null) {
      boolean plural = false;

      // Check if we should show as plural
      Amount amount = ingredient.getAmount();
      if (amount != null && amount.getQuantity() != null) {
        float val = amount.getQuantity().floatValue();
        if (val > 1) {
          plural = true;
        }
      }
      if (plural) {
        // Get name
        text = ingredient.getFood().getPluralName();
        // If no plural name, default to name
        if (text == null || text.isEmpty()) {
          text = ingredient.getFood().getName();
        }
      }
      else {
        // Not plural
        text = ingredient.getFood().getName();
      }

      // An empty food name gets no spaces at all.
      if (!text.isEmpty()) {
        // The trailing space is left out when the post-qualifier starts with a comma: food "onion"
        // and post ", chopped" give "onion, chopped" rather than "onion , chopped".
        if (ingredient.getPostQualifier() == null
            || !ingredient.getPostQualifier().startsWith(",")) {
          text = text + " ";
        }

        if (ingredient.getPreQualifier() != null
            && !ingredient.getPreQualifier().isEmpty()) {
          text = " " + text;
        }
      }
    }
    return text;
  }

  /**
   * Reads the toggle state of the abbreviated-units command from the workbench ICommandService, so
   * it needs a running workbench. Boolean.valueOf returns true only for "true", ignoring case; any
   * other state value means full unit names.
   */
  private boolean useAbbreviation() {
    // Get use abbreviate state
    ICommandService cmdServ = PlatformUI.getWorkbench()
        .getService(ICommandService.class);
    Command cmd =
        cmdServ.getCommand("com.taldelin.cookn.ui.commands.useAbbreviatedUnitsCommand");
    String abbreviate = cmd.getState("org.eclipse.ui.commands.toggleState")
        .getValue()
        .toString();
    return Boolean.valueOf(abbreviate);
  }

}
