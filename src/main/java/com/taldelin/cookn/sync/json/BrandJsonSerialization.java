/*
 * Converts Brand models to and from JSON for sync. Serialization lets Gson reflect over the Brand
 * and drop fields through BrandExclusionStrategy. Deserialization goes through the nested
 * ModelDeserializer, which reads each field by hand and resolves group and unit references by uuid
 * through the services. It maps nutrient names to stored nutrient types and gives the brand the
 * stored id of any brand with the same uuid. Each public method builds its own Gson, so no state
 * is kept between calls.
 */
package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Group;
import com.taldelin.cookn.core.model.Money;
import com.taldelin.cookn.core.model.Nutrient;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.model.VolumeWeightConversion;
import com.taldelin.cookn.core.service.BrandService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.UnitsService;
import com.taldelin.cookn.core.util.StringUtil;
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
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.math.Fraction;
import org.joda.money.CurrencyUnit;

public class BrandJsonSerialization implements JsonSerialization<Brand> {

	/**
	 * Builds a Brand from a JSON tree key by key, so that nested group and unit objects become
	 * entities looked up by uuid rather than copies built from the JSON.
	 */
	private static class ModelDeserializer implements JsonDeserializer<Brand> {
		
		@Override
		public Brand deserialize(JsonElement json, Type type, JsonDeserializationContext context) 
	            throws JsonParseException {
			
			// A JSON array or primitive gives a null brand instead of an exception.
			if(!json.isJsonObject()) {
				return null;
			}
			
			/*
			 * Get services
			 */
			UnitsService unitService = ServiceFactory.getInstance().getUnitsService();
	    	BrandService brandService = ServiceFactory.getInstance().getBrandService();
	    	
	    	/*
	    	 * Extract model
	    	 */
			Brand brand = new Brand();
			JsonElement element;
			
			JsonObject jsonBrand = json.getAsJsonObject();
	    	
	    	/** name */
	    	element = jsonBrand.get("name");
	    	// Only an absent key gives null here; an explicit JSON null reaches getAsString, which
	    	// throws for JsonNull.
	    	brand.setName(element == null ? null : element.getAsString());
	    	
	        /** uuid */
	    	element = jsonBrand.get("uuid");
	    	brand.setUuid(element == null ? null : element.getAsString());
	    	
	    	/** group */
	    	element = jsonBrand.get("group");
	    	// Only the uuid inside the nested group object is used; a missing, empty or unknown
	    	// uuid leaves the brand's group as Brand's default.
	    	JsonObject jsonObj = element == null || element.isJsonNull() ? null : element.getAsJsonObject();
    		element = jsonObj == null ? null : jsonObj.get("uuid");
    		String groupUuid = element == null ? null : element.getAsString();
    		if(!StringUtil.isEmpty(groupUuid)) {
    			Group _group = brandService.findGroupByUuid(groupUuid);
    			if(_group != null) {
    				brand.setGroup(_group);
    			}
    		}
	    	
	        /** divide */
	    	element = jsonBrand.get("divide");
	    	brand.setDivide(element == null ? null : element.getAsBoolean());
	    	
	        /** price */
	    	element = jsonBrand.get("price");
	    	jsonObj = element == null || element.isJsonNull() ? null : element.getAsJsonObject();
	    	// Money is built only when a price object exists; a missing value becomes zero, so
	    	// {"value":2.5} gives 2.5 with a null currency.
	    	if(JsonSupport.isNonNullObject(jsonObj)) {
		    	element = jsonObj.get("value");
		    	BigDecimal value = element == null ? new BigDecimal("0") : element.getAsBigDecimal();
		    	
		    	CurrencyUnit currency = null;
		    	element = jsonObj.get("currency");
		    	// jsonObj is reused for the currency object, which is safe only because value was
		    	// read from the price object first.
		    	jsonObj = element == null || element.isJsonNull() ? null : element.getAsJsonObject();
		    	if(JsonSupport.isNonNullObject(jsonObj)) {
		    		element = jsonObj.get("currencyCode");
		    		if(JsonSupport.isNonNull(element)) {
		    			try {
			    			String currStr = element.getAsString();
			    			if(!StringUtil.isNullOrEmpty(currStr)) {
			    				// Joda-Money throws for an unrecognized code such as "XYZ", and
			    				// the catch below turns that into a null currency; "USD" gives the
			    				// US dollar unit.
			    				currency = CurrencyUnit.getInstance(element.getAsString());
			    			}
			    		} catch(Exception e) {
			    			currency = null;
			    		}
		    		}
		    	}
		    	
		    	Money money = new Money();
		    	money.setValue(value);
		    	money.setCurrency(currency);
		    	brand.setPrice(money);
	    	}
	    	
	        /** packageSize */
	    	element = jsonBrand.get("packageSize");
	    	jsonObj = element == null || element.isJsonNull() ? null : element.getAsJsonObject();
			if(JsonSupport.isNonNullObject(jsonObj)) {
				element = jsonObj.get("quantityString");
				Amount pkgSzAmt = new Amount();
				pkgSzAmt.setQuantityString(element == null ? null : element.getAsString());

	    		try {
	    			// Commons Lang parses "1/2", "1 1/2" (giving 3/2) or "0.5"; a null or
	    			// unparsable string throws, the exception is swallowed, and the quantity stays
	    			// unset while the raw string is kept.
	    			pkgSzAmt.setQuantity(Fraction.getFraction(pkgSzAmt.getQuantityString()));
	    		}
	    		catch(Exception e) {}

				element = jsonObj.get("unit");
				// The unit is resolved like the group: a missing, empty or unknown uuid leaves the
				// amount without a unit.
				jsonObj = element == null || element.isJsonNull() ? null : element.getAsJsonObject();
				element = jsonObj == null ? null : jsonObj.get("uuid");
				String unitUuid = element == null ? null : element.getAsString();
				if(!StringUtil.isEmpty(unitUuid)) {
					Unit _unit = unitService.findUnitByUuid(unitUuid);
					if(_unit != null) {
						pkgSzAmt.setUnit(_unit);
					}
				}
				brand.setPackageSize(pkgSzAmt);
			}
	    	
	        /** servingSize */
	    	element = jsonBrand.get("servingSize");
	    	// Same steps as packageSize: keep the string, try a Fraction parse, then look up the
	    	// unit by uuid.
	    	jsonObj = element == null || element.isJsonNull() ? null : element.getAsJsonObject();
			if(JsonSupport.isNonNullObject(jsonObj)) {
				element = jsonObj.get("quantityString");
				Amount svgSzAmt = new Amount();
				svgSzAmt.setQuantityString(element == null ? null : element.getAsString());

	    		try {
	    			svgSzAmt.setQuantity(Fraction.getFraction(svgSzAmt.getQuantityString()));
	    		}
	    		catch(Exception e) {}

				element = jsonObj.get("unit");
				jsonObj = element == null || element.isJsonNull() ? null : element.getAsJsonObject();
				element = jsonObj == null ? null : jsonObj.get("uuid");
				String unitUuid = element == null ? null : element.getAsString();
				if(!StringUtil.isEmpty(unitUuid)) {
					Unit _unit = unitService.findUnitByUuid(unitUuid);
					if(_unit != null) {
						svgSzAmt.setUnit(_unit);
					}
				}
				brand.setServingSize(svgSzAmt);
			}
	    	
	        /** servingsPerContinerString */
	    	element = jsonBrand.get("servingsPerContinerString");
	    	// The key is read with the same spelling as the model's setter, so JSON written with
	    	// any other spelling is ignored.
	    	brand.setServingsPerContinerString(element == null ? null : element.getAsString());
	    	
	        /** upc */
	    	element = jsonBrand.get("upc");
	    	brand.setUpc(element == null ? null : element.getAsString());
	    	
	        /** nutrients */
	    	JsonArray nutJsonArr = jsonBrand.getAsJsonArray("nutrients");
	    	List<Nutrient> nutrients = new ArrayList<Nutrient>();
	    	if(null != nutJsonArr) {
		    	for(JsonElement nutElement : nutJsonArr) {
		    		// Each entry must be an object holding a type object with a name; a missing
		    		// type or name throws a NullPointerException that stops deserialization.
		    		JsonObject nutObject = nutElement.getAsJsonObject();
		    		
		    		JsonObject nutTypeObj = nutObject.getAsJsonObject("type");
		    		JsonElement nutName = nutTypeObj.get("name");
		    		String nutrientName = nutName.getAsString();
		    		Nutrient nutrient = new Nutrient();
		    				    		
		    		// Names map to fixed nutrient type ids 1 to 15 in this order, the same range
		    		// the default branch uses; an unrecognized name still adds the nutrient, but
		    		// with no type set.
		    		if(nutrientName.equals("CALORIES")) nutrient.setType(brandService.getNutrientTypeByIDFromDb(1));
		    		else if (nutrientName.equals("CALORIES_FROM_FAT")) nutrient.setType(brandService.getNutrientTypeByIDFromDb(2));
		    		else if (nutrientName.equals("TOTAL_FAT")) nutrient.setType(brandService.getNutrientTypeByIDFromDb(3));
		    		else if (nutrientName.equals("SATURATED_FAT")) nutrient.setType(brandService.getNutrientTypeByIDFromDb(4));
		    		else if (nutrientName.equals("TRANS_FAT")) nutrient.setType(brandService.getNutrientTypeByIDFromDb(5));
		    		else if (nutrientName.equals("CHOLESTEROL")) nutrient.setType(brandService.getNutrientTypeByIDFromDb(6));
		    		else if (nutrientName.equals("SODIUM")) nutrient.setType(brandService.getNutrientTypeByIDFromDb(7));
		    		else if (nutrientName.equals("TOTAL_CARBOHYDRATE")) nutrient.setType(brandService.getNutrientTypeByIDFromDb(8));
		    		else if (nutrientName.equals("DIETARY_FIBER")) nutrient.setType(brandService.getNutrientTypeByIDFromDb(9));
		    		else if (nutrientName.equals("SUGARS")) nutrient.setType(brandService.getNutrientTypeByIDFromDb(10));
		    		else if (nutrientName.equals("PROTEIN")) nutrient.setType(brandService.getNutrientTypeByIDFromDb(11));
		    		else if (nutrientName.equals("VITAMIN_A")) nutrient.setType(brandService.getNutrientTypeByIDFromDb(12));
		    		else if (nutrientName.equals("VITAMIN_C")) nutrient.setType(brandService.getNutrientTypeByIDFromDb(13));
		    		else if (nutrientName.equals("CALCIUM")) nutrient.setType(brandService.getNutrientTypeByIDFromDb(14));
		    		else if (nutrientName.equals("IRON")) nutrient.setType(brandService.getNutrientTypeByIDFromDb(15));
		    		
		    		element = nutObject.get("quantityString");
		    		String nutQty =  element == null ? null : element.getAsString();
		    		// A missing or empty quantity becomes "0", so every added nutrient carries a
		    		// quantity string.
		    		if(!StringUtil.isEmpty(nutQty)) {
		    			nutrient.setQuantityString(nutQty);
		    		} else {
		    			nutrient.setQuantityString("0");
		    		}
		    		
		    		nutrients.add(nutrient);
		    	}
		    	brand.setNutrients(nutrients);	
	    	} else {
	    		/*
	    		 * set brand default nutrient type
	    		 */
				for(int i = 1; i <= 15; i++) {
					Nutrient nutrient = new Nutrient();
					nutrient.setType(brandService.getNutrientTypeByIDFromDb(i));
					nutrient.setQuantityString("0");
					nutrients.add(nutrient);
				}
				brand.setNutrients(nutrients);
	    	}
	    	
	        /** volumeWeightConversions */
			JsonArray volWeightJsonArr = jsonBrand.getAsJsonArray("volumeWeightConversions");
			// An absent array leaves the conversions as Brand's default; each present entry adds
			// one conversion even when it has neither volume nor weight.
			if(null != volWeightJsonArr) {
				List<VolumeWeightConversion> volWeights = new ArrayList<VolumeWeightConversion>();
				for(JsonElement volWeightElement : volWeightJsonArr) {
					VolumeWeightConversion volWeightConv = new VolumeWeightConversion();
					JsonObject volWeightObject = volWeightElement.getAsJsonObject();
					
					JsonObject volumeObj = volWeightObject.getAsJsonObject("volume");
					if(null != volumeObj) {
						Amount volume = new Amount();
						// Unlike package and serving sizes, only the quantity string is stored
						// here; no Fraction is parsed for conversion amounts.
						element = volumeObj.get("quantityString");
						if(null != element) {
							volume.setQuantityString(element.getAsString());
						}
						jsonObj = volumeObj.getAsJsonObject("unit");
						element = jsonObj == null ? null : jsonObj.get("uuid");
						String unitUuid = element == null ? null : element.getAsString();
						if(!StringUtil.isEmpty(unitUuid)) {
							Unit _unit = unitService.findUnitByUuid(unitUuid);
							if(_unit != null) {
								volume.setUnit(_unit);
							}
						}
						volWeightConv.setVolume(volume);
					}
					
					// The weight side repeats the volume steps, so a conversion can end up with
					// just one side set.
					JsonObject weightObj = volWeightObject.getAsJsonObject("weight");
					if(null != weightObj) {
						Amount weight = new Amount();
						element = weightObj.get("quantityString");
						if(null != element) {
							weight.setQuantityString(element.getAsString());
						}
						jsonObj = weightObj.getAsJsonObject("unit");
						element = jsonObj == null ? null : jsonObj.get("uuid");
						String unitUuid = element == null ? null : element.getAsString();
						if(!StringUtil.isEmpty(unitUuid)) {
							Unit _unit = unitService.findUnitByUuid(unitUuid);
							if(_unit != null) {
								weight.setUnit(_unit);
							}
						}
						volWeightConv.setWeight(weight);
					}
					
					volWeights.add(volWeightConv);
				}
				brand.setVolumeWeightConversions(volWeights);
			}
	        
			/*
			 * Reuse the id of an already stored brand with the same uuid
			 */
			Long _brandId = brandService.findBrandIdByUuid(brand.getUuid());
			if(_brandId != null) {
				brand.setId(_brandId);
			}
			
	        return brand;
	    }
	}
	
