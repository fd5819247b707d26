/*
 * Converts Recipe models to and from the JSON used for sync, implementing JsonSerialization for
 * recipes. When writing, toJsonObject builds a {"recipe": {...}} envelope, and serialize and
 * serializeAll turn it into text. Units, foods, brands and embedded recipes are written as uuid
 * references, while categories and the parent folder carry a few extra fields. When reading,
 * deserialize parses the text and fromJson rebuilds the recipe, resolving each uuid through
 * services from ServiceFactory and dropping references that match nothing locally. Reading has
 * side effects: it may create a descriptor for an unknown embedded recipe, and it deletes a
 * pending upsync event for a recipe that already exists.
 */
package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.core.json.JsonArray;
import com.taldelin.cookn.core.json.JsonException;
import com.taldelin.cookn.core.json.JsonObject;
import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Category;
import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.DescriptorType;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.PublishState;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.ShareState;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.service.BrandService;
import com.taldelin.cookn.core.service.CategoryService;
import com.taldelin.cookn.core.service.FolderService;
import com.taldelin.cookn.core.service.IngredientService;
import com.taldelin.cookn.core.service.RecipeService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.service.UnitsService;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.model.SyncEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.math.Fraction;

public class RecipeJsonSerialization implements JsonSerialization<Recipe>{
	
	/**
	 * Initializer
	 */
	public RecipeJsonSerialization () {}
	
	/**
	 * Serializes Model instance into it's relative JSON representation
	 */
	public String serialize(Recipe type) {
		// A null recipe is a caller error and throws, but a JsonException from toJson is not
		// rethrown, so callers must treat a null return as a failed serialization.
		if (type == null) {
			throw new IllegalArgumentException("Cannot serialize a null Model instance.");
		}
		try {
			return toJson(type);
		} catch (JsonException e) {
			return null;
		}
	}

