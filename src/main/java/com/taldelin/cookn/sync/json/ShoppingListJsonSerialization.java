/*
 * Converts shopping lists between JSON and the ShoppingList model using Gson. Writing hands the
 * whole object graph to Gson's reflection with an exclusion strategy filtering fields. Reading
 * goes through the nested ModelDeserializer, which walks the list's scalar fields, each item with
 * its ingredient and nutrients, and the daily-value entries by hand. Units, foods and brands are
 * not built from the JSON but looked up by uuid through services from ServiceFactory, and a uuid
 * those services cannot resolve leaves that reference unset. Each call builds its own Gson
 * instance, so calls share no state.
 */
package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.NutritionDailyVaue;
import com.taldelin.cookn.core.model.ShoppingList;
import com.taldelin.cookn.core.model.ShoppingListItem;
import com.taldelin.cookn.core.model.ShoppingListNutrient;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.service.BrandService;
import com.taldelin.cookn.core.service.IngredientService;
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

/**
 * Implementation of JsonSerialization for the ShoppingList model object.
 * Handles JSON <--> model transformations for the ShoppingList.
 */
public class ShoppingListJsonSerialization implements JsonSerialization<ShoppingList> {

	/**
	 * Custom deserializer for the ShoppingList model object.
	 */
	private static class ModelDeserializer implements JsonDeserializer<ShoppingList> {
		/**
		 * Builds a ShoppingList from an already parsed tree in one pass; it runs only through the
		 * Gson instance made in deserialize(String), and for a top-level value that is not an
		 * object, such as an array, it returns null instead of failing.
		 */
		@Override
		public ShoppingList deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
			
			if (!json.isJsonObject()) {
				return null;
			}
			
			ShoppingList shoppingList = new ShoppingList();
			JsonObject result = json.getAsJsonObject();
			
            // An absent key maps to null; the food, brand and nutrients reads further down
            // additionally treat a JSON null value as absent, which these scalar reads do not
            // check for.
            JsonElement element = result.get("title");
            shoppingList.setTitle(element == null ? null : element.getAsString());

            element = result.get("totalPrice");
            shoppingList.setTotalPrice(element == null ? null : element.getAsString());

            element = result.get("accuracy");
            shoppingList.setAccuracy(element == null ? null : element.getAsString());

            element = result.get("servings");
            shoppingList.setServings(element == null ? null : element.getAsString());

            element = result.get("singleServe");
            shoppingList.setSingleServe(element == null ? null : element.getAsString());