	@Override
	public String serialize(Brand type) {
		Type objectType = new TypeToken<Brand>() {}.getType();
		Gson gson = new GsonBuilder()
			.disableHtmlEscaping()
			.addSerializationExclusionStrategy(new BrandExclusionStrategy())
			.create();
		return gson.toJson(type, objectType);
	}

	@Override
	public String serializeAll(Collection<Brand> collection) {
		// The Collection<Brand> token lets Gson apply the same exclusion strategy to every
		// element.
		Type objectType = new TypeToken<Collection<Brand>>() {}.getType();
		Gson gson = new GsonBuilder()
			.disableHtmlEscaping()
			.addSerializationExclusionStrategy(new BrandExclusionStrategy())
			.create();
		return gson.toJson(collection, objectType);
	}
	
	@Override
	public Brand deserialize(String json) {
		// Registering the adapter makes fromJson run ModelDeserializer for the top-level Brand;
		// malformed JSON text makes Gson throw a JsonSyntaxException before any field is read.
		Gson gson = new GsonBuilder()
	   		.registerTypeAdapter(Brand.class, new ModelDeserializer())
	   		.create();
		Brand model = gson.fromJson(json, Brand.class);
		return model;
	}

	@Override
	public SyncEvent eventize(String json) {
		return null;
	}
	
}
