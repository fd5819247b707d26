/*
 * Stores and searches recipes by turning service calls into DAO calls, and records up-sync events
 * through the sync service when the caller's SyncOption asks for it. A recipe is stored as a
 * descriptor row plus a recipe row that share one id. Creation inserts the descriptor, then a
 * blank recipe row, then writes the full recipe and its ingredients. Deletion removes attached
 * media before the descriptor. Keyword search lowercases the criteria and builds SQL LIKE
 * fragments for the ingredient, food, descriptor and recipe columns. It passes them to the recipe
 * DAO in a map together with rank, time and name filters. Static counters of created, deleted and
 * trial recipes are shared by every instance.
 */
package com.taldelin.cookn.core.service.impl;

import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.DescriptorType;
import com.taldelin.cookn.core.model.Folder;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.Media;
import com.taldelin.cookn.core.model.Persistable;
import com.taldelin.cookn.core.model.PublishState;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.ShareState;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.persistence.dao.InformationDescriptorDao;
import com.taldelin.cookn.core.persistence.dao.MediaDao;
import com.taldelin.cookn.core.persistence.dao.RecipeDao;
import com.taldelin.cookn.core.persistence.dao.RecipeDescriptorDao;
import com.taldelin.cookn.core.persistence.exception.PersistenceException;
import com.taldelin.cookn.core.service.IngredientService;
import com.taldelin.cookn.core.service.RecipeService;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.sync.SyncAction;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.core.util.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation for {@link RecipeService}.
 * 
 */
public class RecipeServiceImpl implements RecipeService {
	private static final boolean isSyncable = false;
	/**
	 * Appended after every LIKE pattern the builders emit. It declares '#' as the LIKE escape
	 * character, so a '#' inside a pattern makes the character after it match literally. Each word
	 * goes through StringUtil.escape before it is placed in front of this clause.
	 */
	private static final String ESCAPE = " ESCAPE '#' ";

	/**
	 * Count the number of recipes created.
	 */
	private static int noOfRecipesCreated;

	/**
	 * Count the number of recipes deleted.
	 */
	private static int noOfRecipesDeleted;

	/**
	 * Count the number of trial recipes created.
	 */
	private static int noOfTrialRecipesCreated;

	// SQL context members
	RecipeDao recipeDao;
	/**
	 * The DAO and service references are injected through the setters and never checked for null.
	 * Every method that reaches one dereferences it directly, so each must be set before that
	 * method runs.
	 */
	RecipeDescriptorDao recipeDescriptorDao;
	InformationDescriptorDao infoDao;
	/**
	 * Used for up-sync events when the option is SYNC, and in deleteSyncMedia to remove pending
	 * media events.
	 */
	private SyncService syncService;
	/**
	 * Read only by the two media deletion helpers; it has a setter but no getter.
	 */
	private MediaDao mediaDao;

	/**
	 * Handles ingredient rows for recipe create and update, and for the exact-ingredient search.
	 */
	private IngredientService ingredientService;

	public final SyncService getSyncService() {
		return syncService;
	}

	/**
	 * @param syncService
	 */
	public final void setSyncService(SyncService syncService) {
		this.syncService = syncService;
	}

	/**
	 * @return the {@link RecipeDao} instance.
	 */
	public RecipeDao getRecipeDao() {
		return recipeDao;
	}

	/**
	 * @param recipeDao
	 *            the {@link RecipeDao} instance to set.
	 */
	public void setRecipeDao(RecipeDao recipeDao) {
		this.recipeDao = recipeDao;
	}

	public RecipeDescriptorDao getRecipeDescriptorDao() {
		return recipeDescriptorDao;
	}

	/**
	 * @param recipeDescriptorDao
	 */
	public void setRecipeDescriptorDao(RecipeDescriptorDao recipeDescriptorDao) {
		this.recipeDescriptorDao = recipeDescriptorDao;
	}

	/**
	 * @param mediaDao
	 *            the mediaDao to set
	 */
	public void setMediaDao(MediaDao mediaDao) {
		this.mediaDao = mediaDao;
	}

	/**
	 * @return the infoDao
	 */
	public InformationDescriptorDao getInfoDao() {
		return infoDao;
	}

	/**
	 * @param infoDao
	 *            the infoDao to set
	 */
	public void setInfoDao(InformationDescriptorDao infoDao) {
		this.infoDao = infoDao;
	}

	public IngredientService getIngredientService() {
		return ingredientService;
	}

	/**
	 * @param ingredientService
	 */
	public void setIngredientService(IngredientService ingredientService) {
		this.ingredientService = ingredientService;
	}

