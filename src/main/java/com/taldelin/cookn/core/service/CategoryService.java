package com.taldelin.cookn.core.service;

import com.taldelin.cookn.core.model.Category;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.SyncOption;

import java.util.List;
import java.util.Set;

/**
 * Persistence operations for categories, smart folders and the placement of recipes in them.
 */
public interface CategoryService {

    /**
     * Return a non-null set of all available categories, or an empty list if no categories are available.
     *
     * @return non-null set of categories.
     */
    public Set<Category> findAllCategories();

    /**
     * Creates a category and returns the created object.
     */
    public Category createCategory(Category category, SyncOption syncOption);

    /**
     * Looks up a category by id.
     */
    public Category findCategory(Long id);

    /**
     * Stores category changes; returns an int count.
     */
    public int storeCategory(Category category, SyncOption syncOption);

    /**
     * Removes a category; returns an int count.
     */
    public int removeCategory(Category category, SyncOption syncOption);

    public Category findCategoryByName(String name);

    /**
     * Return a non-null set of all categories that the recipe identified by id is mapped to. If the recipe is not
     * mapped to any categories, then an empty set is returned.
     *
     * @param recipeId the recipe id for which the categories is to be searched in the database.
     * @return set of categories; empty set if no categories linked to the recipe.
     */
    public Set<Category> findCategoriesForRecipe(Long recipeId);

    /**
     * Return a non-null list of recipes, for the given category, sorted by rating (highest rated recipes first).
     *
     * @param categoryId the id of the category restricting the search.
     * @return non-null list of recipes.
     */
    public List<RecipeDescriptor> findRecipesForCategory(Long categoryId);

    /**
     * Adds a recipe to a category with a uuid and display order.
     */
    public void addRecipeToCategory(RecipeDescriptor recipe, Category category, String uuid, Double displayOrder, SyncOption syncOption);

    /**
     * Removes a recipe from a category; returns an int count.
     */
    public int removeRecipeFromCategory(RecipeDescriptor recipe, Category category, SyncOption syncOption);

    /**
     * Updates a category with type information; returns an int count.
     */
    int updateCategoryWithTypeInfo(Category cat, SyncOption syncOption);

    Set<Category> findCategoryByRecipeId(Long recipeID);

    /**
     * Returns a recipe id if the recipe is present in the category.
     */
    Long findRecipeIdAvailableInCategory(Long categoryId, Long recipeId);

    /**
     * Display orders are doubles, so an item can be placed between two neighbours.
     */
    double findMaxDisplayOrderForCategory();

    public double findMinDisplayOrderForCategory();

    /**
     * Gives the next display order for a recipe in the category.
     */
    public double findNextDisplayOrderForRecipeInCategory(Long categoryId);

    /**
     * Returns a boxed Double, which may be null.
     */
    public Double findMinDisplayOrderForRecipeInCategory(Long categoryId);

    /**
     * Updates a category's display order; returns an int count.
     */
    public int updateCategoryDisplayOrder(Category smartFolder, Double displayOrder, SyncOption syncOption);

    /**
     * Check if any categories were added or changed since specified <code>date</code>.
     *
     * @param date  the revision date.
     * @return  <code>true</code> if categories were added or changed since specified date; <code>false</code> otherwise.
     */
    boolean wasModifiedSince(Long date);

    public Category findCategoryByUuid(String uuid);

    /**
     * Removes a recipe from a smart folder by membership uuid; returns an int count.
     */
    public int removeRecipeFromSmartFolderByUuid(String uuid, SyncOption syncOption);

    public double getMinDisplayOrderForUserCategory();

    /**
     * Finds the uuid of a recipe in a category.
     */
    public String findUuidOfRecipeInCategory(Long recipeId, Long categoryId);

    /**
     * Updates a recipe's display order within a folder.
     */
    public void updateRecipeDisplayOrderInCategory(RecipeDescriptor desc, Category folder, Double displayOrder, SyncOption syncOption);

    public int updateRecipeInCategory(RecipeDescriptor desc, Category folder, String uuid, Double displayOrder, SyncOption syncOption);

    /**
     * Updates view count of recipe in category. Used by smart folders.
     */
    public int updateRecipeViewCountInCategory(RecipeDescriptor desc, Category folder, Integer viewCount, SyncOption syncOption);

    /**
     * Updates the created date of a recipe in a category; returns an int count.
     */
    public int updateRecipeCreatedDateInCategory(RecipeDescriptor desc, Category folder, Long creationDate, SyncOption syncOption);

    public int updateRecipeModifiedDateInCategory(RecipeDescriptor desc, Category folder, Long modifiedDate, SyncOption syncOption);

    public int updateRecipeViewedDateInCategory(RecipeDescriptor desc, Category folder, Long viewedDate, SyncOption syncOption);

    /**
     * Returns a boxed Integer, which may be null.
     */
    public Integer findRecipeViewCountInSmartFolder(Long recipeId, Long categoryId);

    /**
     * Creates a smart folder and returns the created object.
     */
    public Category createSmartFolder(Category smartFolder, SyncOption syncOption);

    /**
     * Return a list of all SmartFolder objects.
     *
     * @return the list of SmartFolder objects.
     */
    public List<Category> findAllSmartFolders();

    /**
     * Load SmartFolder object for specific name.
     */
    public Category findSmartFolderByName(String name);

    /**
     * Load SmartFolder object for specific id.
     */
    public Category findSmartFolderById(Long id);

    /**
     * Lists the ids of recently added recipes.
     */
    public List<Long> findRecentlyAddedRecipeIds();

    public List<Long> findMostRecentlyViewedRecipeIds();

    public List<Long> findMostViewedRecipeIds();

    /**
     * Clears a smart folder's history; returns an int count.
     */
    public int clearSmartFolderHistory(Long id);

    /**
     * Returns a list of recipes with high viewCount.
     * Recipes in descending order by viewCount.
     *
     * @return non-null list of recipes.
     */
    public List<RecipeDescriptor> findMostViewedRecipes();

    /**
     * Returns a list of recipes with recently opened date.
     * Recipes in descending order by viewedDate.
     *
     * @return non-null list of recipes.
     */
    public List<RecipeDescriptor> findMostRecentlyViewedRecipes();

    /**
     * Lists recently added recipe ids for the given parent chapter.
     */
    public List<Long> findRecentlyAddedRecipeIds(Long parentId);
}
