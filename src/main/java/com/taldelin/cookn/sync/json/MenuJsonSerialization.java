/*
 * Turns Menu objects into JSON with Gson and rebuilds them from JSON with a hand-written
 * deserializer. Writing uses a fresh Gson per call with the share and publish state adapters and
 * MenuExclusionStrategy. Reading parses the menu fields, then each ingredient's amount, food and
 * recipe descriptor, resolving them by uuid through services from ServiceFactory. Those services
 * must be available before deserialize is called. Reading an ingredient that points at an unknown
 * embedded menu upserts a placeholder menu, so deserializing can change stored data.
 */
package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.DescriptorType;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.Menu;
import com.taldelin.cookn.core.model.PublishState;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.ShareState;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.service.IngredientService;
import com.taldelin.cookn.core.service.MenuPlannerService;
import com.taldelin.cookn.core.service.RecipeService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.UnitsService;
import com.taldelin.cookn.sync.model.SyncEvent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.math.Fraction;

public class MenuJsonSerialization implements JsonSerialization<Menu>  {
	
	/**
	 * Signals bad input by returning null instead of throwing, and Gson's fromJson hands that null
	 * straight back to the caller.
	 */
	private static class ModelDeserializer implements JsonDeserializer<Menu> {

		/** {@inheritDoc} */
		@Override
		public Menu deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
			// A JSON array, primitive or JSON null at the top level gives no menu at all.
			if (!json.isJsonObject()) {
				return null;
			}
			
			JsonObject jsonMenu = json.getAsJsonObject();
			if (!JsonSupport.isNonNullObject(jsonMenu)) {
				return null;
			}
			
			Menu menu = new Menu();
			JsonElement element = jsonMenu.get("title");
			menu.setTitle(element == null ? null : element.getAsString());
			// The title is required: if it is absent or "", the method returns null before reading
			// any other field.
			if (menu.getTitle() == null || menu.getTitle().isEmpty()) {
				return null;
			}
			element = jsonMenu.get("uuid");
			menu.setUuid(element == null ? null : element.getAsString());
			element = jsonMenu.get("description");
			menu.setDescription(element == null ? null : element.getAsString());
			// displayOrdinal wins when present; otherwise the integer displayOrder key is widened,
			// so displayOrder 3 becomes 3.0, and with neither key the ordinal is null.
			if (jsonMenu.has("displayOrdinal")) {
                element = jsonMenu.get("displayOrdinal");
                menu.setDisplayOrdinal(element == null ? null : element.getAsDouble());					
			} else {
				//fall back to the integer displayOrder key
			    element = jsonMenu.get("displayOrder");
                menu.setDisplayOrdinal(element == null ? null : Double.valueOf(element.getAsInt()));				
			}

			// The share and publish states are only set when their key exists, so otherwise the
			// new Menu's own values stay untouched.
			if (jsonMenu.has("shareState")) {
			    element = jsonMenu.get("shareState");
				menu.setShareState(element == null ? null : ShareState.forValue(element.getAsInt()));
			}
			if (jsonMenu.has("publishState")) {
	            element = jsonMenu.get("publishState");
				menu.setPublishState(element == null ? null : PublishState.forValue(element.getAsInt()));
			}
			
			// An absent key and an explicit JSON null both leave externalId null.
			if (jsonMenu.has("externalId")) {
				element = jsonMenu.get("externalId");
				menu.setExternalId(element == null || element.isJsonNull() ? null : element.getAsString());
			} else {
				menu.setExternalId(null);
			}
			