	/**
	 * Create the given recipe in the database.
	 * 
	 * @param recipe
	 *            {@link Recipe} instance to create in the database.
	 */
	private void createRecipe(Recipe recipe) {
		// Inserts the recipe row only. Callers reach this through addRecipeDescriptor, which has
		// already inserted the descriptor whose id the recipe carries.
		try {
			recipeDao.insertRecipe(recipe);
			// Reached only when the insert returned without throwing, so a failed insert leaves
			// the count unchanged.
			noOfRecipesCreated++;

		} catch (SQLException e) {

			// Each DAO call in this class follows this pattern: the checked SQLException becomes
			// an unchecked PersistenceException with the same localized message and the original
			// exception as its cause.
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Create the given recipe in the database under given chapter.
	 * 
	 * @param recipe
	 *            {@link Recipe} instance to create in the database.
	 * @param chapter
	 *            parent {@link Descriptor} for the recipe.
	 */
	@Override
	public Recipe createRecipe(Recipe recipe, Descriptor chapter, SyncOption syncOption) {
		// Creation runs in this order: a descriptor row and a blank recipe row are inserted, the
		// generated id is copied onto the caller's recipe, the parent chapter is set, and the full
		// recipe fields are written. Ingredients come last because they are added against the
		// recipe's id.
		Recipe rec = addRecipeDescriptor(recipe, syncOption);

		recipe.setId(rec.getId());
		// chapter must be non-null, because setParentId reads its id.
		setParentId(recipe, chapter, syncOption);

		// Writes the caller's fields over the blank row created above. With SYNC or null this
		// records a second CREATE_UPDATE event, after the one from addRecipeDescriptor.
		updateRecipe(recipe, syncOption);
		if (recipe.getIngredients() != null) {
			for (Ingredient ing : recipe.getIngredients()) {
				// Ids are cleared so each ingredient is inserted as a new row for this recipe,
				// even if it arrived carrying the id of an ingredient stored elsewhere.
				ing.setId(null);
				ingredientService.addIngredient(ing, recipe, syncOption);
			}
		}
		noOfRecipesCreated++;

		return recipe;
	}

	/**
	 * Update the given recipe under given chapter.
	 * 
	 * @param recipe
	 *            {@link Recipe}
	 * @param chapter
	 *            {@link Descriptor}
	 */
	@Override
	public Recipe updateRecipe(Recipe recipe, Descriptor chapter, SyncOption syncOption) {
		// Descriptor fields are written before recipe fields. Each write records its own event
		// when the option is SYNC or null.
		updateRecipeDescriptor(recipe, syncOption);
		updateRecipe(recipe, syncOption); // instructions updated.

		// The chapter is optional here: a null chapter, or one without an id, leaves the stored
		// parent unchanged.
		if (chapter != null && chapter.getId() != null) {
			setParentId(recipe, chapter, syncOption);
			// Mirrors the database change on the in-memory recipe, so the returned object carries
			// the new parent.
			recipe.setParentId(chapter.getId());
		}
		// delete deleted ingredients
		Set<Ingredient> existingIngredients = ingredientService.getAllIngredientsForRecipe(recipe.getId());
		boolean found;
		// Ingredients that are stored for the recipe but absent from the incoming list are
		// deleted, matched by id. Example: stored ids {1, 2, 3} and incoming ingredients with ids
		// 2 and null. Here 1 and 3 are deleted; below, 2 is updated and the null-id one is added.
		for (Ingredient existingIngredient : existingIngredients) {
			// A null ingredient list deletes nothing. An empty list instead deletes every stored
			// ingredient, because no incoming id can match.
			if (recipe.getIngredients() == null) {
				break;
			}
			found = false;
			for (Ingredient ingredient : recipe.getIngredients()) {
				// An incoming ingredient without an id is new and never matches a stored one.
				// Stored ingredients must have ids, since their id is unboxed here.
				if (ingredient.getId() != null
						&& ingredient.getId().longValue() == existingIngredient.getId().longValue()) {
					found = true;
					break;
				}
			}
			if (!found) {
				ingredientService.deleteIngredient(existingIngredient.getId(), syncOption);
			}
		}

		if (recipe.getIngredients() != null) {
			for (Ingredient ing : recipe.getIngredients()) {
				// A null id marks an ingredient to insert; any other id is treated as an existing
				// row and updated in place.
				if (ing.getId() == null) {
					ingredientService.addIngredient(ing, recipe, syncOption);
				} else {
					// update ingredient
					ingredientService.updateIngredient(ing, syncOption);
				}
			}
		}
		return recipe;
	}

	/**
	 * Delete the given recipe from the data base.
	 * 
	 * @param recipe
	 *            {@link RecipeDescriptor} instance to delete.
	 */
	@Override
	public void deleteRecipe(RecipeDescriptor recipe, SyncOption syncOption) {

		try {
			// A null option is treated as SYNC. Most mutating methods apply this default, but the
			// share-state, publish-state and updateRecipeParent methods compare against SYNC
			// directly, so null there records no event.
			if (syncOption == null) {
				syncOption = SyncOption.SYNC;
			}

			// Attached media are deleted first, looked up by the recipe's id. With SYNC, each
			// deleted media item gets its own DELETE event.
			deleteMedia(recipe, 4L, syncOption);
			recipeDescriptorDao.deleteRecipeDescriptor(recipe.getId());
			noOfRecipesDeleted++;

			if (SyncOption.SYNC == syncOption) {
				// The event is recorded only after both deletions return. An SQLException earlier
				// jumps to the catch, so no DELETE event is queued for the recipe.
				syncService.createUpSyncEvent(recipe, SyncAction.DELETE);
			}

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Delete the given recipe from the data base.
	 * 
	 * @param recipe
	 *            {@link RecipeDescriptor} instance to delete.
	 */
	@Override
	public void deleteSyncRecipe(RecipeDescriptor recipe) {

		try {

			// Variant for import and sync. Attached media are deleted and their pending sync
			// events removed. No event is created for the recipe itself.
			deleteSyncMedia(recipe, 4L);
			recipeDescriptorDao.deleteRecipeDescriptor(recipe.getId());

			// Counted the same way as a deletion through deleteRecipe.
			noOfRecipesDeleted++;

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}

	}

	/**
	 * @return {@link Set} of recipe descriptors available in the data base.
	 * @see com.taldelin.cookn.core.service.RecipeService#findAllRecipeDescriptors()
	 */
	@Override
	public Set<RecipeDescriptor> findAllRecipeDescriptors() {

		try {

			// The list is copied into a HashSet, so duplicates by equals collapse and the DAO's
			// order is not kept. An empty result gives an empty set.
			List<RecipeDescriptor> recipeDescList = recipeDescriptorDao.selectAllRecipeDescriptors();

			// List to set
			return new HashSet<>(recipeDescList);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}

	}

	/**
	 * @param id
	 *            - the given parent id
	 * @return Set set recipe descriptors.
	 */
	@Override
	public Set<RecipeDescriptor> findAllRecipeDescsWithParent(long id) {
		try {

			List<RecipeDescriptor> recipeDescList = recipeDescriptorDao.selectChildRecipeDescriptorsByParent(id);

			// A LinkedHashSet drops duplicates but, unlike findAllRecipeDescriptors, keeps the
			// order the DAO returned.
			return new LinkedHashSet<>(recipeDescList);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Returns the recipes available in the data base.
	 * 
	 * @return {@link Set} of recipes.
	 * @see com.taldelin.cookn.core.service.RecipeService#findAllRecipes()
	 */
	@Override
	public Set<Recipe> findAllRecipes() {

		try {

			return new HashSet<>(recipeDao.selectAllRecipes());

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * @return {@link Set} of recipes.
	 */
	@Override
	public Set<Recipe> findAllTempRecipesByChapter(Long id) {

		try {

			// Same HashSet conversion as findAllRecipes, so the DAO's ordering is lost.
			return new HashSet<>(recipeDao.selectTempRecipesByChapterId(id));

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Find recipe for the given recipe descriptor.
	 * 
	 * @param descriptor
	 *            {@link RecipeDescriptor}
	 * @return {@link Recipe}
	 * @see com.taldelin.cookn.core.service.RecipeService#findRecipe(com.taldelin.cookn.core.model.RecipeDescriptor)
	 */
	@Override
	public Recipe findRecipe(RecipeDescriptor descriptor) {

		try {

			// A recipe row shares its descriptor's id, as set up in addRecipeDescriptor, so the
			// descriptor id selects the recipe directly. descriptor must be non-null.
			Recipe r = recipeDao.selectRecipe(descriptor.getId());

			return r;

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * @param id
	 *            - {@link Long} instance to find the recipe.
	 * @return the recipe for the given id.
	 * @see com.taldelin.cookn.core.service.RecipeService#findRecipe(java.lang.Long)
	 */
	@Override
	public Recipe findRecipe(Long id) {

		try {

			return recipeDao.selectRecipe(id);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Find {@link RecipeDescriptor} for the given id.
	 * 
	 * @param id
	 *            - {@link Long} instance value.
	 * @return the recipe descriptor for the given id.
	 * @see com.taldelin.cookn.core.service.RecipeService#findRecipeDescriptor(java.lang.Long)
	 */
	@Override
	public RecipeDescriptor findRecipeDescriptor(Long id) {

		try {

			return recipeDescriptorDao.selectRecipeDescriptor(id);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Updates the given recipe.
	 * 
	 * @param recipe
	 *            {@link Recipe} instance to update.
	 * @return the number of rows updated.
	 */
	private int updateRecipe(Recipe recipe, SyncOption syncOption) {
		try {

			if (syncOption == null) {
				syncOption = SyncOption.SYNC;
			}

			// Returns the DAO's count of updated rows. With SYNC a CREATE_UPDATE event is recorded
			// even when that count is zero.
			int result = recipeDao.updateRecipe(recipe);

			if (SyncOption.SYNC == syncOption) {
				syncService.createUpSyncEvent(recipe, SyncAction.CREATE_UPDATE);
			}
			return result;

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public int updateRecipeRank() {
		try {

			return recipeDao.updateRecipeRank();

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * @param id
	 *            chapter id
	 * @return {@link List} of recipes for the chapter
	 */
	@Override
	public List<RecipeDescriptor> findRecipesByChapterId(long id) {

		try {

			// Same DAO query as getRecipeDescriptorsByParentId; this method takes a primitive id.
			return recipeDescriptorDao.selectRecipeDescriptorsByParentId(id);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * @param desc
	 *            {@link RecipeDescriptor}
	 * @return {@link Recipe}
	 */
	@Override
	public Recipe addRecipeDescriptor(RecipeDescriptor desc, SyncOption syncOption) {

		try {

			if (syncOption == null) {
				syncOption = SyncOption.SYNC;
			}

			// The type is set on the caller's descriptor before the insert, so both the stored row
			// and the object passed in are marked as recipes.
			desc.setType(DescriptorType.RECIPE.value());
			// The generated key of the descriptor becomes the recipe's id, which ties the two rows
			// together.
			long id = recipeDescriptorDao.insertRecipeDescriptor(desc);

			Recipe recipe = new Recipe();
			recipe.setId(id);

			// Inserts a recipe row holding only that id. createRecipe then fills in the rest
			// through updateRecipe.
			createRecipe(recipe);

			// Copied after the insert so the sync event below identifies the recipe by the
			// descriptor's uuid.
			recipe.setUuid(desc.getUuid());

			if (SyncOption.SYNC == syncOption) {
				syncService.createUpSyncEvent(recipe, SyncAction.CREATE_UPDATE);
			}

			// Returns the new bare Recipe, not the descriptor passed in. createRecipe copies its
			// id back onto the full recipe.
			return recipe;
		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * @param recipe
	 *            {@link RecipeDescriptor}
	 * @param parent
	 *            {@link Descriptor}
	 */
	private void setParentId(RecipeDescriptor recipe, Descriptor parent, SyncOption syncOption) {

		try {

			if (syncOption == null) {
				syncOption = SyncOption.SYNC;
			}

			// Writes only the parent link and records no sync event of its own. parent must be
			// non-null.
			recipeDescriptorDao.updateParentId(parent.getId(), recipe.getId());
		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * @param descriptor
	 *            {@link RecipeDescriptor}
	 */
	@Override
	public int updateRecipeDescriptor(RecipeDescriptor descriptor, SyncOption syncOption) {

		try {
			if (syncOption == null) {
				syncOption = SyncOption.SYNC;
			}

			// Returns the DAO's updated-row count. The event carries the descriptor object that
			// was passed in.
			int result = recipeDescriptorDao.updateRecipeDescriptor(descriptor);

			if (SyncOption.SYNC == syncOption) {
				syncService.createUpSyncEvent(descriptor, SyncAction.CREATE_UPDATE);
			}
			return result;
		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Set<Recipe> findRecipeByName(String filter) {
		try {

			return recipeDao.selectRecipesByName(filter);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Folder findChapterOfRecipe(long id) {
		try {

			return recipeDao.selectChapterOfRecipe(id);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * @return {@link List} of recipe descriptors.
	 * @see com.taldelin.cookn.core.service.RecipeService#getRecipeDescriptorsByParentId(java.lang.Long)
	 */
	@Override
	public List<RecipeDescriptor> getRecipeDescriptorsByParentId(Long id) {
		try {

			return recipeDescriptorDao.selectRecipeDescriptorsByParentId(id);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public List<RecipeDescriptor> getRecipesFromCategoryId(long id) {
		try {

			return recipeDescriptorDao.selectRecipesForCategoryId(id);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public RecipeDescriptor getRecipeFromCategoryId(long id, long recipeId) {
		try {

			return recipeDescriptorDao.selectRecipeForCategoryId(id, recipeId);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * @param value
	 *            text to place inside a quoted SQL literal
	 * @return the text with its single quotes doubled
	 */
	private static String quoteLiteral(String value) {
		// Doubling each single quote keeps the text inside one SQL string literal: o'brien becomes
		// o''brien. A null value throws NullPointerException.
		return value.replace("'", "''");
	}

	/**
	 * @param allWords
	 * @param exactPhrase
	 * @param oneOrMore
	 * @param unWanted
	 * @return Like Condition String
	 */
	private String buildLikeConditionForIngredients(String allWords, String exactPhrase, String oneOrMore,
			String unWanted, String column1, String column2) {
		// Only allWords and oneOrMore are quoted here. The search methods in this class quote
		// exactPhrase themselves before calling.
		allWords = quoteLiteral(allWords);
		oneOrMore = quoteLiteral(oneOrMore);
		String likeCondition = "";
		// All words must appear in the same column. The result has the shape ((c1 LIKE '%w1%' and
		// c1 LIKE '%w2%') OR (c2 LIKE '%w1%' and c2 LIKE '%w2%')), with each pattern followed by
		// ESCAPE. For "egg milk", both words must be in column1, or both in column2.
		if (!allWords.isEmpty()) {
			// Splitting on single spaces means two spaces in a row produce an empty word. Its
			// pattern '%%' matches any non-null value.
			String[] words = allWords.split("[ ]");
			for (int i = 0; i < words.length; i++) {

				String word = words[i];
				word = StringUtil.escape(word);
				if (i != 0) {
					likeCondition += "and " + column1 + " LIKE '%" + word + "%'" + ESCAPE;
				} else {
					likeCondition += "((" + column1 + " LIKE '%" + word + "%'" + ESCAPE;
				}
			}
			// Closes the first column's group and opens the second. The loop below repeats the
			// same words against column2.
			likeCondition += ") OR (";
			for (int i = 0; i < words.length; i++) {

				String word = words[i];
				word = StringUtil.escape(word);
				if (i != 0) {
					likeCondition += "and " + column2 + " LIKE '%" + word + "%'" + ESCAPE;
				} else {
					likeCondition += column2 + " LIKE '%" + word + "%'" + ESCAPE;
				}
			}
			likeCondition += ")) ";
		}

		// The phrase p matches in three placements, each tried on both columns. It can be followed
		// by a space anywhere ('%p %'), be the whole value ('p'), or sit at the end after a space
		// ('% p'). So "egg" matches "egg salad" and "fried egg", but not "eggplant".
		if (!exactPhrase.isEmpty()) {
			if (likeCondition.isEmpty()) {
				likeCondition += " (" + column1 + " LIKE '%" + exactPhrase + " %'" + ESCAPE + " or " + column2
						+ " LIKE '%" + exactPhrase + " %'" + ESCAPE + " ) " + "or (" + column1 + " LIKE '" + exactPhrase
						+ "'" + ESCAPE + " or " + column2 + " LIKE '" + exactPhrase + "'" + ESCAPE + " ) " + " or ("
						+ column1 + " LIKE '% " + exactPhrase + "'" + ESCAPE + " or " + column2 + " LIKE '% "
						+ exactPhrase + "'" + ESCAPE + " ) ";
			} else {
				// When earlier criteria exist, the phrase alternatives are ORed onto them, so a
				// row matching either the all-words group or the phrase qualifies.
				likeCondition += "or (" + column1 + " LIKE '%" + exactPhrase + " %'" + ESCAPE + " or " + column2
						+ " LIKE '%" + exactPhrase + " %'" + ESCAPE + " ) " + "or (" + column1 + " LIKE '" + exactPhrase
						+ "'" + ESCAPE + " or " + column2 + " LIKE '" + exactPhrase + "'" + ESCAPE + " ) " + " or ("
						+ column1 + " LIKE '% " + exactPhrase + "'" + ESCAPE + " or " + column2 + " LIKE '% "
						+ exactPhrase + "'" + ESCAPE + " ) ";
			}
		}

		// Any one comma-separated word may match either column. Ignoring escaping, "egg,milk"
		// alone gives (c1 LIKE '%egg%' or c1 LIKE '%milk%' or c2 LIKE '%egg%' or c2 LIKE
		// '%milk%'), ORed onto earlier criteria if there are any. Spaces after a comma stay in the
		// word, so "egg, milk" looks for ' milk'.
		if (!oneOrMore.isEmpty()) {
			String[] words = oneOrMore.split("[,]");
			for (int i = 0; i < words.length; i++) {

				String word = words[i];

				word = StringUtil.escape(word);
				if (i != 0) {

					likeCondition += "or " + column1 + " LIKE '%" + word + "%'" + ESCAPE;
				} else if (likeCondition.isEmpty()) {
					likeCondition += " (" + column1 + " LIKE '%" + word + "%'" + ESCAPE;
				} else {
					likeCondition += " or (" + column1 + " LIKE '%" + word + "%'" + ESCAPE;
				}
			}
			for (int i = 0; i < words.length; i++) {

				String word = words[i];

				word = StringUtil.escape(word);
				likeCondition += "or " + column2 + " LIKE '%" + word + "%'" + ESCAPE;
			}
			likeCondition += ") ";

		}
		// Returns an empty string when all three criteria are empty.
		return likeCondition;

	}

	/**
	 * @param allWords
	 * @param exactPhrase
	 * @param oneOrMore
	 * @param unWanted
	 * @return Like Condition String
	 */
	private String buildLikeConditionForFoods(String allWords, String exactPhrase, String oneOrMore, String unWanted,
			String column) {
		// Single-column counterpart of buildLikeConditionForIngredients, used for one field such
		// as a name, title or instructions.
		allWords = quoteLiteral(allWords);
		oneOrMore = quoteLiteral(oneOrMore);
		String likeCondition = "";
		// All words must appear in the column. Ignoring escaping, "egg milk" gives (col LIKE
		// '%egg%' and col LIKE '%milk%'), each pattern followed by ESCAPE.
		if (!allWords.isEmpty()) {

			String[] words = allWords.split("[ ]");
			for (int i = 0; i < words.length; i++) {

				String word = words[i];
				word = StringUtil.escape(word);
				if (i != 0) {
					likeCondition += " and " + column + " LIKE '%" + word + "%'" + ESCAPE;
				} else {
					likeCondition += "(" + column + " LIKE '%" + word + "%'" + ESCAPE;
				}
			}
			likeCondition += ")";
		}

		// Uses the same three phrase placements as the two-column builder, checked against one
		// column and ORed onto any earlier condition.
		if (!exactPhrase.isEmpty()) {
			if (likeCondition.isEmpty()) {
				likeCondition += " (" + column + " LIKE '%" + exactPhrase + " %'" + ESCAPE + " ) " + " or (" + column
						+ " LIKE '" + exactPhrase + "'" + ESCAPE + " ) " + " or (" + column + " LIKE '% " + exactPhrase
						+ "'" + ESCAPE + " ) ";
			} else {
				likeCondition += " or (" + column + " LIKE '%" + exactPhrase + " %'" + ESCAPE + " ) " + " or (" + column
						+ " LIKE '" + exactPhrase + "'" + ESCAPE + " ) " + " or (" + column + " LIKE '% " + exactPhrase
						+ "'" + ESCAPE + " ) ";
			}
		}

		// Comma-separated words are joined by or inside one parenthesised group. That group is
		// itself ORed onto earlier criteria when they exist.
		if (!oneOrMore.isEmpty()) {
			String[] words = oneOrMore.split("[,]");
			for (int i = 0; i < words.length; i++) {

				String word = words[i];
				word = StringUtil.escape(word);

				if (i != 0) {
					likeCondition += " or " + column + " LIKE '%" + word + "%'" + ESCAPE;
				} else if (likeCondition.isEmpty()) {
					likeCondition += " (" + column + " LIKE '%" + word + "%'" + ESCAPE;
				} else {
					likeCondition += " or (" + column + " LIKE '%" + word + "%'" + ESCAPE;
				}
			}
			likeCondition += ") ";

		}

		return likeCondition;

	}

	/**
	 * @param unWanted
	 * @return Not Like Condition String
	 */
	private String buildNotLikeConditionForIngredients(String unWanted, String column1, String column2) {
		// Builds the positive match for unwanted words; the clause itself contains no NOT. Any one
		// word in either column satisfies it: "nuts shellfish" gives (c1 LIKE '%nuts%' or c1 LIKE
		// '%shellfish%' or c2 LIKE '%nuts%' or c2 LIKE '%shellfish%'), ignoring escaping.
		unWanted = quoteLiteral(unWanted);
		String notLikeCondition = "";

		if (!unWanted.isEmpty()) {

			// Unwanted words are split on spaces, unlike the comma-separated oneOrMore list.
			String[] words = unWanted.split("[ ]");
			for (int i = 0; i < words.length; i++) {

				String word = words[i];
				word = StringUtil.escape(word);

				if (i != 0) {
					notLikeCondition += "or " + column1 + " LIKE '%" + word + "%'" + ESCAPE;
				} else if (notLikeCondition.isEmpty()) {
					notLikeCondition += " (" + column1 + " LIKE '%" + word + "%'" + ESCAPE;
				} else {
					notLikeCondition += " and (" + column1 + " LIKE '%" + word + "%'" + ESCAPE;
				}
			}
			// The second pass repeats every word against column2 inside the same parentheses.
			for (int i = 0; i < words.length; i++) {

				String word = words[i];
				word = StringUtil.escape(word);

				notLikeCondition += "or " + column2 + " LIKE '%" + word + "%'" + ESCAPE;
			}
			notLikeCondition += ") ";

		}
		return notLikeCondition;

	}

	/**
	 * @param unWanted
	 * @return Not Like Condition String
	 */
	private String buildNotLikeConditionForFoods(String unWanted, String column) {
		// One-column form: any unwanted word found in the column makes the clause true. An empty
		// unWanted string gives an empty result.
		unWanted = quoteLiteral(unWanted);
		String notLikeCondition = "";
		if (!unWanted.isEmpty()) {

			String[] words = unWanted.split("[ ]");
			for (int i = 0; i < words.length; i++) {

				String word = words[i];
				word = StringUtil.escape(word);
				if (i != 0) {
					notLikeCondition += " or " + column + " LIKE '%" + word + "%'" + ESCAPE;
				} else if (notLikeCondition.isEmpty()) {
					notLikeCondition += " (" + column + " LIKE '%" + word + "%'" + ESCAPE;
				} else {
					notLikeCondition += " and (" + column + " LIKE '%" + word + "%'" + ESCAPE;
				}
			}
			notLikeCondition += ") ";

		}
		return notLikeCondition;

	}

	/**
	 * Update the {@link Folder} for the given {@link RecipeDescriptor}.
	 */
	@Override
	public void updateRecipeDescriptorParent(Folder folder, RecipeDescriptor recipe, SyncOption syncOption) {
		// Folder folder for parent id, RecipeDescriptor for recipe id.
		try {
			// Records no sync event whatever the option. An SQLException is printed and not
			// rethrown, so the caller returns normally even when the update did not happen.
			if (syncOption == null) {
				syncOption = SyncOption.SYNC;
			}
			Map<String, Long> values = new HashMap<String, Long>();
			values.put("PARENT_ID", folder.getId());
			values.put("RECIPE_ID", recipe.getId());

			recipeDescriptorDao.updateRecipeDescriptorParent(values);

		} catch (SQLException e) {

			e.printStackTrace();
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<RecipeDescriptor> searchRecipess(int menucategory, String allWords, String exactPhrase, String oneOrMore,
			String unWanted, String cookBookName, String chapterName, String menuName, boolean searchPhotos, int rank,
			int prepTime, int cookTime, boolean titleOnly) {
		// Criteria are lowercased to match the LCASE wrapping of every searched column, so the
		// search ignores case. Every string argument must be non-null.
		allWords = allWords.toLowerCase();
		// the exact phrase is placed into quoted SQL literals unescaped
		exactPhrase = exactPhrase.toLowerCase().replace("'", "''");
		oneOrMore = oneOrMore.toLowerCase();
		unWanted = unWanted.toLowerCase();
		cookBookName = cookBookName.toLowerCase();
		chapterName = chapterName.toLowerCase();
		menuName = menuName.toLowerCase();

		String likeConditionForIngredient = "";
		// With titleOnly, only the descriptor title is searched: the ingredient, food and recipe
		// slots stay empty, and the descriptor slot uses the one-column builder on TITLE.
		// Otherwise the descriptor slot covers both TITLE and DESCRIPTION.
		if (!titleOnly) {
			likeConditionForIngredient = buildLikeConditionForIngredients(allWords, exactPhrase, oneOrMore, unWanted,
					"LCASE (PRE_QUALIFIER)", "LCASE (POST_QUALIFIER)");
		}
		String likeConditionForFood = "";
		if (!titleOnly) {
			likeConditionForFood = buildLikeConditionForFoods(allWords, exactPhrase, oneOrMore, unWanted,
					"LCASE (NAME)");
		}
		String likeConditionForDescriptor = "";
		if (titleOnly) {
			likeConditionForDescriptor = buildLikeConditionForFoods(allWords, exactPhrase, oneOrMore, unWanted,
					"LCASE (TITLE)");
		} else {
			likeConditionForDescriptor = buildLikeConditionForIngredients(allWords, exactPhrase, oneOrMore, unWanted,
					"LCASE (TITLE)", "LCASE (DESCRIPTION)");
		}
		String likeConditionForRecipe = "";
		if (!titleOnly) {
			likeConditionForRecipe = buildLikeConditionForFoods(allWords, exactPhrase, oneOrMore, unWanted,
					"LCASE (INSTRUCTIONS)");
		}

		// The unwanted-word clauses follow the same titleOnly split as the like clauses above.
		String notLikeConditionForIngredient = "";
		if (!titleOnly) {
			notLikeConditionForIngredient = buildNotLikeConditionForIngredients(unWanted, "LCASE (PRE_QUALIFIER)",
					"LCASE (POST_QUALIFIER)");
		}
		String notLikeConditionForFood = "";
		if (!titleOnly) {
			notLikeConditionForFood = buildNotLikeConditionForFoods(unWanted, "LCASE (NAME)");
		}
		String notLikeConditionForDescriptor = "";
		if (!titleOnly) {
			notLikeConditionForDescriptor = buildNotLikeConditionForIngredients(unWanted, "LCASE (TITLE)",
					"LCASE (DESCRIPTION)");
		} else {
			notLikeConditionForDescriptor = buildNotLikeConditionForFoods(unWanted, "LCASE (TITLE)");
		}
		String notLikeConditionForRecipe = "";
		if (!titleOnly) {
			notLikeConditionForRecipe = buildNotLikeConditionForFoods(unWanted, "LCASE (INSTRUCTIONS)");
		}

		// A non-empty like clause gets a leading where; an empty one stays empty.
		if (!likeConditionForIngredient.equals("")) {
			likeConditionForIngredient = "where " + likeConditionForIngredient;
		}
		if (!likeConditionForFood.equals("")) {
			likeConditionForFood = "where " + likeConditionForFood;
		}
		if (!likeConditionForDescriptor.equals("")) {
			likeConditionForDescriptor = "where " + likeConditionForDescriptor;
		}
		if (!likeConditionForRecipe.equals("")) {
			likeConditionForRecipe = "where " + likeConditionForRecipe;
		}
		// An empty unwanted clause is replaced by a fixed where clause, so the four NOT_LIKE keys
		// never hold an empty string.
		if (!notLikeConditionForIngredient.equals("")) {
			notLikeConditionForIngredient = "where " + notLikeConditionForIngredient;
		} else {
			notLikeConditionForIngredient += " where ID like '%a%'";
		}
		if (!notLikeConditionForFood.equals("")) {
			notLikeConditionForFood = "where " + notLikeConditionForFood;
		} else {
			notLikeConditionForFood += " where ID like '%a%'";
		}
		if (!notLikeConditionForDescriptor.equals("")) {
			notLikeConditionForDescriptor = "where " + notLikeConditionForDescriptor;
		} else {
			notLikeConditionForDescriptor += " where ID like '%a%'";
		}
		if (!notLikeConditionForRecipe.equals("")) {
			notLikeConditionForRecipe = "where " + notLikeConditionForRecipe;
		} else {
			notLikeConditionForRecipe += " where ID like '%a%'";
		}

		// Raw map of named values read by the recipe DAO's select methods. It holds eight
		// condition strings, the rank, the name patterns, the menu or category filter and the
		// times.
		Map map = new HashMap();

		map.put("INGREDIENT_LIKE", likeConditionForIngredient);
		map.put("FOOD_LIKE", likeConditionForFood);
		map.put("DESCRIPTOR_LIKE", likeConditionForDescriptor);
		map.put("RECIPE_LIKE", likeConditionForRecipe);

		map.put("INGREDIENT_NOT_LIKE", notLikeConditionForIngredient);
		map.put("FOOD_NOT_LIKE", notLikeConditionForFood);
		map.put("DESCRIPTOR_NOT_LIKE", notLikeConditionForDescriptor);
		map.put("RECIPE_NOT_LIKE", notLikeConditionForRecipe);

		map.put("RANK", rank);

		// Names are escaped for LIKE, and an empty name becomes "%", which matches any chapter or
		// cookbook name.
		chapterName = StringUtil.escape(chapterName);
		if (chapterName.isEmpty()) {
			chapterName = "%";
		}

		cookBookName = StringUtil.escape(cookBookName);
		if (cookBookName.isEmpty()) {
			cookBookName = "%";
		}

		map.put("CHAPTER_NAME", chapterName);
		map.put("COOKBOOK_NAME", cookBookName);

		// 6 selects a category, 7 a menu
		if (menucategory == 6) {
			// Only one of MENU_NAME and CATEGORY_NAME narrows the search; the other is "%%", a
			// pattern matching any title. CAT_MENU limits recipe ids to those linked to the named
			// category through RECIPE_CATEGORY.
			map.put("MENU_NAME", "%%");
			map.put("CATEGORY_NAME", StringUtil.escape(menuName));

			map.put("CAT_MENU",
					"where ID in (select RECIPE_ID from RECIPE_CATEGORY where CATEGORY_ID in (select ID from DESCRIPTOR where TYPE = 6 and TITLE LIKE '"
							+ menuName.replace("'", "''") + "' ESCAPE '##'))");
		} else if (menucategory == 7) {
			map.put("MENU_NAME", StringUtil.escape(menuName));
			map.put("CATEGORY_NAME", "%%");

			// For a menu, recipe ids come from ingredient rows whose parent is the named menu
			// descriptor.
			map.put("CAT_MENU",
					"where ID in (select INGREDIENT_RECIPE_ID from INGREDIENT where PARENT_ID in (select ID from DESCRIPTOR where TYPE = 7 and TITLE LIKE '"
							+ menuName.replace("'", "''") + "' ESCAPE '##'))");
		} else {
			// Any other menucategory leaves CAT_MENU empty and does not put MENU_NAME or
			// CATEGORY_NAME in the map.
			map.put("CAT_MENU", "");
		}

		map.put("PREP_TIME", prepTime);
		map.put("COOK_TIME", cookTime);
		map.put("allWords", allWords);
		try {

			// a time of 100000 means the time criterion is not set
			if (prepTime != 100000 && cookTime != 100000) {
				// The DAO query depends on which times are set: both, only prep, only cook, or
				// neither. Example: prepTime 30 and cookTime 100000 call
				// selectRecipesPrepTimeNotEmpty.
				return recipeDao.selectRecipesCookAndPrepTimeNotEmpty(map, searchPhotos, titleOnly);
			} else if (prepTime != 100000) {
				return recipeDao.selectRecipesPrepTimeNotEmpty(map, searchPhotos, titleOnly);
			} else if (cookTime != 100000) {
				return recipeDao.selectRecipesCookTimeNotEmpty(map, searchPhotos, titleOnly);
			} else {
				return recipeDao.selectRecipes(map, searchPhotos, titleOnly);
			}

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public List<RecipeDescriptor> searchRecipess(String allWords, String exactPhrase, String oneOrMore, String unWanted,
			String cookBookName, String chapterName, boolean searchPhotos, int rank, int prepTime, int cookTime,
			boolean titleOnly) {
		// Same search as the overload above, without menu and category filtering: no MENU_NAME,
		// CATEGORY_NAME, CAT_MENU or allWords key is put in the map.
		allWords = allWords.toLowerCase();
		// the exact phrase is placed into quoted SQL literals unescaped
		exactPhrase = exactPhrase.toLowerCase().replace("'", "''");
		oneOrMore = oneOrMore.toLowerCase();
		unWanted = unWanted.toLowerCase();
		cookBookName = cookBookName.toLowerCase();
		chapterName = chapterName.toLowerCase();

		String likeConditionForIngredient = "";
		if (!titleOnly) {
			likeConditionForIngredient = buildLikeConditionForIngredients(allWords, exactPhrase, oneOrMore, unWanted,
					"LCASE (PRE_QUALIFIER)", "LCASE (POST_QUALIFIER)");
		}
		String likeConditionForFood = "";
		if (!titleOnly) {
			likeConditionForFood = buildLikeConditionForFoods(allWords, exactPhrase, oneOrMore, unWanted,
					"LCASE (NAME)");
		}
		String likeConditionForDescriptor = "";
		// Uses the same titleOnly choice of builders as the first overload.
		if (titleOnly) {
			likeConditionForDescriptor = buildLikeConditionForFoods(allWords, exactPhrase, oneOrMore, unWanted,
					"LCASE (TITLE)");
		} else {
			likeConditionForDescriptor = buildLikeConditionForIngredients(allWords, exactPhrase, oneOrMore, unWanted,
					"LCASE (TITLE)", "LCASE (DESCRIPTION)");
		}
		String likeConditionForRecipe = "";
		if (!titleOnly) {
			likeConditionForRecipe = buildLikeConditionForFoods(allWords, exactPhrase, oneOrMore, unWanted,
					"LCASE (INSTRUCTIONS)");
		}

		String notLikeConditionForIngredient = "";
		if (!titleOnly) {
			notLikeConditionForIngredient = buildNotLikeConditionForIngredients(unWanted, "LCASE (PRE_QUALIFIER)",
					"LCASE (POST_QUALIFIER)");
		}
		String notLikeConditionForFood = "";
		if (!titleOnly) {
			notLikeConditionForFood = buildNotLikeConditionForFoods(unWanted, "LCASE (NAME)");
		}
		String notLikeConditionForDescriptor = "";
		if (!titleOnly) {
			notLikeConditionForDescriptor = buildNotLikeConditionForIngredients(unWanted, "LCASE (TITLE)",
					"LCASE (DESCRIPTION)");
		} else {
			notLikeConditionForDescriptor = buildNotLikeConditionForFoods(unWanted, "LCASE (TITLE)");
		}
		String notLikeConditionForRecipe = "";
		if (!titleOnly) {
			notLikeConditionForRecipe = buildNotLikeConditionForFoods(unWanted, "LCASE (INSTRUCTIONS)");
		}

		if (!likeConditionForIngredient.equals("")) {
			likeConditionForIngredient = "where " + likeConditionForIngredient;
		}
		if (!likeConditionForFood.equals("")) {
			likeConditionForFood = "where " + likeConditionForFood;
		}
		if (!likeConditionForDescriptor.equals("")) {
			likeConditionForDescriptor = "where " + likeConditionForDescriptor;
		}
		if (!likeConditionForRecipe.equals("")) {
			likeConditionForRecipe = "where " + likeConditionForRecipe;
		}
		// Empty unwanted clauses get the same fixed fallback as in the first overload.
		if (!notLikeConditionForIngredient.equals("")) {
			notLikeConditionForIngredient = "where " + notLikeConditionForIngredient;
		} else {
			notLikeConditionForIngredient += " where ID like '%a%'";
		}
		if (!notLikeConditionForFood.equals("")) {
			notLikeConditionForFood = "where " + notLikeConditionForFood;
		} else {
			notLikeConditionForFood += " where ID like '%a%'";
		}
		if (!notLikeConditionForDescriptor.equals("")) {
			notLikeConditionForDescriptor = "where " + notLikeConditionForDescriptor;
		} else {
			notLikeConditionForDescriptor += " where ID like '%a%'";
		}
		if (!notLikeConditionForRecipe.equals("")) {
			notLikeConditionForRecipe = "where " + notLikeConditionForRecipe;
		} else {
			notLikeConditionForRecipe += " where ID like '%a%'";
		}

		Map map = new HashMap();

		map.put("INGREDIENT_LIKE", likeConditionForIngredient);
		map.put("FOOD_LIKE", likeConditionForFood);
		map.put("DESCRIPTOR_LIKE", likeConditionForDescriptor);
		map.put("RECIPE_LIKE", likeConditionForRecipe);

		map.put("INGREDIENT_NOT_LIKE", notLikeConditionForIngredient);
		map.put("FOOD_NOT_LIKE", notLikeConditionForFood);
		map.put("DESCRIPTOR_NOT_LIKE", notLikeConditionForDescriptor);
		map.put("RECIPE_NOT_LIKE", notLikeConditionForRecipe);

		map.put("RANK", rank);

		// Empty names fall back to the match-all pattern "%".
		chapterName = StringUtil.escape(chapterName);
		if (chapterName.isEmpty()) {
			chapterName = "%";
		}

		cookBookName = StringUtil.escape(cookBookName);
		if (cookBookName.isEmpty()) {
			cookBookName = "%";
		}

		map.put("CHAPTER_NAME", chapterName);
		map.put("COOKBOOK_NAME", cookBookName);

		map.put("PREP_TIME", prepTime);
		map.put("COOK_TIME", cookTime);
		try {

			// a time of 100000 means the time criterion is not set
			if (prepTime != 100000 && cookTime != 100000) {
				// Dispatch on the times is the same as in the first overload, with 100000 meaning
				// unset.
				return recipeDao.selectRecipesCookAndPrepTimeNotEmpty(map, searchPhotos, titleOnly);
			} else if (prepTime != 100000) {
				return recipeDao.selectRecipesPrepTimeNotEmpty(map, searchPhotos, titleOnly);
			} else if (cookTime != 100000) {
				return recipeDao.selectRecipesCookTimeNotEmpty(map, searchPhotos, titleOnly);
			} else {
				return recipeDao.selectRecipes(map, searchPhotos, titleOnly);
			}

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Return the maximum display order set for the recipes under the given {@link Folder} Id.
	 * 
	 * @param parentId
	 *            {@link Folder} Id.
	 * @return maximum display order.
	 */
	@Override
	public double getMaxDisplayOrder(long parentId) {
		try {

			return recipeDescriptorDao.selectMaxDisplayOrder(parentId);

		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * set the given display order for the given recipe.
	 * 
	 * @param dispOrd
	 *            a double value.
	 * @param recipe
	 *            {@link RecipeDescriptor}
	 * @return the number of recipes rows updated.
	 */
	@Override
	public int updateDisplayOrderForRecipe(double dispOrd, RecipeDescriptor recipe, SyncOption syncOption) {
		try {

			if (syncOption == null) {
				syncOption = SyncOption.SYNC;
			}

			// Only the display order is written. With SYNC or null, a CREATE_UPDATE event is
			// recorded for the recipe object passed in.
			int result = recipeDescriptorDao.updateDisplayOrderForRecipe(dispOrd, recipe.getId());

			if (SyncOption.SYNC == syncOption) {
				syncService.createUpSyncEvent(recipe, SyncAction.CREATE_UPDATE);
			}

			return result;

		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public RecipeDescriptor findRecipesNameForGivenChapterId(String recipName, long chapterId) {
		try {

			return recipeDescriptorDao.selectRecipeByNameAndChapterId(recipName, chapterId);

		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * @return the number of recipes created.
	 */
	@Override
	public int getNumberOfRecipesCreated() {
		// Counts since the last clearNumberOfRecipesCreated call, summed over all instances
		// because the field is static.
		return noOfRecipesCreated;
	}

	/**
	 * Clear the number of recipes counter.
	 */
	@Override
	public void clearNumberOfRecipesCreated() {
		noOfRecipesCreated = 0;

	}

	@Override
	public int getNumberOfTrialRecipesCreated() {

		return noOfTrialRecipesCreated;
	}

	@Override
	public void setNumberOfTrialRecipesCreated(int val) {
		// Overwrites the trial counter rather than adding to it; no other method in this class
		// changes it.
		noOfTrialRecipesCreated = val;

	}

	@Override
	public int getNumberOfRecipesDeleted() {
		return noOfRecipesDeleted;

	}

	@Override
	public void incrementRecipesDeleted(int val) {

		// Adds val to the deleted count, so a negative val lowers it.
		noOfRecipesDeleted += val;

	}

	/**
	 * @return the number of temp recipes.
	 */
	@Override
	public int findTempRecipesCount() {
		try {

			return recipeDao.selectTempRecipesCount();

		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * @param id
	 *            cookbook id
	 * @return {@link List} of {@link RecipeDescriptor} for the given cookbook.
	 */
	@Override
	public List<RecipeDescriptor> getAllRecipesOfCookbook(long id) {
		try {

			return recipeDescriptorDao.selectAllRecipesInCookbook(id);

		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public int updateEmptyPrepTime() {
		try {

			return recipeDao.selectEmptyPrepTime();

		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public int updateEmptyCookTime() {
		try {

			return recipeDao.updateEmptyCookTime();

		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public int updateEmptyYield() {
		try {

			return recipeDao.updateEmptyYield();

		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public RecipeDescriptor findRecipeDescriptorByUuid(String uuid) {
		try {

			return recipeDescriptorDao.selectRecipeDescriptorByUuid(uuid);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);

		}
	}

	@Override
	public List<Long> searchCategories(Map mapVal) {
		try {

			// The search methods from here on pass the caller's map or id string straight to the
			// matching DAO query; they build no conditions themselves.
			return recipeDao.searchCategories(mapVal);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);

		}
	}

	@Override
	public List<Long> searchChaptersAndCookBooks(Map mapVal) {
		try {

			return recipeDao.searchChaptersAndCookBooks(mapVal);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);

		}
	}

	@Override
	public List<Long> searchDescriptorLikes(Map mapVal) {
		try {

			return recipeDao.searchDescriptorLikes(mapVal);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);

		}
	}

	@Override
	public List<Long> searchDescriptorNotLikes(Map mapVal) {
		try {

			return recipeDao.searchDescriptorNotLikes(mapVal);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);

		}
	}

	@Override
	public List<Long> searchDescriptorsInIds(String value) {
		try {

			return recipeDao.searchDescriptorsInIds(value);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);

		}

	}

	@Override
	public List<Long> searchIngredientFoodLikes(Map mapVal) {
		try {

			return recipeDao.searchIngredientFoodLikes(mapVal);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public List<Long> searchIngredientFoodNotLikes(Map mapVal) {
		try {

			return recipeDao.searchIngredientFoodNotLikes(mapVal);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public List<Long> searchIngredientLikes(Map mapVal) {
		try {

			return recipeDao.searchIngredientLikes(mapVal);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public List<Long> searchIngredientNotLikes(Map mapVal) {
		try {

			return recipeDao.searchIngredientNotLikes(mapVal);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public List<Long> searchPrepTimeAndCookTimeWithNoCriteria(Map mapVal) {
		try {

			return recipeDao.searchPrepTimeAndCookTimeWithNoCriteria(mapVal);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public List<RecipeDescriptor> searchRecipeDescriptorsInIds(String value) {
		try {

			return recipeDao.searchRecipeDescriptorsInIds(value);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public List<Long> searchRecipeLikes(Map mapVal) {
		try {

			return recipeDao.searchRecipeLikes(mapVal);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public List<Long> searchRecipeNotLikes(Map mapVal) {
		try {

			return recipeDao.searchRecipeNotLikes(mapVal);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public List<Long> searchRecipeRanks(Map mapVal) {
		try {

			return recipeDao.searchRecipeRanks(mapVal);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public List<Long> searchRecipeNullRanks(Map mapVal) {
		try {

			return recipeDao.searchRecipeNullRanks(mapVal);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public List<Long> searchAnyPrepTimeCookTime(Map mapVal) {
		try {

			return recipeDao.searchAnyPrepTimeCookTime(mapVal);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public List<Long> searchCookTime(Map mapVal) {
		try {

			return recipeDao.searchCookTime(mapVal);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public List<Long> searchPhotos(Map mapVal) {
		try {

			return recipeDao.searchPhotos(mapVal);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public List<Long> searchPrepTime(Map mapVal) {
		try {

			return recipeDao.searchPrepTime(mapVal);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public int selectRecipesCount() {
		try {

			return recipeDao.selectRecipesCount();

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * common method to delete the media files.
	 * 
	 * @param persistable
	 * @param type
	 *            Recipe module value
	 * 
	 * @param syncOption
	 * 
	 * @throws SQLException
	 */
	private void deleteMedia(Persistable persistable, Long type, SyncOption syncOption) throws SQLException {
		// Looks up one image, one audio and one video item for the owner id and type, and deletes
		// each one found. With SYNC, each deletion records a DELETE event carrying the media
		// object. No null default is applied here; deleteRecipe supplies one before calling.
		Media media;
		media = mediaDao.getImage(persistable.getId(), type);
		if (media != null) {
			mediaDao.deleteMedia(media.getId());
			if (SyncOption.SYNC == syncOption) {
				syncService.createUpSyncEvent(media, SyncAction.DELETE);
			}
		}
		media = mediaDao.getAudio(persistable.getId(), type);
		if (media != null) {
			mediaDao.deleteMedia(media.getId());
			if (SyncOption.SYNC == syncOption) {
				syncService.createUpSyncEvent(media, SyncAction.DELETE);
			}
		}
		media = mediaDao.getVideo(persistable.getId(), type);
		if (media != null) {
			mediaDao.deleteMedia(media.getId());
			if (SyncOption.SYNC == syncOption) {
				syncService.createUpSyncEvent(media, SyncAction.DELETE);
			}
		}
	}

	/**
	 * Common method to delete the media files for import/sync.
	 * 
	 * @param persistable
	 * @param type
	 *            Recipe module value.
	 * @throws SQLException
	 */
	private void deleteSyncMedia(Persistable persistable, Long type) throws SQLException {
		Media media;
		// Makes the same three lookups as deleteMedia. For each deleted item, the pending MEDIA
		// sync events are removed by uuid instead of a new event being recorded.
		media = mediaDao.getImage(persistable.getId(), type);
		if (media != null) {
			mediaDao.deleteMedia(media.getId());
			syncService.removeSyncEvents(media.getUuid(), SyncModelType.MEDIA);
		}
		media = mediaDao.getAudio(persistable.getId(), type);
		if (media != null) {
			mediaDao.deleteMedia(media.getId());
			syncService.removeSyncEvents(media.getUuid(), SyncModelType.MEDIA);
		}
		media = mediaDao.getVideo(persistable.getId(), type);
		if (media != null) {
			mediaDao.deleteMedia(media.getId());
			syncService.removeSyncEvents(media.getUuid(), SyncModelType.MEDIA);
		}
	}

	@Override
	public int setRecipeShareState(RecipeDescriptor recipe, ShareState shareState, SyncOption syncOption) {
		try {

			Map map = new HashMap();
			map.put("ID", recipe.getId());
			// A null share state is stored as PRIVATE's value.
			map.put("SHARE_STATE", shareState == null ? ShareState.PRIVATE.value() : shareState.value());
			int value = recipeDescriptorDao.setRecipeShareState(map);

			// No null default here: only an explicit SYNC records the event.
			if (SyncOption.SYNC == syncOption) {
				syncService.createUpSyncEvent(recipe, SyncAction.CREATE_UPDATE);
			}
			return value;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}

	}

	@Override
	public int setRecipePublishState(RecipeDescriptor recipe, PublishState publishState, SyncOption syncOption) {
		try {

			Map map = new HashMap();
			map.put("ID", recipe.getId());
			// A null publish state is stored as PRIVATE's value. As with share state, only an
			// explicit SYNC records an event.
			map.put("PUBLISH_STATE", publishState == null ? PublishState.PRIVATE.value() : publishState.value());
			int value = recipeDescriptorDao.setRecipePublishState(map);

			if (SyncOption.SYNC == syncOption) {
				syncService.createUpSyncEvent(recipe, SyncAction.CREATE_UPDATE);
			}
			return value;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public boolean hasSharedRecipe() {
		try {

			return recipeDescriptorDao.hasSharedRecipe();

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public int updateRecipeParent(RecipeDescriptor recipe, Long newChapterId, SyncOption syncOption) {
		try {

			// Moves the recipe to newChapterId. Only an explicit SYNC records a CREATE_UPDATE
			// event.
			int value = recipeDescriptorDao.updateRecipeParent(recipe.getId(), newChapterId);

			if (SyncOption.SYNC == syncOption) {
				syncService.createUpSyncEvent(recipe, SyncAction.CREATE_UPDATE);
			}
			return value;

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Recipe findRecipeWithInstructions(String filter, long folderId) {
		try {

			return recipeDao.findRecipeWithInstructions(filter, folderId);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Recipe findRecipeByExternalId(String externalId, long folderId) {
		try {

			return recipeDao.findRecipeByExternalId(externalId, folderId);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public RecipeDescriptor findRecipeDescriptorByExternalId(String externalId) {
		try {

			return recipeDescriptorDao.findRecipeDescriptorByExternalId(externalId);

		} catch (SQLException e) {

			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public List<RecipeDescriptor> searchRecipesForExactIngredient(Ingredient ingredient, List<RecipeDescriptor> parents) {
		try {
			// With a non-empty parents list, only those recipes' ids go to the ingredient service,
			// and the results are mapped back to the given descriptor objects. With null or empty
			// parents, an empty id list is passed and each returned id is loaded from the
			// database.
			List<Long> parentIds = new ArrayList<>();
			if (parents != null) {
				for (RecipeDescriptor parent : parents) {
					parentIds.add(parent.getId());
				}
			}
			List<Long> selectedIds = ingredientService.findParentsWithIngredient(ingredient, parentIds);
			List<RecipeDescriptor> selectedRecipes = new ArrayList<RecipeDescriptor>();
			for (Long selectedId : selectedIds) {
				if (parents != null && !parents.isEmpty()) {
					for (RecipeDescriptor recipe : parents) {
						// Result order follows the ids returned by the ingredient service. A
						// descriptor listed twice in parents is added twice.
						if (selectedId.longValue() == recipe.getId().longValue()) {
							selectedRecipes.add(recipe);
						}
					}
				} else {
					// findRecipeDescriptor turns an SQLException into a PersistenceException,
					// which the catch below rethrows unchanged.
					selectedRecipes.add(findRecipeDescriptor(selectedId));
				}
			}
			return selectedRecipes;
		} catch (PersistenceException e) {
			throw e;
		}
	}
}
