/*
 * Wraps the food, ingredient and brand persistence calls behind one service, turning each checked
 * SQLException from a DAO into a PersistenceException that keeps the message and cause. Most
 * mutating methods treat a null SyncOption as SYNC and, when syncing, queue an up-sync event with
 * SyncService after the DAO write succeeds, for the food itself or for the descriptor, recipe or
 * menu that owns the ingredient. Food writes stamp a static lastModified time that every instance
 * shares and that wasModifiedSince compares against. Brand work is handed to BrandService, and a
 * cached food list is reloaded after each food write done through the *ToDb methods. Every DAO and
 * service must be injected through its setter before the methods that use it are called.
 */
package com.taldelin.cookn.core.service.impl;

import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.Menu;
import com.taldelin.cookn.core.model.Nutrient;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.persistence.dao.FoodDao;
import com.taldelin.cookn.core.persistence.dao.IngredientDao;
import com.taldelin.cookn.core.persistence.dao.RecipeDao;
import com.taldelin.cookn.core.persistence.dao.RecipeDescriptorDao;
import com.taldelin.cookn.core.persistence.exception.PersistenceException;
import com.taldelin.cookn.core.service.BrandService;
import com.taldelin.cookn.core.service.IngredientService;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.sync.SyncAction;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of {@link IngredientService}.
 * Concerned with provisioning ingredient persistence.
 *
 */
public class IngredientServiceImpl implements IngredientService {

    private static final String NEW_ID = "NEW_ID";
    /**
     * Map key under which replaceFoodId expects the id of the food being replaced; the value is
     * read with toString and then parsed as a long.
     */
    private static final String OLD_ID = "OLD_ID";

	/**
	 * Snapshot of all food items, reloaded in full by getContents and after each add, update or
	 * delete made through the *ToDb methods.
	 */
	private List<Food> foods = null;
    private BrandService brandService = null;

    /**
     * Receives every up-sync event queued here, so it must be set before any mutating method runs
     * with the SYNC option.
     */
    private SyncService syncService;

    /**
     * Static, so one value is shared by every instance; it starts at 0 and is set to the current
     * time in milliseconds by food creation, update and deletion, by food creation inside the
     * ingredient create methods, and by replaceFoodId.
     */
    private static long lastModified;

    public SyncService getSyncService() {
        return syncService;
    }

    public void setSyncService(SyncService syncService) {
        this.syncService = syncService;
    }


    /**
     * Package-private and null until the matching setter runs; each data method calls straight
     * into one of these.
     */
    RecipeDao recipeDao;
    RecipeDescriptorDao recipeDescriptorDao;
    IngredientDao ingredientDao;
    FoodDao foodDao;


    public RecipeDao getRecipeDao() {
        return recipeDao;
    }

    public void setRecipeDao(RecipeDao recipeDao) {
        this.recipeDao = recipeDao;
    }


    public IngredientDao getIngredientDao() {
        return ingredientDao;
    }

    public void setIngredientDao(IngredientDao ingredientDao) {
        this.ingredientDao = ingredientDao;
    }

    public FoodDao getFoodDao() {
        return foodDao;
    }

    public void setFoodDao(FoodDao foodDao) {
        this.foodDao = foodDao;
    }

    private static final boolean isSyncable = false;

    public void setRecipeDescriptorDao(RecipeDescriptorDao recipeDescriptorDao) {
        this.recipeDescriptorDao = recipeDescriptorDao;
    }