	/**
	 * Serializes all selected model instances into their corresponding JSON
	 * representation 
	 */
	public String serializeAll(Collection<Recipe> collection) {
		// Unlike serialize, failures here throw IllegalArgumentException, both for a null
		// collection up front and for any JsonException raised while building the array.
		if (collection == null) {
			throw new IllegalArgumentException("Cannot serialize a null collection.");
		}
		//to make sure all is of corresponding types
		for (Recipe modelInstance : collection) {
			if ((modelInstance != null) && !(modelInstance instanceof Recipe)) {
				throw new IllegalArgumentException(
						new StringBuilder("Cannot serialize collection of Model instances containing type ")
						.append(modelInstance.getClass().getSimpleName())
						.toString()
					);
			}
		}
		try {
			JsonArray array = new JsonArray();
			for (Recipe model : collection) {
				// Null elements stay in place as JSON null, so the array keeps the collection's
				// length and order; for example [r1, null] gives [{"recipe":...}, null].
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
	 * Deserializes the JSON string parameter into it's corresponding model
	 * instance representation (Ex. JSON representation of Food to Food) 
	 */
	public Recipe deserialize(String json) {
		// Malformed text, or a JsonException from fromJson, yields null instead of an exception.
		try{ 
			JsonObject jsonObject = new JsonObject(json);
			return fromJson(jsonObject);
		} catch (JsonException jex) {
			return null;
		}
	}

	/**
	 * Added to satisfy JsonSerialization interface, does nothing.
	 */
	public SyncEvent eventize(String json) {
		return null;
	}
	
	/**
	 * Converts Json representation to an Java bean of type Recipe.
	 */
	private Recipe fromJson(JsonObject json) throws JsonException {
		JsonObject recipeJson = null;
		// Accepts both the {"recipe": {...}} envelope written by toJsonObject and a bare recipe
		// object.
		if (json.has("recipe")) {
			recipeJson = json.getAsJsonObject("recipe");
		} else {
			recipeJson = json;
		}
		Recipe recipe = new Recipe();
		/* Instantiate Recipe properties */
		recipe.setUuid(recipeJson.getAsString("uuid", null));
		// The parent folder is looked up by uuid and by type, and the type defaults to null when
		// absent; a blank uuid or an unmatched descriptor leaves both parent descriptor and parent
		// id unset.
		if (recipeJson.has("parentDescriptor") && !recipeJson.isNull("parentDescriptor")) {
			JsonObject jsonObj = recipeJson.getAsJsonObject("parentDescriptor");
			String uuid = jsonObj.getAsString("uuid", null);
			Integer contentType = jsonObj.getAsInt("type", null);			
			if (uuid != null && !uuid.trim().equals("")) {
				FolderService folderService = ServiceFactory.getInstance().getFolderService();
				Descriptor descriptor = folderService.findDescriptorByUuidAndType(uuid, contentType);
				if (descriptor != null) {
					recipe.setParentDescriptor(descriptor);
					recipe.setParentId(descriptor.getId());
				}
			}
		}
		recipe.setTitle(recipeJson.getAsString("title", null));
		if (recipe.getTitle() != null && recipe.getTitle().trim().equals("")) {
		}
		recipe.setDescription(recipeJson.getAsString("description", null));
		// displayOrdinal wins when present; otherwise the integer displayOrder is widened to a
		// double with a default of 0, so displayOrder 3 becomes 3.0 and a recipe with neither key
		// gets 0.0.
		if (recipeJson.has("displayOrdinal")) {
			recipe.setDisplayOrdinal(recipeJson.getAsDouble("displayOrdinal", Double.valueOf(0)));
		} else {
			Integer displayOrder = recipeJson.getAsInt("displayOrder", 0);
			if (displayOrder != null) {
				recipe.setDisplayOrdinal(displayOrder.doubleValue());
			}
		}
		// Share and publish states are set only when their keys exist, and the integers are mapped
		// back through forValue to match the value() calls in toJsonObject.
		if (recipeJson.has("shareState")) {
			recipe.setShareState(ShareState.forValue(recipeJson.getAsInt("shareState")));
		}
		if (recipeJson.has("publishState")) {
			recipe.setPublishState(PublishState.forValue(recipeJson.getAsInt("publishState")));
		}
		// A missing externalId explicitly clears the field rather than leaving it untouched.
		if (recipeJson.has("externalId")) {
			recipe.setExternalId(recipeJson.getAsString("externalId"));
		} else {
			recipe.setExternalId(null);
		}
		// Always RECIPE, whatever the JSON's own type field holds.
		recipe.setDescriptorType(DescriptorType.RECIPE);
		recipe.setInstructions(recipeJson.getAsString("instructions", null));
		recipe.setServes(recipeJson.getAsInt("serves", null));
		recipe.setYield(recipeJson.getAsString("yield", null));
		recipe.setRank(recipeJson.getAsInt("rank", null));
		recipe.setCookTime(recipeJson.getAsInt("cookTime", null));
		recipe.setCookTimeString(recipeJson.getAsString("cookTimeString", null));
		String cookTimeConvertedString = recipeJson.getAsString("cookTimeConvertedString", null);
		// The converted cook time arrives as text and is parsed into an integer, so "45" becomes
		// 45, while a non-numeric value such as "1h" becomes 0 instead of failing the whole
		// recipe; an absent value leaves the field unset.
		if (cookTimeConvertedString != null) {
			try {
				recipe.setCookTimeConvertedString(Integer.parseInt(cookTimeConvertedString));
			} catch (NumberFormatException ne) {
				//cookTimeConvertedString is not a number
				recipe.setCookTimeConvertedString(0);
			}
		}
		recipe.setPrepTime(recipeJson.getAsInt("prepTime", null));
		recipe.setPrepTimeString(recipeJson.getAsString("prepTimeString", null));
		String prepTimeConvertedString = recipeJson.getAsString("prepTimeConvertedString", null);
		// Same parsing rule as the cook time above.
		if (prepTimeConvertedString != null) {
			try {
				recipe.setPrepTimeConvertedString(Integer.parseInt(prepTimeConvertedString));
			} catch (NumberFormatException ne) {
				//prepTimeConvertedString is not a number
				recipe.setPrepTimeConvertedString(0);
			}
		}
		// Only each category's uuid is read, and the category is looked up through
		// CategoryService, with blank or unknown uuids skipped silently. An empty array leaves
		// categories untouched instead of setting an empty list.
		if (recipeJson.has("categories") && !recipeJson.isNull("categories")) {
			List<Category> categoriesList = null;
			CategoryService categoryService = ServiceFactory.getInstance().getCategoryService();
			JsonArray jsonArray = recipeJson.getAsJsonArray("categories");
			if (jsonArray != null && jsonArray.length() > 0) {
				categoriesList = new ArrayList<Category>();
				for (int i=0; i < jsonArray.length(); i++) {
					JsonObject catObject = jsonArray.getAsJsonObject(i);
					String categoryUuid = catObject.getAsString("uuid", null);
					if (categoryUuid != null && !categoryUuid.trim().equals("")) {
						Category category = categoryService.findCategoryByUuid(categoryUuid);
						if (category != null) {
							categoriesList.add(category);
						}
					}
				}
				recipe.setCategories(categoriesList);
			}
		}
		if (recipeJson.has("ingredients") && !recipeJson.isNull("ingredients")) {
			List<Ingredient> ingredientsList = null;
			JsonArray jsonArray = recipeJson.getAsJsonArray("ingredients");
			if (jsonArray != null && jsonArray.length() > 0 ) {
				// Service handles are fetched only when there is at least one ingredient to
				// rebuild.
				UnitsService unitService = ServiceFactory.getInstance().getUnitsService();
				IngredientService ingredientService = ServiceFactory.getInstance().getIngredientService();
				RecipeService recipeService = ServiceFactory.getInstance().getRecipeService();
				BrandService brandService = ServiceFactory.getInstance().getBrandService();
				ingredientsList = new ArrayList<Ingredient>();
				Ingredient ingredient = null;
				for (int i=0; i<jsonArray.length(); i++) {
					JsonObject jsonIngredient = jsonArray.getAsJsonObject(i);
					// Null array entries are skipped, so the list can be shorter than the JSON
					// array, but every non-null entry yields an ingredient even if none of its
					// references resolve.
					if (jsonIngredient != null) {
						ingredient = new Ingredient();
						if (jsonIngredient.has("amount") && !jsonIngredient.isNull("amount")) {
							JsonObject jsonAmt = jsonIngredient.getAsJsonObject("amount");
							Amount amount = new Amount();
							// The unit becomes the locally stored Unit with the same uuid; an
							// unknown or blank uuid leaves the amount without a unit.
							if (jsonAmt.has("unit") && !jsonAmt.isNull("unit")) {
								JsonObject jsonUnit = jsonAmt.getAsJsonObject("unit");
								Unit _unit = null;
								String unitUuid = jsonUnit.getAsString("uuid", null);
								if (unitUuid != null && !unitUuid.trim().equals("")) {
									_unit = unitService.findUnitByUuid(unitUuid);
									if (_unit != null) {
										amount.setUnit(_unit);
									}
								}
							}
							if (jsonAmt.has("quantity") && !jsonAmt.isNull("quantity")) {
								JsonObject jsonQty = jsonAmt.getAsJsonObject("quantity");
								int numerator = jsonQty.getAsInt("numerator", null);
								int denominator = jsonQty.getAsInt("denominator", null);
								
								try {
									// Fraction.getFraction throws ArithmeticException for a zero
									// denominator, which is caught and stored as zero; for example
									// 3/4 stays 3/4, while 1/0 becomes Fraction.ZERO.
									amount.setQuantity(Fraction.getFraction(numerator, denominator));
								} catch (Exception e) {
									amount.setQuantity(Fraction.ZERO);
								}
							}
							amount.setQuantityString(jsonAmt.getAsString("quantityString", null));
							ingredient.setAmount(amount);
						}
						ingredient.setPreQualifier(jsonIngredient.getAsString("preQualifier", null));
						ingredient.setPostQualifier(jsonIngredient.getAsString("postQualifier", null));
						// A missing ingredient order defaults to 0.
						ingredient.setDisplayOrder(jsonIngredient.getAsInt("displayOrder", 0));
						
						if (jsonIngredient.has("food") && !jsonIngredient.isNull("food")) {
							JsonObject jsonFood = jsonIngredient.getAsJsonObject("food");
							String foodUuid = jsonFood.getAsString("uuid", null);
							if (foodUuid != null && !foodUuid.trim().equals("")) {
								// Only the food's id is looked up, and the food is rebuilt as a
								// stub holding just id and uuid; it is dropped when no food
								// matches the uuid.
								Long _id = ingredientService.findFoodIdByUuid(foodUuid);
								if (_id != null) {
									Food _food = new Food();
									_food.setId(_id);
									_food.setUuid(foodUuid);
									ingredient.setFood(_food);
								}
							}
						}
						if (jsonIngredient.has("recipeDescriptor") && !jsonIngredient.isNull("recipeDescriptor")) {
							JsonObject jsonDescriptor = jsonIngredient.getAsJsonObject("recipeDescriptor");
							String uuid = jsonDescriptor.getAsString("uuid", null);
							if (uuid != null) {
								// An embedded recipe not found locally is added as a bare RECIPE
								// descriptor with SyncOption.NO_SYNC. The ingredient links to it
								// only if the add returns a recipe, whose id is then copied onto
								// the descriptor.
								RecipeDescriptor descriptor = recipeService.findRecipeDescriptorByUuid(uuid);
								if (descriptor == null) {
									//create a new recipe descriptor and associate it with this ingredient
									descriptor = new RecipeDescriptor();
									descriptor.setUuid(uuid);
									descriptor.setContentType(DescriptorType.RECIPE);
									Recipe embedded = recipeService.addRecipeDescriptor(descriptor, SyncOption.NO_SYNC);
									if (embedded != null) {
										descriptor.setId(embedded.getId());
										ingredient.setRecipeDescriptor(descriptor);
									}
								} else {
									//recipe found, associate recipe with this ingredient
									ingredient.setRecipeDescriptor(descriptor);
								}
							}
						}
						if (jsonIngredient.has("brand") && !jsonIngredient.isNull("brand")) {
							JsonObject jsonBrand = jsonIngredient.getAsJsonObject("brand");
							String brandUuid = jsonBrand.getAsString("uuid", null);
							if (brandUuid != null && !brandUuid.trim().equals("")) {
								// Brands follow the food pattern: a stub with id and uuid, or
								// nothing if the uuid is unknown.
								Long _id = brandService.findBrandIdByUuid(brandUuid);
								if (_id != null) {
									Brand _brand = new Brand();
									_brand.setId(_id);
									_brand.setUuid(brandUuid);
									ingredient.setBrand(_brand);
								}
							}
						}
						ingredientsList.add(ingredient);
					}
				}
				recipe.setIngredients(ingredientsList);
			}
		}
		// Runs after every field is read, so a JsonException earlier returns before this step.
		// When a recipe with this uuid exists, its id is copied so the result refers to that
		// stored recipe, and its pending upsync event, if any, is deleted.
		if (recipe.getUuid() != null) {
			RecipeService recipeService = ServiceFactory.getInstance().getRecipeService();
			RecipeDescriptor _recipe = recipeService.findRecipeDescriptorByUuid(recipe.getUuid());
			if (_recipe != null) {
				recipe.setId(_recipe.getId());
				SyncService syncService = ServiceFactory.getInstance().getSyncService();
				Long id = syncService.findUpSyncEventId(SyncModelType.RECIPE, _recipe.getUuid());
				if (id != null) {
					//delete the pending upsync event of this recipe
					SyncEvent event = new SyncEvent();
					event.setId(id);
					syncService.deleteSyncEvent(event);
				}
			}
		}
		return recipe;
	}
	
	/**
	 * Converts Recipe instance (and its associated properties) into a correct
	 * JSON representation
	 */
	private String toJson(Recipe src) throws JsonException {
		if (src == null) {
			return null;
		}
		JsonObject jo = toJsonObject(src);
		
		return jo.toString();
	}
	
	/**
	 * Builds the {"recipe": {...}} envelope that fromJson accepts. Each null property is left out
	 * instead of being written as JSON null, except externalId, type and uuid, which are put
	 * unconditionally.
	 */
	private JsonObject toJsonObject(Recipe recipe) throws JsonException {
		if (recipe == null) {
			return null;
		}
		JsonObject json = new JsonObject();
		JsonObject recipeJson = new JsonObject();
		
		if (recipe.getInstructions() != null) {
			recipeJson.put("instructions", recipe.getInstructions());
		}
		if(recipe.getServes() != null) {
			recipeJson.put("serves", recipe.getServes());
		}
		if (recipe.getYield() != null) {
			recipeJson.put("yield", recipe.getYield());
		}
		if (recipe.getRank() != null) {
			recipeJson.put("rank", recipe.getRank());
		}
		if (recipe.getCookTime() != null) {
			recipeJson.put("cookTime", recipe.getCookTime());
		}
		if (recipe.getCookTimeString() != null) {
			recipeJson.put("cookTimeString", recipe.getCookTimeString());
		}
		if (recipe.getCookTimeConvertedString() != null) {
			recipeJson.put("cookTimeConvertedString", recipe.getCookTimeConvertedString());
		}
		if (recipe.getPrepTime() != null) {
			recipeJson.put("prepTime", recipe.getPrepTime());
		}
		if (recipe.getPrepTimeString() != null) {
			recipeJson.put("prepTimeString", recipe.getPrepTimeString());
		}
		if (recipe.getPrepTimeConvertedString() != null) {
			recipeJson.put("prepTimeConvertedString", recipe.getPrepTimeConvertedString());
		}
		if (recipe.getCategories() != null) {
			JsonArray array = new JsonArray();
			for (Category category : recipe.getCategories()) {
				// Categories without a uuid are left out entirely; fromJson reads only the uuid
				// back and ignores title, order and type.
				if (category.getUuid() != null) {
					JsonObject categoryJson = new JsonObject();
					if (category.getTitle() != null) {
						categoryJson.put("title", category.getTitle());						
					}
					if (category.getDescription() != null) {
						categoryJson.put("description", category.getDescription());						
					}
					if (category.getDisplayOrdinal() != null) {
						categoryJson.put("displayOrdinal", category.getDisplayOrdinal());						
					}
					if (category.getDisplayOrder() != null) {
						categoryJson.put("displayOrder", category.getDisplayOrder());						
					}
					if (category.getType() != null) {
						categoryJson.put("type", category.getType());						
					}
					if (category.getUuid() != null) {
						categoryJson.put("uuid", category.getUuid());						
					}
					array.put(categoryJson);
				}
			}
			recipeJson.put("categories", array);
		}
		if (recipe.getIngredients() != null) {
			JsonArray array = new JsonArray();
			for (Ingredient ingredient : recipe.getIngredients()) {
				JsonObject ingredientJson = new JsonObject();
				if (ingredient.getAmount() != null) {
					Amount amount = ingredient.getAmount();
					JsonObject amountJson = new JsonObject();
					// Unit, food, brand and embedded recipe are written as objects holding only a
					// uuid, which match the uuid lookups fromJson performs.
					if (amount.getUnit() != null) {
						JsonObject unitJson = new JsonObject();
						unitJson.put("uuid", amount.getUnit().getUuid());
						amountJson.put("unit", unitJson);
					}
					if (amount.getQuantityString() != null) {
						amountJson.put("quantityString", amount.getQuantityString());
					}
					if (amount.getQuantity() != null) {
						JsonObject qtyJson = new JsonObject();
						// The fraction is split into parts, so 3/4 becomes
						// {"numerator":3,"denominator":4}, which fromJson hands back to
						// Fraction.getFraction.
						qtyJson.put("numerator", amount.getQuantity().getNumerator());
						qtyJson.put("denominator", amount.getQuantity().getDenominator());
						amountJson.put("quantity", qtyJson);
					}
					ingredientJson.put("amount", amountJson);
				}
				if (ingredient.getPreQualifier() != null) {
					ingredientJson.put("preQualifier", ingredient.getPreQualifier());
				}
				if (ingredient.getPostQualifier() != null) {
					ingredientJson.put("postQualifier", ingredient.getPostQualifier());
				}
				if (ingredient.getFood() != null && ingredient.getFood().getUuid() != null) {					
					JsonObject foodJson = new JsonObject();
					foodJson.put("uuid", ingredient.getFood().getUuid());
					ingredientJson.put("food", foodJson);
				}
				if (ingredient.getBrand() != null && ingredient.getBrand().getUuid() != null) {
					JsonObject brandJson = new JsonObject();
					brandJson.put("uuid", ingredient.getBrand().getUuid());
					ingredientJson.put("brand", brandJson);
				}
				if (ingredient.getRecipeDescriptor() != null && ingredient.getRecipeDescriptor().getUuid() != null) {
					JsonObject embedJson = new JsonObject();
					embedJson.put("uuid", ingredient.getRecipeDescriptor().getUuid());
					ingredientJson.put("recipeDescriptor", embedJson);
				}
				// Written for every ingredient without a null check, unlike the fields above.
				ingredientJson.put("displayOrder", ingredient.getDisplayOrder());
				array.put(ingredientJson);
			}
			recipeJson.put("ingredients", array);
		}
		if (recipe.getTitle() != null) {
			recipeJson.put("title", recipe.getTitle());
		}
		if (recipe.getDescription() != null) {
			recipeJson.put("description", recipe.getDescription());
		}
		if (recipe.getDisplayOrdinal() != null) {
			recipeJson.put("displayOrdinal", recipe.getDisplayOrdinal());
		}
		if (recipe.getDisplayOrder() != null) {
			recipeJson.put("displayOrder", recipe.getDisplayOrder());
		}
		if (recipe.getShareState() != null) {
			recipeJson.put("shareState", recipe.getShareState().value());
		}
		if (recipe.getPublishState() != null) {
			recipeJson.put("publishState", recipe.getPublishState().value());
		}
		if (recipe.getExternalId() != null) {
			recipeJson.put("externalId", recipe.getExternalId());
		} else {
			// externalId is always present, as an explicit JSON null when unset.
			recipeJson.put("externalId", JsonObject.NULL);
		}
		if (recipe.getParentDescriptor() != null) {
			JsonObject parentJson = new JsonObject();
			Descriptor parent = recipe.getParentDescriptor();
			if (parent.getTitle() != null) {
				parentJson.put("title", parent.getTitle());
			}
			// A missing parent type is written as 2, and fromJson passes this value to
			// findDescriptorByUuidAndType.
			parentJson.put("type",((parent.getType() != null) ? parent.getType().intValue() : 2));
			if (parent.getUuid() != null) {
				parentJson.put("uuid", parent.getUuid());
			}
			recipeJson.put("parentDescriptor", parentJson);
		}
		// The recipe's own type likewise falls back to 2, but fromJson does not read it back.
		recipeJson.put("type", ((recipe.getType() != null) ? recipe.getType().intValue() : 2));
		recipeJson.put("uuid", recipe.getUuid());
		
		json.put("recipe", recipeJson);
		
		return json;
	}

}
