/*
 * Copies an ingredient's amount, plus its brand's perishability, first volume-weight conversion,
 * package size and serving data, into flat fields through the static getWrapper. Any field stays
 * at its Java default when the matching source value is null. Whether serving data lands in the
 * volume pair or the weight pair depends on the package unit's type.
 */
package com.taldelin.cookn.core.util.list;

import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.UnitType;
import com.taldelin.cookn.core.model.VolumeWeightConversion;

import java.util.Collection;

public class IngredientWrapper
{

	Ingredient ingredient;

	VolumeWeightConversion vwc;

	double singleVolumeConversion;

	long singleVolumeUnit;

	double singleWeightConversion;

	long singleWeightUnit;

	boolean isPerishable = false;

	Brand brand;

	long unitId;

	float quantity;

	long bulkUnit;

	float bulkQuantity;

	/**
	 *  Get a wrapper from the ingredient
	 * @param ing the ingredient 
	 * @return the wrapper
	 */
	public static IngredientWrapper getWrapper(Ingredient ing)
	{
		Amount pkgSize;

		// Stays null when the ingredient or its id is null, so callers must check the result.
		IngredientWrapper iw = null;

		if (ing == null || ing.getId() == null)
		{
			/*
			 * invalid wrapper
			 */
		}
		else
		{
			iw = new IngredientWrapper();

			iw.ingredient = ing;

			// unitId and quantity stay 0 when the amount or any part of it is null.
			if (ing.getAmount() != null && ing.getAmount().getUnit() != null
					&& ing.getAmount().getUnit().getId() != null)
			{
				iw.unitId = ing.getAmount().getUnit().getId();
			}

			if (ing.getAmount() != null && ing.getAmount().getQuantity() != null)
			{
				iw.quantity = ing.getAmount().getQuantity().floatValue();
			}

			if (ing.getBrand() != null)
			{
				iw.brand = ing.getBrand();
			}

			// Without a brand, every brand-derived field keeps its default.
			if (iw.brand != null)
			{
				if (iw.brand.getGroup() != null)
				{
					iw.isPerishable = iw.brand.getGroup().getPerishable();
				}

				Collection<VolumeWeightConversion> collVWC = iw.brand.getVolumeWeightConversions();

				if (collVWC != null && !collVWC.isEmpty())
				{
					// Only the first element in the collection's iteration order is kept, and any
					// others are ignored.
					iw.vwc = (VolumeWeightConversion) collVWC.toArray()[0];
				}

				// bulkUnit and bulkQuantity come from the brand's package size, not from the
				// ingredient amount.
				pkgSize = iw.brand.getPackageSize();

				if (pkgSize != null)
				{
					if (pkgSize.getUnit() != null && pkgSize.getUnit().getId() != null)
					{
						iw.bulkUnit = pkgSize.getUnit().getId();
					}

					if (pkgSize.getQuantity() != null)
					{
						iw.bulkQuantity = pkgSize.getQuantity().floatValue();
					}

					// A package with a null unit, or with any non-volume unit type, falls through
					// to the weight branch.
					if (pkgSize.getUnit() != null && pkgSize.getUnit().getType() == UnitType.VOLUME)
					{
						if (iw.brand.getServingSize() != null
								&& iw.brand.getServingSize().getUnit() != null
								&& iw.brand.getServingSize().getUnit().getId() != null)
						{
							iw.singleVolumeUnit = iw.brand.getServingSize().getUnit().getId();
							// Servings per container over serving quantity, e.g. 10 servings of
							// 0.5 cups gives 20. Stays zero if either value is null.
							if (iw.brand.getServingsPerContainer() != null
									&& iw.brand.getServingSize().getQuantity() != null)
							{
								iw.singleVolumeConversion = iw.brand.getServingsPerContainer()
										.doubleValue()
										/ iw.brand.getServingSize().getQuantity().doubleValue();
							}
						}
					}
					else
					{
						if (iw.brand.getServingSize() != null
								&& iw.brand.getServingSize().getUnit() != null
								&& iw.brand.getServingSize().getUnit().getId() != null)
						{
							iw.singleWeightUnit = iw.brand.getServingSize().getUnit().getId();
							// Same ratio as the volume branch, e.g. 8 servings of 2 ounces gives
							// 4; it stays zero if either value is null.
							if (iw.brand.getServingsPerContainer() != null
									&& iw.brand.getServingSize().getQuantity() != null)
							{
								iw.singleWeightConversion = iw.brand.getServingsPerContainer()
										.doubleValue()
										/ iw.brand.getServingSize().getQuantity().doubleValue();
							}
						}
					}

				}
			}
		}

		// The wrapper holds references to the ingredient and brand, not copies.
		return iw;
	}

}