    @Override
	public boolean createFoodItem(Food food, SyncOption syncOption) {
		try {
            // A null option means SYNC, and the other mutating methods that read the option use
            // the same default.
            if (syncOption == null){
                syncOption = SyncOption.SYNC;
            }
			// The generated id is only tested for null, giving the boolean result; a failing
			// insert throws before any event is queued or the timestamp moves.
			Long foodId = foodDao.createFoodItem(food);
            if (SyncOption.SYNC == syncOption) {
                syncService.createUpSyncEvent(food, SyncAction.CREATE_UPDATE);
            }
            lastModified = System.currentTimeMillis();
			return foodId != null;
		} catch (SQLException e) {
			// Only SQLException is translated, and the localized message and original cause are
			// kept so callers see the database reason.
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

    @Override
    public void addIngredient(Ingredient ingredient, RecipeDescriptor desc, SyncOption syncOption) {
        try {
            if (syncOption == null){
                syncOption = SyncOption.SYNC;
            }
            // The ingredient is tied to its owner by copying the descriptor id into parentId
            // before the insert; the id the DAO returns is not kept.
            ingredient.setParentId(desc.getId());
            ingredientDao.createIngredient(ingredient);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }


    /**
     *
     * @see com.taldelin.cookn.core.service.IngredientService#addIngredient
     */
    @Override
    public long addIngredientForImport(Ingredient ingredient, RecipeDescriptor desc, SyncOption syncOption ) {
        try {
            if (syncOption == null){
                syncOption = SyncOption.SYNC;
            }
            // Same parent linking as addIngredient, but this variant returns the new ingredient id
            // and, with SYNC, queues CREATE_UPDATE for the owning descriptor rather than for the
            // ingredient.
            ingredient.setParentId(desc.getId());
            long ingId = ingredientDao.createIngredient(ingredient);
            if (SyncOption.SYNC == syncOption) {
                syncService.createUpSyncEvent(desc, SyncAction.CREATE_UPDATE);
            }
            return ingId;
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    /**
     *
     * @see com.taldelin.cookn.core.service.IngredientService#createIngredient
     */
    @Override
	public long createIngredient(Ingredient ingredient, Menu menu, SyncOption syncOption) {
		try {
            if (syncOption == null){
                syncOption = SyncOption.SYNC;
            }
			long ingId = ingredientDao.createIngredient(ingredient);
			// After the ingredient row is inserted, its food link is written in a second update: a
			// food that already has an id is linked directly, while a food without one is inserted
			// first and its generated id is used.
			if (ingredient.getFood()!= null) {
				Food food = ingredient.getFood();
				if(food.getId() != null){
					ingredientDao.updateIngredientFoodId(ingId, food.getId());
				}else {
					long foodId = foodDao.createFoodItem(food);
                    // Only the branch that inserts a food moves the timestamp, since linking an
                    // existing food leaves the food table as it was.
                    lastModified = System.currentTimeMillis();
					ingredientDao.updateIngredientFoodId(ingId, foodId);
				}
			}
			return ingId;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

    @Override
    public long createIngredientImport(Ingredient ingredient, Menu menu, SyncOption syncOption) {
        try {
            if (syncOption == null){
                syncOption = SyncOption.SYNC;
            }
            long ingId = ingredientDao.createIngredient(ingredient);
            if (ingredient.getFood()!= null) {
                Food food = ingredient.getFood();
                if(food.getId() != null){
                    ingredientDao.updateIngredientFoodId(ingId, food.getId());
                }else {
                    long foodId = foodDao.createFoodItem(food);
                    lastModified = System.currentTimeMillis();
                    ingredientDao.updateIngredientFoodId(ingId, foodId);
                }
            }
            // Unlike createIngredient, this variant queues a CREATE_UPDATE for the menu once the
            // ingredient and its food link are both written.
            if (SyncOption.SYNC == syncOption) {
                syncService.createUpSyncEvent(menu, SyncAction.CREATE_UPDATE);
            }
            return ingId;
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
	public int deleteFoodItem(Food food, SyncOption syncOption) {
		try {
            if (syncOption == null){
                syncOption = SyncOption.SYNC;
            }
            // The timestamp is moved before the delete runs, so it changes even when the DAO call
            // then throws.
            lastModified = System.currentTimeMillis();
            int result = foodDao.deleteFoodItem(food.getId());
            if (SyncOption.SYNC == syncOption) {
                syncService.createUpSyncEvent(food, SyncAction.DELETE);
            }
			return result;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

    @Override
	public int deleteIngredient(long id, SyncOption syncOption) {
		try {
            if (syncOption == null){
                syncOption = SyncOption.SYNC;
            }
            // The parent is read before the delete because the lookup goes through the ingredient
            // id being removed; a null parent means no event is queued.
            Descriptor parent = findIngredientParentById(id);
			int result = ingredientDao.deleteIngredient(id);
            // With SYNC and a known parent, the owning descriptor gets the CREATE_UPDATE event
            // instead of the deleted ingredient.
            if (SyncOption.SYNC == syncOption && parent != null) {
                if (parent.getType().intValue() == 4){
                    syncService.createUpSyncEvent(parent, SyncAction.CREATE_UPDATE);
                }
                else {
                    syncService.createUpSyncEvent(parent, SyncAction.CREATE_UPDATE);
                }
            }
			return result;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

    /* (non-Javadoc)
         * @see com.taldelin.cookn.core.service.IngredientService#getAllFoodItems()
         */
    @Override
	public List<Food> getAllFoodItems() {
		try {
			// Read-only lookups like this one pass straight to the DAO and neither queue an event
			// nor touch the timestamp; only the exception type is translated.
			return foodDao.getAllFoodItems();
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

    @Override
    public List<Food> getAllDuplicateFoodItems() {
        try {
            return foodDao.getAllDuplicateFoodItems();
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public List<Food> getAllFoodItemsOrderedByFrequency() {
        try {
            return foodDao.getAllFoodItemsOrderedByFrequency();
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Set<Ingredient> getAllIngredients() {
        try {
            return ingredientDao.getAllIngredients();
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
	public Set<Ingredient> getAllIngredientsForRecipe(long recipeId) {

		try {
			return ingredientDao.getAllIngredientsForRecipe(recipeId);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

    /* (non-Javadoc)
         * @see com.taldelin.cookn.core.service.IngredientService#getFoodItem(long)
         */
    @Override
	public Food getFoodItem(long id) {
		try {
			return foodDao.getFoodItem(id);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

    /* (non-Javadoc)
         * @see com.taldelin.cookn.core.service.IngredientService#getIngredient(long)
         */
    @Override
	public Ingredient getIngredient(long id) {
		try {
			return ingredientDao.getIngredient(id);
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

    @Override
	public int setPreferredBrandForFood(long brandId, Food food, SyncOption syncOption) {
		try {
            if (syncOption == null){
                syncOption = SyncOption.SYNC;
            }
			// The preference is stored against food.getId(), so the food must already be
			// persisted; with SYNC the event is queued for the food itself.
			int result = foodDao.setPreferredBrandForFood(brandId, food.getId());
            if (SyncOption.SYNC == syncOption) {
                syncService.createUpSyncEvent(food, SyncAction.CREATE_UPDATE);
            }
			return result;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

    @Override
	public int removePreferredBrandForFood(Food food, SyncOption syncOption) {
		try {
            if (syncOption == null){
                syncOption = SyncOption.SYNC;
            }
			// Mirrors setPreferredBrandForFood, clearing the preference by food id and queuing the
			// same CREATE_UPDATE event for the food.
			int result = foodDao.removePreferredBrandForFood(food.getId());
            if (SyncOption.SYNC == syncOption) {
                syncService.createUpSyncEvent(food, SyncAction.CREATE_UPDATE);
            }
			return result;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

    @Override
	public int setPreferredBrandForIngredient(long brandId, long ingId, SyncOption syncOption) {
		try {
            if (syncOption == null){
                syncOption = SyncOption.SYNC;
            }
            // The parent is read before the update. If the parent is null, no sync event is sent.
            Descriptor parent = findIngredientParentById(ingId);
			// The DAO result is returned as is, whether or not a parent was found and an event
			// queued.
			int result = ingredientDao.setPreferredBrandForIngredient(brandId, ingId);
            if (SyncOption.SYNC == syncOption && parent != null) {
                if (parent.getType().intValue() == 4){
                    syncService.createUpSyncEvent(parent, SyncAction.CREATE_UPDATE);
                }
                else {
                    syncService.createUpSyncEvent(parent, SyncAction.CREATE_UPDATE);
                }
            }
			return result;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

    @Override
	public int updateFoodItem(Food food, SyncOption syncOption) {
		try {
            if (syncOption == null){
                syncOption = SyncOption.SYNC;
            }
            // As in deleteFoodItem, the timestamp is set before the DAO call, so a failed update
            // still counts as a modification for wasModifiedSince.
            lastModified = System.currentTimeMillis();
			int result = foodDao.updateFoodItem(food);
            if (SyncOption.SYNC == syncOption) {
                syncService.createUpSyncEvent(food, SyncAction.CREATE_UPDATE);
            }
			return result;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

    @Override
	public int updateIngredient(Ingredient ing, SyncOption syncOption) {
		try {
            if (syncOption == null){
                syncOption = SyncOption.SYNC;
            }
            // Writes only the ingredient row; neither the timestamp nor any sync event changes
            // here, unlike updateIngredientMetric.
            int result =  ingredientDao.updateIngredient(ing);
			return result;
		} catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Object[] getContents() {
        // Reloads every food on each call, caches the list in foods and returns it as an Object
        // array; an empty table gives an empty array.
        foods = this.getAllFoodItems();
        return foods.toArray();
	}

    @Override
    public void initialize() {
       // Assigns brandService from its own getter, so it keeps whatever setBrandService supplied;
       // the setter must run first or brand methods see null.
       brandService = getBrandService();
    }


    @Override
    public void addFoodToDb(Food food, SyncOption syncOption) {
        createFoodItem(food, syncOption);
        // The cache is reloaded only after the write returns; if the write throws a
        // PersistenceException, foods keeps its earlier contents.
        foods = this.getAllFoodItems();
    }

    @Override
    public void updateFoodToDb(Food food, SyncOption syncOption) {
        updateFoodItem(food, syncOption);
        foods = this.getAllFoodItems();
    }

	@Override
	public void deleteFoodInDb(Food food, SyncOption syncOption) {
        deleteFoodItem(food, syncOption);
		foods = this.getAllFoodItems();
	}

    @Override
    public long insertBrandInDb(Brand brand, SyncOption syncOption) {
        // The id from createBrand is stored back on the brand before any nutrient is created,
        // since createNutrient receives that brand.
        long brandId = brandService.createBrand(brand, syncOption);
        brand.setId(brandId);
        List<Nutrient> nutrients = new ArrayList<Nutrient>();

        // Creates one nutrient for each type id from 1 to 15, each with quantity string "0", so a
        // new brand starts with 15 zero-valued nutrients created with the same syncOption.
        for (int i = 1; i <= 15; i++) {
            Nutrient nutrient = new Nutrient();
            nutrient.setType(brandService.findNutrientTypeByID(i));
            nutrient.setQuantityString("0");
            nutrients.add(nutrient);
            brandService.createNutrient(nutrient, brand, syncOption);
        }
        return brandId;
    }

    @Override
    public Brand getBrandById(long id) {
         // Brand lookups go through BrandService, whose methods throw no checked SQLException, so
         // no translation is needed here.
         return brandService.findBrand(id);

    }

    @Override
    public Set<Brand> getAllBrandsFromDb(String filter) {
         // Runs the same name query as getBrandsByName, passing the filter through as the name.
         return brandService.findAllBrandsByName(filter);
    }

    @Override
    public Set<Brand> getBrandsByName(String name) {
        return brandService.findAllBrandsByName(name);
    }

    @Override
    public Set<Brand> getBrandsByNameRemoveDup(String name, String id) {
        return brandService.findAllBrandsByNameRemoveDup(name, id);
    }

    @Override
    public void upsertBrand(Food food, Brand brand, SyncOption syncOption) {

        // The brand is linked only when findBrandByFoodIdBrandId returns null, so repeating the
        // call with the same food and brand adds one link; an existing link is left as it is.
        Brand existingbrand = brandService.findBrandByFoodIdBrandId(food.getId(), brand.getId());
        if (existingbrand == null) {
            brandService.addBrandToFood(food, brand.getId(), syncOption);
        }

    }

    @Override
    public void upsertBrand(Brand brand, long foodId, SyncOption syncOption) {
        // Unlike the Food overload, this one does not look for an existing link first; it loads
        // the food by id and adds the brand directly.
        brandService.addBrandToFood(getFoodItem(foodId), brand.getId(), syncOption);
    }

    @Override
    public void deleteBrandFromFood(Food food, long brandId, SyncOption syncOption) {
        brandService.removeBrandFromFood(food, brandId, syncOption);
    }

    public BrandService getBrandService() {
        return brandService;
    }

    public void setBrandService(BrandService brandService) {
        this.brandService = brandService;
    }

    @Override
    public List<Food> findFoodByName(String filter) {
        try {
            List<Food> results = foodDao.findFoodByName(filter);
            return results;
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public List<Food> findFoodByPluralName(String filter) {
        try {
            return foodDao.findFoodByPluralName(filter);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public int deleteIngredientsOfRecipeId(RecipeDescriptor desc, SyncOption syncOption) {
        try {
            if (syncOption == null) {
                syncOption = SyncOption.SYNC;
            }
            // Deletes the ingredients whose parent is this descriptor's id, then with SYNC queues
            // one DELETE event for the descriptor rather than one event per ingredient.
            int result = ingredientDao.deleteIngredientsOfRecipeId(desc.getId());
            if (SyncOption.SYNC == syncOption) {
                syncService.createUpSyncEvent(desc, SyncAction.DELETE);
            }

            return result;
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public List<Ingredient> selectIngredientsWithRecipeId(long id) {
        try {
            List<Ingredient> result = ingredientDao.selectIngredientsWithRecipeId(id);
            return result;
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public int deleteIngredientsByRecipeId(RecipeDescriptor desc, SyncOption syncOption) {
        try {
       // Deletes by descriptor id through a different DAO method; it neither defaults nor reads
       // the sync option and queues no event.
       int result = ingredientDao.deleteIngredientsByRecipeId(desc.getId());
            return result;
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public List<Food> findFoodOrderedByFrequency(String filter) {
        try {
            return foodDao.findFoodOrderedByFrequency(filter);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Set<Ingredient> findIngredientsByFoodId(long foodId) {
        try {
            return ingredientDao.findIngredientsByFoodId(foodId);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public boolean wasModifiedSince(long time) {
        // The comparison is inclusive against the shared timestamp: with lastModified at 1000,
        // times of 999 or 1000 give true and 1001 gives false. Before any food write lastModified
        // is 0, so only times of 0 or less give true.
        if(time <= lastModified ){
            return  true;
        }else{
            return false;
        }
    }

    @Override
    public List<Food> searchFoodByName(String filter) {
        try {
            return foodDao.searchFoodByName(filter);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public long findIngredientsByUnitId(long unitId) {
        try {
            return ingredientDao.findIngredientsByUnitId(unitId);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Descriptor findIngredientParentById(long id) {
        try {
            // Used by deleteIngredient and setPreferredBrandForIngredient to find who gets the
            // sync event; a null result makes those methods skip the event.
            return ingredientDao.findIngredientParentById(id);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }


    @Override
    public Descriptor findIngredientParentByParentId(long id) {
        try {
            return ingredientDao.findIngredientParentByParentId(id);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public int replaceFoodId(Map map, SyncOption syncOption ) {
        try {
            if(syncOption == null){
                syncOption = SyncOption.SYNC;
            }
            // Set before any lookup or write, so the timestamp moves even if parsing the map or
            // the DAO call fails.
            lastModified = System.currentTimeMillis();
            // A missing OLD_ID entry throws NullPointerException on toString and a non-numeric
            // value throws NumberFormatException; neither is wrapped. The descriptors are found by
            // the old food id before the replace runs, and these are the ones that get events.
            List<Descriptor> descs =  findDescriptorsByFoodId(Long.parseLong(map.get(OLD_ID).toString()));
            int result = ingredientDao.replaceFoodId(map);
            if(SyncOption.SYNC == syncOption ){
                // Each descriptor found gets a CREATE_UPDATE event; if none are found the DAO
                // result is still returned.
                for(Descriptor descriptor: descs){
                    if (descriptor.getType().intValue() == 4){
                        syncService.createUpSyncEvent(descriptor, SyncAction.CREATE_UPDATE);

                    }
                    else {
                        syncService.createUpSyncEvent(descriptor, SyncAction.CREATE_UPDATE);
                    }

                }
            }
            return result;
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Long findFoodIdByUuid(String uuid) {
        try {
            return foodDao.findFoodIdByUuid(uuid);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Food findFoodByUuid(String uuid) {
        try {
            return foodDao.selectFoodByUuid(uuid);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }


    @Override
    public List<Descriptor> findDescriptorsByFoodId(long id) {
        try {
            return foodDao.findDescriptorsByFoodId(id);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public int selectIngredientsCount() {
        try {
            return ingredientDao.selectIngredientsCount();
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public int selectFoodsCount() {
        try {
            return foodDao.selectFoodsCount();
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }


    @Override
    public int getInvalidFoodsCount() {
        try {
            return foodDao.getInvalidFoodsCount();
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public List<Long> selectInvalidFoods() {
        try{
            return foodDao.selectInvalidFoods();
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }

    }

    @Override
    public int updateIngredientMetric(Ingredient ing, Recipe recipe, SyncOption syncOption) {
                try {
            if (syncOption == null){
                syncOption = SyncOption.SYNC;
            }
            // Same row update as updateIngredient, but with SYNC the recipe passed in gets the
            // CREATE_UPDATE event; it is not checked against the ingredient's actual parent.
            int result =  ingredientDao.updateIngredient(ing);
             if (SyncOption.SYNC == syncOption) {
                 syncService.createUpSyncEvent(recipe, SyncAction.CREATE_UPDATE);
             }
            return result;
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public List<Ingredient> findIngredientsWithUnit(Long id) throws PersistenceException {
        try {
            return ingredientDao.findIngredientsWithUnit(id);
        }catch (SQLException ex){
            throw new PersistenceException(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public List<Long> findParentsWithIngredient(Ingredient ingredient, List<Long> parentIds) throws PersistenceException{
        // Each optional part of the ingredient becomes a value or null, and a null turns into an
        // IS NULL test below, so a match needs the stored column to be null too rather than any
        // value.
        String qty = ingredient.getAmount() != null ? ingredient.getAmount().getQuantityString() : null;
        Long unit = ingredient.getAmount() != null && ingredient.getAmount().getUnit() != null ? ingredient.getAmount().getUnit().getId() : null;
        String prefix = ingredient.getPreQualifier() ;
        String suffix = ingredient.getPostQualifier();
        Long food = ingredient.getFood() != null ? ingredient.getFood().getId() : null;
        Long embeddedId = ingredient.getRecipeDescriptor() != null ? ingredient.getRecipeDescriptor().getId() : null;
        Long brandId = ingredient.getBrand() != null ? ingredient.getBrand().getId() : null;

        // Builds " (7,12)" from ids [7, 12]: the first id opens the parenthesis and later ids are
        // comma-prefixed. An empty list leaves the builder empty, so the PARENT_ID filter is
        // skipped, and a null list throws NullPointerException.
        StringBuilder inClauseBuilder = new StringBuilder();
        for (Long parentId : parentIds) {
            if(!inClauseBuilder.toString().isEmpty()){
                inClauseBuilder.append(",");
            }else{
                inClauseBuilder.append(" (");
            }
            inClauseBuilder.append(parentId);
        }
        if(!inClauseBuilder.toString().isEmpty()){
            inClauseBuilder.append(")");
        }

        String inClause = inClauseBuilder.toString();

        StringBuilder conditionClause = new StringBuilder();

        // text values are embedded as SQL literals, so single quotes are doubled
        conditionClause.append(" where ");
        // Within a MessageFormat pattern, two single quotes print one, so qty "2" gives
        // AMOUNT_QTY_STRING like '2'; the text is compared with LIKE, so % and _ inside it act as
        // wildcards.
        conditionClause.append(qty == null ? "AMOUNT_QTY_STRING is null" : MessageFormat.format("AMOUNT_QTY_STRING like ''{0}''", qty.replace("'", "''")));
        conditionClause.append(" and ");
        // The {0,number,#} format prints the id without grouping separators or decimals, so 12345
        // appears as 12345 rather than 12,345 and remains a valid SQL number.
        conditionClause.append(unit == null ? "AMOUNT_UNIT is null" : MessageFormat.format("AMOUNT_UNIT = {0,number,#}", unit));
        conditionClause.append(" and ");
        conditionClause.append(prefix == null ? "PRE_QUALIFIER is null" : MessageFormat.format("PRE_QUALIFIER like ''{0}''", prefix.replace("'", "''")));
        conditionClause.append(" and ");
        conditionClause.append(suffix == null ? "POST_QUALIFIER is null" : MessageFormat.format("POST_QUALIFIER like ''{0}''", suffix.replace("'", "''")));
        conditionClause.append(" and ");
        conditionClause.append(food == null ? "INGREDIENT_FOOD_ID is null" : MessageFormat.format("INGREDIENT_FOOD_ID = {0,number,#}", food));
        conditionClause.append(" and ");
        conditionClause.append(embeddedId == null ? "INGREDIENT_RECIPE_ID is null" : MessageFormat.format("INGREDIENT_RECIPE_ID = {0,number,#}", embeddedId));
        conditionClause.append(" and ");
        conditionClause.append(brandId == null ? "BRAND_ID is null" : MessageFormat.format("BRAND_ID = {0,number,#}", brandId));

        StringBuilder whereClause = new StringBuilder();

        whereClause.append(conditionClause.toString());
        // The null test can never be true, because toString does not return null; only the empty
        // case skips the filter. A full clause ends as, for example, "... and BRAND_ID is null and
        // PARENT_ID in  (7,12)".
        if(inClause != null && !inClause.isEmpty()){
            whereClause.append(" and PARENT_ID in ").append(inClause.toCharArray());
        }

        try {
            // The DAO receives the whole condition text, starting with " where ", and its list of
            // ids is returned unchanged.
            return ingredientDao.findParentsWithIngredient(whereClause.toString());
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }
}