			// Absent or empty ingredients mean setIngredients is never called, and the services
			// below are not fetched.
			JsonArray jsonArray = jsonMenu.getAsJsonArray("ingredients");
			if (JsonSupport.isNonNullArray(jsonArray) && jsonArray.size() > 0) {			
				// The services are fetched once per menu and reused for every ingredient in the
				// loop.
				UnitsService unitService = ServiceFactory.getInstance().getUnitsService();
				IngredientService ingredientService = ServiceFactory.getInstance().getIngredientService();
				RecipeService recipeService = ServiceFactory.getInstance().getRecipeService();
				MenuPlannerService menuService = ServiceFactory.getInstance().getMenuPlannerService();
				
				List<Ingredient> ingredientsList = new ArrayList<Ingredient>();
				for (JsonElement ingredientElement : jsonArray) {
					JsonObject jsonIngredient = ingredientElement.getAsJsonObject();
					if (jsonIngredient == null) {
						continue;
					}
					
					Ingredient ingredient = new Ingredient();
					
					element = jsonIngredient.get("amount");
					// An explicit JSON null amount counts as missing, so the ingredient gets no
					// Amount at all.
					JsonObject jsonAmt = element == null || element.isJsonNull() ? null : element.getAsJsonObject();
					if (jsonAmt != null) {
						Amount amount = new Amount();
						
						Unit unit = null;
						element = jsonAmt.get("unit");
						JsonObject jsonUnit = element == null || element.isJsonNull() ? null : element.getAsJsonObject();
						
                        element = jsonAmt.get("quantity");
                        JsonObject jsonQty = element == null || element.isJsonNull() ? null : element.getAsJsonObject();
                        // Without a quantity object the Amount's quantity is never set, but
                        // quantityString below is still read.
                        if (jsonQty != null) {
    						element = jsonQty.get("numerator");
    						Integer numerator = element == null ? null : element.getAsInt();
    						element = jsonQty.get("denominator");
    						Integer denominator = element == null ? null : element.getAsInt();
    						
                            // A missing numerator or denominator fails while unboxing, and a zero
                            // denominator makes getFraction throw, so both cases fall back to
                            // Fraction.ZERO; for example numerator 3 and denominator 4 give 3/4.
                            try {
                                amount.setQuantity(Fraction.getFraction(numerator, denominator));
                            } catch (Exception e) {
                                amount.setQuantity(Fraction.ZERO);
                            }						
    					} 
                                                
                        //Explicitly set the quantity string.
                        element = jsonAmt.get("quantityString");
                        amount.setQuantityString(element == null ? null : element.getAsString());
						
						// The unit is looked up by uuid rather than built from the JSON, and an
						// unknown uuid leaves the amount without a unit instead of failing.
						if (jsonUnit != null) {						
    						element = jsonUnit.get("uuid");
    						String unitUuid = element == null ? null : element.getAsString();
    						if (unitUuid != null && !unitUuid.isEmpty()) {
    							unit = unitService.findUnitByUuid(unitUuid);
    							if (unit != null) {
    								amount.setUnit(unit);
    							}
    						}
						}
						ingredient.setAmount(amount);
					}
					element = jsonIngredient.get("preQualifier");
					ingredient.setPreQualifier(element == null ? null : element.getAsString());
					element = jsonIngredient.get("postQualifier");
					ingredient.setPostQualifier(element == null ? null : element.getAsString());
					element = jsonIngredient.get("displayOrder");
					ingredient.setDisplayOrder(element == null ? null : element.getAsInt());
					
					// The food is matched by uuid in the same way, and an unknown or empty uuid
					// leaves the ingredient without a food.
					element = jsonIngredient.get("food");
					JsonObject jsonFood = element == null || element.isJsonNull() ? null : element.getAsJsonObject();
					if (JsonSupport.isNonNullObject(jsonFood)) {
						element = jsonFood.get("uuid");
						String foodUuid = element == null ? null : element.getAsString();
						if (foodUuid != null && !foodUuid.isEmpty()) {
							Food food = ingredientService.findFoodByUuid(foodUuid);
							if (food != null) {
								ingredient.setFood(food);
							}
						}
					}
					
                    // A descriptor without a uuid is ignored. Types other than the MENU and RECIPE
                    // values leave the descriptor unset.
                    element = jsonIngredient.get("recipeDescriptor");
                    JsonObject jsonDescriptor = element == null || element.isJsonNull() ? null : element.getAsJsonObject();
                    if (jsonDescriptor != null) {                      
                        element = jsonDescriptor.get("uuid");
                        if (element != null) {
                            String uuid = element.getAsString();
                            element = jsonDescriptor.get("type");
                            Integer ingtype = element == null ? null : element.getAsInt();
                            // 7: embedded menu, 4: recipe
                            if (ingtype == DescriptorType.MENU.value()) {                           
                                // If no menu has this uuid, a stub with the uuid, the descriptor's
                                // title and an empty ingredient list is upserted with
                                // SyncOption.SYNC. The returned instance becomes the ingredient's
                                // descriptor, so the reference still resolves.
                                Menu embeddedMenu = menuService.getMenuByUuid(uuid);
                                if (embeddedMenu == null) {
                                    element = jsonDescriptor.get("title");
                                    String title = element == null ? null : element.getAsString();
                                    embeddedMenu = new Menu();
                                    embeddedMenu.setUuid(uuid);
                                    embeddedMenu.setTitle(title);
                                    embeddedMenu.setIngredients(new ArrayList<Ingredient>());
                                    embeddedMenu = menuService.upsert(embeddedMenu, SyncOption.SYNC);
                                }
                                
                                ingredient.setRecipeDescriptor(embeddedMenu);                                
                            } else if (ingtype == DescriptorType.RECIPE.value()) {
                                // The lookup result is set even when it is null, so an unknown
                                // recipe uuid leaves the descriptor null.
                                RecipeDescriptor descriptor = recipeService.findRecipeDescriptorByUuid(uuid);
                                ingredient.setRecipeDescriptor(descriptor);
                            }
                        }
                    } 
                    						
					// Ingredients keep the JSON array order, and their displayOrder is copied as
					// given rather than recomputed.
					ingredientsList.add(ingredient);
				}
				menu.setIngredients(ingredientsList);
			}
			
