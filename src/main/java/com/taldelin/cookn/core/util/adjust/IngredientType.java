/*
 * Flattens an Ingredient and its chosen Brand into plain fields for shopping-list work. All of the
 * logic is in the constructor. It reads the unit id and quantity from the ingredient's amount.
 * When the ingredient has a brand with an id, it also copies price, perishable flag, volume-weight
 * conversions, package size and serving data from that brand. Each field keeps its initial value
 * when the matching source value is null, and a null ingredient leaves every field at its default.
 */
package com.taldelin.cookn.core.util.adjust;

import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.Nutrient;
import com.taldelin.cookn.core.model.UnitType;
import com.taldelin.cookn.core.model.VolumeWeightConversion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.math.Fraction;

/////////////////////////////////////////////////////////////////////////////////////
//IngredientType -- ingredient list construction type

public class IngredientType 
{
	/**
	 * Id of the ingredient's brand, left at 0 when there is no brand or the brand has no id.
	 */
	long      uid = 0; 
	String   name = ""; 
	/**
	 * Replaced by the brand's conversions only when that collection is non-empty; otherwise it
	 * stays an empty list.
	 */
	List<VolumeWeightConversion> wvcs = new ArrayList<VolumeWeightConversion>();
	/**
	 * Servings per container divided by the serving quantity, filled only when the package unit
	 * has type VOLUME.
	 */
	double    singleVolumeConversion = 0; 
	long      singleVolumeUnit  = 0; 
	/**
	 * Weight counterpart of the volume fields, filled whenever the package unit is not VOLUME,
	 * including when that unit is null.
	 */
	double    singleWeightConversion  = 0;
	long      singleWeightUnit = 0; 	
	double    dollar = 0;
	/**
	 * Text form of dollar. For example, a price of 2.5 gives the characters 2, ., 5.
	 */
	char[]    price = {};
	boolean   dividePkg= false; 
	/**
	 * Holds the same package unit id as packageUnit, but is set only when that id is non-null.
	 */
	long      bulkUnit  = 0; 
	float     serve= 0; 
	long      serveUnit  = 0; 
	/**
	 * Array sized to ShopList.TOTAL_NUTRIENTS whose slots start null; the constructor does not
	 * fill them.
	 */
	Nutrient[] nutrients = new Nutrient[ShopList.TOTAL_NUTRIENTS];
	Brand brand = null;
	/**
	 * The food's brand list, or a new empty list when the food or its list is null.
	 */
	List <Brand> brands = new ArrayList<Brand>();
	float       quantity;
	Ingredient  ingredient = null;
	float       packageSize = 0;
	long        packageUnit = 0;
	/**
	 * The constructor sets dividePkg, not this field, so it stays false here.
	 */
	boolean     dividePackage  = false; 
	boolean     isPerishable = false;
	long        unitId = 0;
	
	/**
	 * The constructor also writes back into the given ingredient when its quantity is zero.
	 */
	public IngredientType(Ingredient ing) {
		if (ing != null) {
			ingredient = ing;
			if ((ing.getAmount() != null) && (ing.getAmount().getUnit() != null) 
					&& (ing.getAmount().getUnit().getId() != null)){
				unitId = ing.getAmount().getUnit().getId();
			}
			if ( (ing.getAmount() != null) && (ing.getAmount().getQuantity() != null)) {
				quantity = ing.getAmount().getQuantity().floatValue();
			}
			// A missing or zero quantity is replaced by 1, and the ingredient's own amount, when
			// present, is rewritten to match.
			if (quantity == 0) {
				quantity = 1;
				if (ing.getAmount() != null) {
					ing.getAmount().setQuantity(Fraction.getFraction(1.0));
					ing.getAmount().setQuantityString("1");
				}
			}
			if (ing.getBrand() != null && ing.getBrand().getId() != null) {
				brand = ing.getBrand();
				uid =  ing.getBrand().getId(); 
			}
			if (ing.getFood() != null && ing.getFood().getBrands() != null) {
				brands = ing.getFood().getBrands();
			}
			if (brand != null && brand.getId() != null) {
				// A null divide flag counts as false.
				dividePkg =  brand.getDivide() == null ? false : brand.getDivide();
				if (brand.getPrice() != null && brand.getPrice().getBigDecimalValue() != null) {
					try {
						price =  String.valueOf(brand.getPrice().getBigDecimalValue().doubleValue()).toCharArray();
						// Both price fields come from the same BigDecimal. If the conversion
						// throws, the stack trace is printed and price and dollar keep whatever
						// was already assigned.
						dollar = brand.getPrice().getBigDecimalValue().doubleValue();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (brand.getGroup() != null) {
					isPerishable = brand.getGroup().getPerishable();
				}
				Collection<VolumeWeightConversion> collVWC = brand.getVolumeWeightConversions();
				if (collVWC != null && !collVWC.isEmpty()) {
					this.wvcs =  (List<VolumeWeightConversion>) collVWC;
				}
				Amount pkgSize = brand.getPackageSize();
				if (pkgSize != null) {
					if (pkgSize.getUnit() != null && pkgSize.getUnit().getId() != null) {
						this.bulkUnit = pkgSize.getUnit().getId();
					}
					if (pkgSize.getQuantity() != null) {
						packageSize = pkgSize.getQuantity().floatValue();
					}
					// Only a VOLUME package unit selects the volume fields. Any other type, or a
					// null unit, falls to the weight branch.
					if (pkgSize.getUnit() != null && pkgSize.getUnit().getType() == UnitType.VOLUME) {
						if (brand != null && brand.getServingSize() != null && brand.getServingSize().getUnit() != null && brand.getServingSize().getUnit().getId() != null) {
							singleVolumeUnit =  brand.getServingSize().getUnit().getId();
							if (brand.getServingsPerContainer() != null && brand.getServingSize().getQuantity() != null) {
								// For example, 8 servings per container and a serving quantity of
								// 2 give 4. A zero serving quantity gives an infinite or NaN
								// double rather than an exception.
								singleVolumeConversion =  brand.getServingsPerContainer().doubleValue() / brand.getServingSize().getQuantity().doubleValue();
							}
						}
					} else {
						if (brand != null && brand.getServingSize() != null && brand.getServingSize().getUnit() != null && brand.getServingSize().getUnit().getId() != null) {
							singleWeightUnit =  brand.getServingSize().getUnit().getId();
							if (brand.getServingsPerContainer() != null && brand.getServingSize().getQuantity() != null) {
								singleWeightConversion =  brand.getServingsPerContainer().doubleValue() / brand.getServingSize().getQuantity().doubleValue();
							}
						}
					}
				}
				// Reads the package size a second time to fill packageUnit; packageSize receives
				// the same value it got above.
				if (brand.getPackageSize()!= null) {
					if (brand.getPackageSize().getUnit() != null) {
					packageUnit = brand.getPackageSize().getUnit().getId();
					}
					if(brand.getPackageSize().getQuantity() != null) {
					packageSize = brand.getPackageSize().getQuantity().floatValue();
					}
				}	
				// serve and serveUnit are set whatever the unit type, unlike the single-volume and
				// single-weight fields.
				if(brand.getServingSize() != null) {
					if(brand.getServingSize().getUnit() != null) {
					serveUnit = brand.getServingSize().getUnit().getId();
					}
					if(brand.getServingSize().getQuantity() != null) {
					serve = brand.getServingSize().getQuantity().floatValue();
					}
				}
			}
		}
	}
}
