/*
 * Declares the operations for recipes and their descriptors. These include lookups by id, uuid,
 * external id, title, chapter or category, plus creation, update and deletion. It also covers
 * display-order and parent changes, share and publish state, counters of recipes created, deleted
 * and made during a trial, and a large family of search helpers. Every search helper that takes a
 * raw Map of criteria returns a List<Long>. searchRecipess, searchRecipeDescriptorsInIds and
 * searchRecipesForExactIngredient return RecipeDescriptor lists instead.
 */
package com.taldelin.cookn.core.service;

import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.Folder;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.PublishState;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.ShareState;
import com.taldelin.cookn.core.model.SyncOption;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface RecipeService {

	RecipeDescriptor findRecipeDescriptorByUuid(String uuid);

	/**
	 * Returns a Recipe even though it is given a RecipeDescriptor.
	 */
	Recipe addRecipeDescriptor(RecipeDescriptor descriptor, SyncOption syncOption);

	Set<RecipeDescriptor> findAllRecipeDescriptors();

	RecipeDescriptor findRecipeDescriptor(Long id);

	Set<Recipe> findAllRecipes();

	Set<RecipeDescriptor> findAllRecipeDescsWithParent(long parentFolderId);

	/**
	 * findRecipe is overloaded: one form takes a RecipeDescriptor, the other a boxed Long id.
	 */
	Recipe findRecipe(RecipeDescriptor selectedRecipe);

	Recipe findRecipe(Long id);

	/**
	 * createRecipe and updateRecipe both take the recipe with its Descriptor and return a Recipe
	 * rather than a row count.
	 */
	Recipe createRecipe(Recipe newRecipe, Descriptor recipeDesc, SyncOption syncOption);

	void deleteRecipe(RecipeDescriptor selectedRecipeDesc, SyncOption syncOption);
	
	/**
	 * Takes no SyncOption, unlike deleteRecipe.
	 */
	void deleteSyncRecipe(RecipeDescriptor selectedRecipeDesc);

	Recipe updateRecipe(Recipe recipe, Descriptor recipeDescriptor, SyncOption syncOption);

	int updateRecipeRank();

	List<RecipeDescriptor> findRecipesByChapterId(long chapterId);

	int updateRecipeDescriptor(RecipeDescriptor descriptor, SyncOption syncOption);

	Set<Recipe> findRecipeByName(String string);

	Recipe findRecipeWithInstructions(String title, long parentId);

	@SuppressWarnings({ "rawtypes", "unchecked" })
	Recipe findRecipeByExternalId(String externalId, long limit);

	RecipeDescriptor findRecipeDescriptorByExternalId(String externalId);

	Folder findChapterOfRecipe(long chapterId);

	List<RecipeDescriptor> getRecipeDescriptorsByParentId(Long parentId);

	List<RecipeDescriptor> getRecipesFromCategoryId(long categoryId);

	RecipeDescriptor getRecipeFromCategoryId(long categoryId, long recipeId);

	List<RecipeDescriptor> searchRecipesForExactIngredient(Ingredient ingredient,
			List<RecipeDescriptor> recipeFolders);

	/**
	 * The two searchRecipess overloads differ in order as well as count. This one starts with an
	 * int intersect and has a standard string. In the other, category comes before prepTime and
	 * cookTime. Since these are all Strings, swapping arguments compiles without complaint.
	 */
	List<RecipeDescriptor> searchRecipess(int intersect, String title, String description, String ingredients, String prepTime, String cookTime, String standard, String category, boolean equals, int selectedCategoryId, int versionId, int selectedTypeId, boolean sortSelected);

	List<RecipeDescriptor> searchRecipess(String title, String description, String ingredients, String category, String prepTime, String cookTime, boolean equals, int selectedCategoryId, int versionId, int selectedTypeId, boolean sortSelected);

	void updateRecipeDescriptorParent(Folder parent, RecipeDescriptor recDescriptor, SyncOption syncOption);

	/**
	 * Returns a primitive double, whereas FolderService.getMaxDisplayOrderOfChapterInCookBook
	 * returns a boxed Double that may be null.
	 */
	double getMaxDisplayOrder(long chapterId);

	int updateDisplayOrderForRecipe(double displayOrder, RecipeDescriptor recipeDescriptor, SyncOption syncOption);

	RecipeDescriptor findRecipesNameForGivenChapterId(String title, long parentId);

	int getNumberOfRecipesCreated();

	int getNumberOfRecipesDeleted();

	/**
	 * Sets the number of the user's recipe creations count back to zero.
	 */
	void clearNumberOfRecipesCreated();

	/**
	 * @return -1 if it's not an upgrade trial
	 */
	int getNumberOfTrialRecipesCreated();

	/**
	 * Sets the number of trial recipes created.
	 */
	void setNumberOfTrialRecipesCreated(int recipesCreatedCount);

	void incrementRecipesDeleted(int recipesDeletedCount);

	/**
	 * The key is a boxed Long here, while FolderService.findAllTempChapters takes a primitive long
	 * key.
	 */
	Set<Recipe> findAllTempRecipesByChapter(Long key);

	int findTempRecipesCount();

	List<RecipeDescriptor> getAllRecipesOfCookbook(long cookBookId);

	int updateEmptyPrepTime();

	int updateEmptyCookTime();

	int updateEmptyYield();
	
	/**
	 * The criteria Map is raw, so the keys and value types each search reads are not checked at
	 * compile time.
	 */
	List<Long> searchIngredientLikes(@SuppressWarnings("rawtypes") Map searchCriteria);

	List<Long> searchIngredientFoodLikes(@SuppressWarnings("rawtypes") Map searchCriteria);

	List<Long> searchDescriptorLikes(@SuppressWarnings("rawtypes") Map searchCriteria);

	List<Long> searchRecipeLikes(@SuppressWarnings("rawtypes") Map searchCriteria);

	List<Long> searchIngredientNotLikes(@SuppressWarnings("rawtypes") Map searchCriteria);

	List<Long> searchIngredientFoodNotLikes(@SuppressWarnings("rawtypes") Map searchCriteria);

	List<Long> searchDescriptorNotLikes(@SuppressWarnings("rawtypes") Map searchCriteria);

	List<Long> searchRecipeNotLikes(@SuppressWarnings("rawtypes") Map searchCriteria);

	/**
	 * searchDescriptorsInIds and searchRecipeDescriptorsInIds take a single String instead of a
	 * criteria Map. The first returns Long ids, the second RecipeDescriptor objects.
	 */
	List<Long> searchDescriptorsInIds(String ingredientSearch);

	List<Long> searchChaptersAndCookBooks(@SuppressWarnings("rawtypes") Map searchCriteria);

	List<Long> searchRecipeRanks(@SuppressWarnings("rawtypes") Map searchCriteria);

	List<Long> searchRecipeNullRanks(@SuppressWarnings("rawtypes") Map searchCriteria);

	List<Long> searchPrepTimeAndCookTimeWithNoCriteria(@SuppressWarnings("rawtypes") Map searchCriteria);

	List<Long> searchCategories(@SuppressWarnings("rawtypes") Map searchCriteria);

	List<RecipeDescriptor> searchRecipeDescriptorsInIds(String templateClause);

	List<Long> searchPrepTime(@SuppressWarnings("rawtypes") Map searchCriteria);

	List<Long> searchCookTime(@SuppressWarnings("rawtypes") Map searchCriteria);

	List<Long> searchAnyPrepTimeCookTime(@SuppressWarnings("rawtypes") Map searchCriteria);

	List<Long> searchPhotos(@SuppressWarnings("rawtypes") Map searchCriteria);
	
	int selectRecipesCount();

	/**
	 * ShareState and PublishState are distinct types, so one cannot be passed to the other setter
	 * by mistake.
	 */
	int setRecipeShareState(RecipeDescriptor recipeDescriptor, ShareState shared, SyncOption syncOption);

	int setRecipePublishState(RecipeDescriptor recipeDescriptor, PublishState shareState, SyncOption syncOption);

	boolean hasSharedRecipe();

	/**
	 * Takes a RecipeDescriptor and a boxed Long key and returns an int, while
	 * updateRecipeDescriptorParent takes a Folder and returns nothing.
	 */
	int updateRecipeParent(RecipeDescriptor copiedRecipe, Long key, SyncOption syncOption);}