			return menu;
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public String serialize(Menu type) {
		// HTML escaping is off, so characters like < and & are written literally. PublishState is
		// written as its value() number, which the reader turns back through
		// PublishState.forValue.
		Type objectType = new TypeToken<Menu>(){}.getType();
		Gson gson = new GsonBuilder()
				.disableHtmlEscaping()
				.registerTypeAdapter(ShareState.class, new ShareStateTypeAdapter())
				.registerTypeAdapter(PublishState.class, new PublishStateTypeAdapter())
				.addSerializationExclusionStrategy(new MenuExclusionStrategy())
				.create();
		String result = gson.toJson(type, objectType);
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public String serializeAll(Collection<Menu> collection) {
		// Uses the same configuration as serialize and writes the whole collection as one JSON
		// array.
		Type objectType = new TypeToken<Collection<Menu>>(){}.getType();
		Gson gson = new GsonBuilder()
		.disableHtmlEscaping()
		.registerTypeAdapter(ShareState.class, new ShareStateTypeAdapter())
		.registerTypeAdapter(PublishState.class, new PublishStateTypeAdapter())
		.addSerializationExclusionStrategy(new MenuExclusionStrategy())
		.create();
		String result = gson.toJson(collection, objectType);
		return result;	
	}

	/** {@inheritDoc} */
	@Override
	public Menu deserialize(String json) {
		// Only the Menu deserializer is registered, because it reads shareState and publishState
		// itself as integers.
		Gson gson = new GsonBuilder()
			.registerTypeAdapter(Menu.class, new ModelDeserializer())
			.create();

		Menu model = gson.fromJson(json, Menu.class);
		return model;
	}
	
	/** {@inheritDoc} */
	@Override
	public SyncEvent eventize(String json) {
		//TODO: Not implemented.
		return null;
	}

}