            // Handle the shopping list items next.
            JsonArray itemsArray = result.getAsJsonArray("items");
            // Without an items array the list's items are never set, whereas dailyVal below is
            // always set, at least to an empty list.
            if (itemsArray != null) {
            	List<ShoppingListItem> items = new ArrayList<ShoppingListItem>();
            	for (JsonElement itemElement : itemsArray) {

            		ShoppingListItem item = new ShoppingListItem();
            		// Gson's getAsJsonObject throws IllegalStateException for an element that is
            		// not an object, so one non-object entry aborts the whole parse.
            		JsonObject itemObject = itemElement.getAsJsonObject();

                    element = itemObject.get("haveit");
                    // For a string primitive, getAsBoolean parses with Boolean.parseBoolean, so
                    // "true" gives true and any other text, such as "yes", gives false.
                    item.setHaveit(element == null ? null : element.getAsBoolean());

                    element = itemObject.get("measure");
                    item.setMeasure(element == null ? null : element.getAsString());

                    element = itemObject.get("itemName");
                    item.setItemName(element == null ? null : element.getAsString());

                    element = itemObject.get("bestBuy");
                    item.setBestBuy(element == null ? null : element.getAsString());

                    element = itemObject.get("price");
                    item.setPrice(element == null ? null : element.getAsString());

                    element = itemObject.get("header");
                    item.setHeader(element == null ? null : element.getAsBoolean());

                    element = itemObject.get("value");
                    // Unlike the other item fields, a missing value becomes 0 rather than null.
                    item.setValue(element == null ? 0 : element.getAsFloat());

                    element = itemObject.get("useradded");
                    item.setUseradded(element == null ? null : element.getAsBoolean());

                    JsonObject jsonIngredient = itemObject.getAsJsonObject("ingredient");
                    if (jsonIngredient != null) {
						// The three services are taken from the ServiceFactory singleton for each
						// item that carries an ingredient; they are used below only to resolve
						// unit, food and brand references by uuid.
						final UnitsService unitService = ServiceFactory.getInstance().getUnitsService();
						final IngredientService ingredientService = ServiceFactory.getInstance().getIngredientService();
						final BrandService brandService = ServiceFactory.getInstance().getBrandService();
            			Ingredient ingredient = new Ingredient();

            			JsonObject jsonAmt = jsonIngredient.getAsJsonObject("amount");
            			if (jsonAmt != null) {
            				Amount amount = new Amount();

            				JsonObject jsonUnit = jsonAmt.getAsJsonObject("unit");
                        	// Handle quantity.
                        	JsonObject jsonQty = jsonAmt.getAsJsonObject("quantity");
                        	if (jsonQty != null) {
                        		
                        		element = jsonQty.get("numerator");
                    			int numerator = element == null ? null : element.getAsInt();

                    			element = jsonQty.get("denominator");
                    			int denominator = element == null ? null : element.getAsInt();
                    			
                    			// Handle possible 'divide by zero' error.
                    			try {
									// getFraction keeps the parts as given apart from moving a
									// negative sign onto the numerator, so 2 and 4 give 2/4, not
									// 1/2; a zero denominator throws ArithmeticException, and the
									// catch turns 3/0 into Fraction.ZERO.
									Fraction f = Fraction.getFraction(numerator, denominator);
									amount.setQuantity(f);
								} catch (Exception e) {
									amount.setQuantity(Fraction.ZERO);
								}
                        	}

                        	element = jsonAmt.get("quantityString");
                			amount.setQuantityString(element == null ? null : element.getAsString());

                			// The amount takes only what the unit service returns for the uuid; an
                			// empty uuid or one the service cannot find leaves the unit unset
                			// while the quantity is still kept.
                			if (jsonUnit != null) {
                				String unitUuid = null;

                    			element = jsonUnit.get("uuid");
                    			unitUuid = element == null ? null : element.getAsString();

                    			// Attempt to find the unit, base on its UUID.
                        		if (unitUuid != null && !unitUuid.isEmpty()) {
                        			Unit _unit = unitService.findUnitByUuid(unitUuid);
                        			if (_unit != null) {
                        				amount.setUnit(_unit);
                        			}
                        		}
                			}

                			// The amount is attached only when the JSON carries an amount object;
                			// otherwise the ingredient keeps whatever amount a new Ingredient
                			// starts with.
                			ingredient.setAmount(amount);
            			}

            			element = jsonIngredient.get("preQualifier");
            			ingredient.setPreQualifier(element == null ? null : element.getAsString());

            			element = jsonIngredient.get("postQualifier");
            			ingredient.setPostQualifier(element == null ? null : element.getAsString());

            			element = jsonIngredient.get("displayOrder");
            			ingredient.setDisplayOrder(element == null ? null : element.getAsInt());

             			element = jsonIngredient.get("food");
             			JsonObject jsonFood = element == null || element.isJsonNull() ? null : element.getAsJsonObject();
                 		// A JSON null food is treated as absent, like a missing one; any other
                 		// non-object value throws.
                 		if (JsonSupport.isNonNullObject(jsonFood)) {
                     		String foodUuid = null;

                 			element = jsonFood.get("uuid");
                			foodUuid = element == null ? null : element.getAsString();

                			// Attempt to find the food, base on its UUID.
                    		if (foodUuid != null && !foodUuid.isEmpty()) {
                    			// The food comes from the ingredient service by uuid instead of
                    			// being built from the JSON, so any other fields of the food
                    			// object in the payload are ignored.
                    			Food _food = ingredientService.findFoodByUuid(foodUuid);
                    			if (_food != null) {
                    				ingredient.setFood(_food);
                    			}
                    		}
                 		}

                		element = jsonIngredient.get("brand");
                		JsonObject jsonBrand = element == null || element.isJsonNull() ? null : element.getAsJsonObject();
                		if (JsonSupport.isNonNullObject(jsonBrand)) {
                    		String brandUuid = null;

                			element = jsonBrand.get("uuid");
                			brandUuid = element == null ? null : element.getAsString();

                			// Attempt to find the brand, base on its UUID.
                    		if (brandUuid != null && !brandUuid.isEmpty()) {
                    			// As with food, only the brand's uuid is read; an unknown uuid
                    			// leaves the brand unset without raising an error.
                    			Brand _brand = brandService.findBrandByUuid(brandUuid);
                    			if (_brand != null) {
                    				ingredient.setBrand(_brand);
                    			}
                    		}
                		}

                		// The ingredient is attached whenever the item had an ingredient object,
                		// even if none of its lookups succeeded.
                		item.setIngredient(ingredient);
                    }

                    element = itemObject.get("nutrients");
                    // A JSON null nutrients value counts as absent and leaves the item without
                    // nutrients; a value of any other non-object kind makes getAsJsonObject throw.
                    JsonObject jsonNutrient = element == null || element.isJsonNull() ? null : element.getAsJsonObject();
                    if (jsonNutrient != null) {
                    	ShoppingListNutrient nutrient = new ShoppingListNutrient();

                    	JsonElement jsonNut = jsonNutrient.get("calories");
                    	// Each nutrient is fetched as a plain JSON element and read as a string
                    	// or number value.
                    	nutrient.setCalories(jsonNut == null ? null : jsonNut.getAsString());

                    	jsonNut = jsonNutrient.get("caloriesFromFat");
                    	nutrient.setCaloriesFromFat(jsonNut == null ? null : jsonNut.getAsString());

                    	jsonNut = jsonNutrient.get("totalFat");
                    	nutrient.setTotalFat(jsonNut == null ? null : jsonNut.getAsString());

                    	jsonNut = jsonNutrient.get("saturatedFat");
                    	nutrient.setSaturatedFat(jsonNut == null ? null : jsonNut.getAsString());

                    	jsonNut = jsonNutrient.get("cholesterol");
                    	nutrient.setCholesterol(jsonNut == null ? null : jsonNut.getAsString());

                    	jsonNut = jsonNutrient.get("sodium");
                    	nutrient.setSodium(jsonNut == null ? null : jsonNut.getAsString());

                    	jsonNut = jsonNutrient.get("totalCarbohydrates");
                    	nutrient.setTotalCarbohydrates(jsonNut == null ? null : jsonNut.getAsString());

                    	jsonNut = jsonNutrient.get("fiber");
                    	nutrient.setFiber(jsonNut == null ? null : jsonNut.getAsString());

                    	jsonNut = jsonNutrient.get("sugars");
                    	nutrient.setSugars(jsonNut == null ? null : jsonNut.getAsString());

                    	jsonNut = jsonNutrient.get("protein");
                    	nutrient.setProtein(jsonNut == null ? null : jsonNut.getAsString());

                    	jsonNut = jsonNutrient.get("vitaminA");
                    	nutrient.setVitaminA(jsonNut == null ? null : jsonNut.getAsString());

                    	jsonNut = jsonNutrient.get("vitaminC");
                    	nutrient.setVitaminC(jsonNut == null ? null : jsonNut.getAsString());

                    	// Read under the key spelled calciumn exactly as written here, so a
                    	// payload using any other spelling leaves this value null.
                    	jsonNut = jsonNutrient.get("calciumn");
                    	nutrient.setCalciumn(jsonNut == null ? null : jsonNut.getAsString());

                    	jsonNut = jsonNutrient.get("iron");
                    	nutrient.setIron(jsonNut == null ? null : jsonNut.getAsString());

                    	item.setNutrients(nutrient);
                    }

                    items.add(item);
            	}

            	shoppingList.setItems(items);
            }

            // Handle the daily values next.
            JsonArray dvArray = result.getAsJsonArray("dailyVal");

            // Created before the null check, so a missing dailyVal array still gives the list an
            // empty, non-null list.
            List<NutritionDailyVaue> dailyVal = new ArrayList<NutritionDailyVaue>();
            if (dvArray != null) {
        	for (JsonElement dvlement : dvArray) {
            	JsonObject dvObject = dvlement.getAsJsonObject();

            	NutritionDailyVaue dv = new NutritionDailyVaue();

            	element = dvObject.get("name");
            	dv.setName(element == null ? null : element.getAsString());

            	element = dvObject.get("amtPerServing");
            	dv.setAmtPerServing(element == null ? null : element.getAsString());

            	element = dvObject.get("dailyVal");
            	dv.setDailyVal(element == null ? null : element.getAsString());

            	dailyVal.add(dv);
        	}
            }

        	shoppingList.setDailyVal(dailyVal);

        	return shoppingList;
		}
	}
	
	/**
	 * Writes the list through Gson's reflection with HTML escaping off, so characters such as <
	 * and & appear literally rather than as unicode escapes; fields are filtered by
	 * BasicExclusionStrategy, and ModelDeserializer plays no part in writing.
	 */
	@Override
	public String serialize(ShoppingList type) {
		
		// Create the JSON object type information.
    	Type objectType = new TypeToken<ShoppingList>(){}.getType();
    	
    	// Construct Gson instance, setup JSON.
        GsonBuilder builder = new GsonBuilder()
        	.disableHtmlEscaping()
        	.addSerializationExclusionStrategy(new BasicExclusionStrategy());
        
        Gson gson = builder.create();
        
        return gson.toJson(type, objectType);
	}

	/**
	 * Writes the whole collection as one JSON array using the Collection<ShoppingList> type token;
	 * fields are filtered by ShoppingListExclusionStrategy rather than the strategy used in
	 * serialize.
	 */
	@Override
	public String serializeAll(Collection<ShoppingList> collection) {
		// Create the JSON object type information.
    	Type objectType = new TypeToken<Collection<ShoppingList>>(){}.getType();
        
    	// Construct Gson instance, setup JSON.
        GsonBuilder builder = new GsonBuilder()
        	.disableHtmlEscaping()
        	.addSerializationExclusionStrategy(new ShoppingListExclusionStrategy());
        
        Gson gson = builder.create();
        
        return gson.toJson(collection, objectType);
	}

	/**
	 * Only reading needs the custom deserializer: registering it for ShoppingList.class makes the
	 * fromJson call below go through ModelDeserializer instead of Gson's reflection.
	 */
	@Override
	public ShoppingList deserialize(String json) {

        // Construct Gson instance, setup JSON.
        GsonBuilder builder = new GsonBuilder()
        	.registerTypeAdapter(ShoppingList.class, new ModelDeserializer());
        Gson gson = builder.create();
        
        ShoppingList model = gson.fromJson(json, ShoppingList.class);
        
        return model;
	}

	@Override
	public SyncEvent eventize(String json) {
		// Shopping lists produce no sync event; callers receive null.
		return null;
	}
}
