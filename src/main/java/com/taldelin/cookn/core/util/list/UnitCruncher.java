/*
 * Converts recipe ingredient amounts into the units of brand packages and ranks candidate brands
 * by how well a package size fits the needed amount. The two convertToBulkUnit variants route each
 * conversion through the shared Tree by unit type: a same-type conversion, volume to weight or
 * weight to volume through a volume/weight pair, per-item weights or volumes, or a unit's own
 * conversion quantity, with -1 meaning no route applied. findClosestSizeBrand and its 2 variant
 * call them once per brand, divide by the package quantity, and pass the ratios to SortRank to
 * pick a brand. adjustIngredients uses the first variant to rewrite amounts in package units and
 * then merges entries that share a brand or an interchangeable food.
 */
package com.taldelin.cookn.core.util.list;

import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.model.UnitType;
import com.taldelin.cookn.core.model.VolumeWeightConversion;
import com.taldelin.cookn.core.service.ServiceFactory;

import java.util.Vector;

import org.apache.commons.lang.math.Fraction;

public class UnitCruncher
{
	/**
	 * Supplies every unit-to-unit conversion through conversion(value, fromId, toId) and the
	 * smaller-measure lookup; the conversion and brand-ranking methods all read it, so it must be
	 * set before they run.
	 */
	private Tree	tree;

	public UnitCruncher(Tree tree)
	{
		super();
		this.tree = tree;
	}
	
	public Tree getTree()
	{
		return this.tree;
	}
	
	/**
	 * Later calls use the new tree at once, because no conversion result is kept between calls.
	 */
	public void setTree(Tree _tree)
	{
		this.tree = _tree;
	}

	/**
	 * Orders the first rankCnt entries in place so that the chosen entry ends up in rank[0];
	 * entries at index rankCnt and beyond are never read or moved.
	 */
	public void SortRank(RankType[] rank, int rankCnt, boolean findNearest)
	{
		// Massage RankType to place 1 as 0 and 0 as 1 so Nearest will work
		// properly.
		if (findNearest)
		{
			// Each ratio becomes its distance from 1, so 0.8 becomes 0.2 and 1.5 becomes 0.5; the
			// entries keep these changed values after the method returns.
			for (int i = 0; i < rankCnt; i++)
			{
				if (rank[i].rank < 1)
					rank[i].rank = 1 - rank[i].rank;
				else
					rank[i].rank = rank[i].rank - 1;
			}
		}
		
		boolean swiped = true;
		
		// Sort
		do 
		{
			// Bubble sort, ascending by rank, repeating passes until one makes no swap; the strict
			// less-than keeps equal entries in their original order.
			swiped = false;
			for (int i = 1; i < rankCnt; i++)
			{
				if (rank[i].rank < rank[i - 1].rank)
				{
					RankType tmpRank = rank[i - 1];
					rank[i - 1] = rank[i];
					rank[i] = tmpRank;
					swiped = true;
				}
			}
		} while (swiped);

		// Massage found ranks
		if (!findNearest)
		{
			// When the smallest ratio is below 1, rank[0] is replaced by the last entry whose
			// ratio is at most 1, which is the largest such ratio because the list is sorted; with
			// 0.4, 0.9 and 1.3 it becomes the 0.9 entry and shares that object with its slot.
			if (rank[0].rank < 1)
			{
				for (int j = 0; j < rankCnt; j++)
				{
					if (j == 0)
						;
					else
					{
						if (rank[j].rank <= 1)
							rank[0] = rank[j];
					}
				}
			}
			else
			{
				// All ratios are at least 1, so the entries are re-sorted by fractional part
				// alone: for 2.5, 1.2 and 3.0 the parts are 0.5, 0.2 and 0.0, and 3.0 comes first
				// as the closest whole number of packages.
				do
				{
					swiped = false;
					for (int k = 1; k < rankCnt; k++)
					{
						if (rank[k].rank - Math.floor(rank[k].rank) < rank[k - 1].rank - Math.floor(rank[k - 1].rank))
						{
							RankType tmpRank = rank[k - 1];
							rank[k - 1] = rank[k];
							rank[k] = tmpRank;
							swiped = true;
						}
					}
				} while (swiped);
			}
		}
	}

	/**
	 * Returns value converted from unit into bulkUnit, or -1 when no branch applies, and may set
	 * ingredient.unitId to the unit the result is in, which later callers read. The outer test
	 * separates out the case of unit lacking an id while bulkUnit exists; the inner test separates
	 * out bulkUnit lacking a usable id while unit exists.
	 */
	public double convertToBulkUnit(float value, Unit unit, Unit bulkUnit, IngredientWrapper ingredient)
	{
		double newValue = -1;

		if ((unit != null && unit.getId() != null) || bulkUnit == null)
		{
			if ((bulkUnit != null && bulkUnit.getId() != null && bulkUnit.getId() != 0l) || unit == null)
			{
				// if units on ing and brand are the same, let it go through
				if (bulkUnit != null && unit != null && unit.getType() == bulkUnit.getType())
				{
					// Both units are volume or both are weight, so the tree converts directly
					// between their ids.
					newValue = tree.conversion(value, unit.getId(), bulkUnit.getId());
				}
				else if ((unit != null && unit.getType() == UnitType.VOLUME) && (bulkUnit != null && bulkUnit.getType() == UnitType.WEIGHT) && hasConversion(ingredient))
				{
					// going from volume to weight, so check to see if bulk
					// volume
					// unit needs to be converted to the vwc unit
					double total_in_basic_volume = 0;
					// The amount is first brought into the pair's volume unit; without that unit
					// it is taken as already expressed in it.
					if (ingredient.vwc.getVolume().getUnit() != null && ingredient.vwc.getVolume().getUnit().getId() != null)
					{
						total_in_basic_volume = tree.conversion(value, unit.getId(), ingredient.vwc.getVolume().getUnit().getId());
					}
					else
					{
						total_in_basic_volume = value;
					}
					
					if (total_in_basic_volume > 0)
					{
						float weightValue = ingredient.vwc.getWeight().getQuantity().floatValue();
						long weightUnitId = 0l;
						if (ingredient.vwc.getWeight().getUnit() != null && ingredient.vwc.getWeight().getUnit().getId() != null)
						{
							weightUnitId = ingredient.vwc.getWeight().getUnit().getId();
						}
						float volumeValue = ingredient.vwc.getVolume().getQuantity().floatValue();
						// density is volume per unit of weight, so weight is volume divided by
						// density: with a pair of 1 cup to 120 g, density is 1/120 and 2 cups give
						// 240 in the pair's weight unit, which is then converted to bulkUnit. A
						// zero weight or a non-positive density is replaced by 1 so no division by
						// zero happens.
						float density = volumeValue / (weightValue != 0 ? weightValue : 1);
						newValue = tree.conversion(total_in_basic_volume / (density > 0 ? density : 1), weightUnitId, bulkUnit.getId());
						// Records that the result is now expressed in bulkUnit.
						ingredient.unitId = bulkUnit.getId();
					}
				}
				else if ((unit != null && unit.getType() == UnitType.WEIGHT) && (bulkUnit != null && bulkUnit.getId() != null && bulkUnit.getId() != 0l) && (bulkUnit.getType() == UnitType.VOLUME) && hasConversion(ingredient))
				{
					// Going from weight to volume, so check to see if bulk
					// weight needs to be
					// converted to vwc weight.
					float weightValue = ingredient.vwc.getWeight().getQuantity().floatValue();
					long weightUnitId = 0l;
					long volumeUnitId = 0l;
					if (ingredient.vwc.getWeight().getUnit() != null && ingredient.vwc.getWeight().getUnit().getId() != null)
					{
						weightUnitId = ingredient.vwc.getWeight().getUnit().getId();
					}
					if (ingredient.vwc.getVolume().getUnit() != null && ingredient.vwc.getVolume().getUnit().getId() != null)
					{
						volumeUnitId = ingredient.vwc.getVolume().getUnit().getId();
					}
					float volumeValue = ingredient.vwc.getVolume().getQuantity().floatValue();
					// A pair without a weight unit id leaves weightUnitId at 0; only a positive
					// converted total goes on, otherwise newValue stays -1.
					double total_in_basic_weight = tree.conversion(value, unit.getId(), weightUnitId);
					if (total_in_basic_weight > 0)
					{
						float density = volumeValue / (weightValue > 0 ? weightValue : 1);
						// Weight times density gives volume in the pair's volume unit, so 240 g at
						// 1/120 gives 2, which is then converted to bulkUnit.
						newValue = tree.conversion(total_in_basic_weight * (density > 0 ? density : 1), volumeUnitId, bulkUnit.getId());
						ingredient.unitId = bulkUnit.getId();
					}
				}
				else
				{
					// find smaller unit
					Amount sample      = tree.getSmallerMeasure(value, bulkUnit);
					if(sample != null)
					{
						newValue           = sample.getQuantity().floatValue();
						ingredient.unitId = sample.getUnit().getId();
					}
				}
			}
			else
			{
				// bulk unit is null or has no id, so handle weight/volume conversions with brand singleweight/singlevolume
				if (unit.getType() == UnitType.WEIGHT && hasSingleItemConversion(ingredient, unit))
				{
					// Per-item route: the amount is converted to the item weight unit and divided
					// by one item's weight, giving a count, so 300 g with items of 150 g gives 2;
					// the volume branch below works the same way.
					newValue = tree.conversion(value, unit.getId(), ingredient.singleWeightUnit);
					newValue = newValue / ingredient.singleWeightConversion;
				}
				else if (unit.getType() == UnitType.VOLUME && hasSingleItemConversion(ingredient, unit))
				{
					newValue = tree.conversion(value, unit.getId(), ingredient.singleVolumeUnit);
					newValue = newValue / ingredient.singleVolumeConversion;
				}
				else if (unit.getType() == UnitType.VOLUME && hasNoConversion(unit) != 0)
				{	
					// The unit has a positive conversion quantity and no conversion unit, so the
					// amount is scaled by it: 3 with a quantity of 4 gives 12.
					newValue = value * hasNoConversion(unit);
					if (unit.getConversionUnit() != null)
						ingredient.unitId = unit.getConversionUnit().getId();
				}
				else if (unit.getId() == null || unit.getId() == 0l)
				{
					// A unit without an id multiplies the amount by the brand's price value, but
					// only when that value is neither -1 nor 0; otherwise the result stays -1.
					if (ingredient.brand.getPrice().getBigDecimalValue().floatValue() != -1f && ingredient.brand.getPrice().getBigDecimalValue().floatValue() != 0) 
						newValue = value * ingredient.brand.getPrice().getBigDecimalValue().floatValue();
				}
			}
		}
		else
		{
			// the original converison unit is null, so take the bulk unit and covernt to that using either the singleweight singe volume chart or nul vols
			if (bulkUnit.getType() == UnitType.WEIGHT && hasSingleItemConversion(ingredient, bulkUnit))
			{
				// Reverse of the per-item route: a count times one item's weight is converted from
				// the item unit into bulkUnit, so 2 items of 150 g give 300 g before conversion.
				newValue = tree.conversion(value * ingredient.singleWeightConversion, ingredient.singleWeightUnit, bulkUnit.getId());
			}
			else if (bulkUnit.getType() == UnitType.VOLUME && hasSingleItemConversion(ingredient, bulkUnit))
			{
				newValue = tree.conversion(value * ingredient.singleVolumeConversion, ingredient.singleVolumeUnit, bulkUnit.getId());
			}
			else if (bulkUnit.getType() == UnitType.VOLUME && hasNoConversion(bulkUnit) != 0)
			{
				// Division undoes the scaling used in the other direction: 12 with a quantity of 4
				// gives 3.
				newValue = value / hasNoConversion(bulkUnit);
			}
			else
			{
				if (bulkUnit.getId() == null || bulkUnit.getId() == 0l)
				{
					// Divides by the price value, the reverse of the multiplication used when only
					// unit exists; 0 is excluded, which also keeps this division from being by
					// zero.
					if (ingredient.brand.getPrice().getBigDecimalValue().floatValue() != -1f && ingredient.brand.getPrice().getBigDecimalValue().floatValue() != 0) 
						newValue = value / ingredient.brand.getPrice().getBigDecimalValue().floatValue();
				}
			}
		}
		
		// Prints the food name, the result and the unit id to standard output, and for a non-zero
		// id also looks the unit up through the units service to print its name.
		if (ingredient.ingredient.getFood() != null ) {
			System.out.println("Ing : " + ingredient.ingredient.getFood().getName());
			System.out.println("New value : " + newValue);
			System.out.println("Unit is : " + ingredient.unitId);
			if(ingredient.unitId != 0){
				Unit u = ServiceFactory.getInstance().getUnitsService().findUnit(ingredient.unitId);
				if(u != null){
					System.out.println("Unit name = " + u.getName());
				}
			}
		}
		
		// Holds -1 when no branch assigned a value; findClosestSizeBrand ranks only positive
		// results.
		return newValue;
	}
	
	/**
	 * Follows the same routing as convertToBulkUnit for IngredientWrapper2, which holds an array
	 * of volume/weight pairs and a package size. It never changes the ingredient, and when both
	 * units exist but no route fits it returns -1 rather than asking the tree for a smaller
	 * measure.
	 */
	public double convertToBulkUnit2(double value, Unit unit, Unit bulkUnit, IngredientWrapper2 ingredient)
	{
		double newValue = -1;

		if ((unit != null && unit.getId() != null) || bulkUnit == null)
		{
			// With neither unit, the amount is divided by the package size unless that size is -1
			// or 0, and the method returns at once.
			if (unit == null && bulkUnit == null)
			{
				// pick brandrec from front
				if (ingredient.packageSize != -1 && ingredient.packageSize != 0) 
					newValue = value / ingredient.packageSize;
				
				return newValue;
			}
			
			// unit is non-null here, because the both-null case returned above.
			if (bulkUnit == null)
			{
				// bulk unit is null, so handle weight/volume conversions with brand singleweight/singlevolume
				if (unit != null && unit.getType() == UnitType.WEIGHT && hasSingleItemConversion2(ingredient, unit))
				{
					newValue = tree.conversion(value, unit.getId(), ingredient.singleWeightUnit);
					newValue = newValue / ingredient.singleWeightConversion;
				}
				else if (unit != null && unit.getType() == UnitType.VOLUME && hasSingleItemConversion2(ingredient, unit))
				{
					newValue = tree.conversion(value, unit.getId(), ingredient.singleVolumeUnit);
					newValue = newValue / ingredient.singleVolumeConversion;
				}
				else if (unit != null && unit.getType() == UnitType.VOLUME && hasNoConversion(unit) != 0)
				{
					// null volume conversion
					newValue = value * hasNoConversion(unit);
				}
				else if (unit == null && ingredient.packageSize != -1 && ingredient.packageSize != 0) 
					newValue = value * ingredient.packageSize;
			}
			else
			{
				double originalValue = value;
				// && binds tighter than ||, so this reads as both volume or both weight.
				if (unit != null && unit.getType() == UnitType.VOLUME && bulkUnit != null && bulkUnit.getType() == UnitType.VOLUME || unit != null && unit.getType() == UnitType.WEIGHT && bulkUnit != null && bulkUnit.getType() == UnitType.WEIGHT)
				{
					// if units on ing and brand are the same, as far as weight or volume, let it go through
					newValue = tree.conversion(value, unit.getId(), bulkUnit.getId());
				}
				else if ((unit != null && unit.getType() == UnitType.VOLUME) && (bulkUnit != null && bulkUnit.getType() == UnitType.WEIGHT) && hasConversion3(ingredient))
				{
					// going from volume to weight, so check to see if bulk volume unit needs to be converted to the vwc unit
					// try first volume (length = 1) (from, to)
					double total_in_basic_volume = 0; 
					// Up to three pairs are tried in order; a pair is used only when converting
					// into its volume unit gives a positive total and it has a weight with a unit.
					if (ingredient.vwc.length >= 1)
					{
						if (ingredient.vwc[0].getVolume().getUnit() != null)
						{
							total_in_basic_volume = tree.conversion(value, unit.getId(), ingredient.vwc[0].getVolume().getUnit().getId());
						}
					}
					if (total_in_basic_volume > 0 && ingredient.vwc[0].getWeight() != null && ingredient.vwc[0].getWeight().getUnit() != null)
					{
						float weightValue  = ingredient.vwc[0].getWeight().getQuantity().floatValue();
						// Same density rule as convertToBulkUnit, except that only a zero density
						// is replaced by 1, not a negative one.
						float density = ingredient.vwc[0].getVolume().getQuantity().floatValue() / (weightValue != 0 ? weightValue : 1);
						newValue = tree.conversion(total_in_basic_volume / (density != 0 ? density : 1), ingredient.vwc[0].getWeight().getUnit().getId(), bulkUnit.getId());
					}
					else
					{
						// The first pair gave nothing, so the second is tried; with fewer than two
						// pairs the total stays 0, and the test below stops before vwc[1] is
						// indexed.
						value = originalValue;
						total_in_basic_volume = 0;
						// first conversion did not work, try second
						if (ingredient.vwc.length >= 2)
						{
							if (ingredient.vwc[1].getVolume().getUnit() != null)
							{
								total_in_basic_volume = tree.conversion(value, unit.getId(), ingredient.vwc[1].getVolume().getUnit().getId());
							}
						}
						// Each pair checks its weight and unit for null before use.
						if (total_in_basic_volume > 0 && ingredient.vwc[1].getWeight() != null && ingredient.vwc[1].getWeight().getUnit() != null)
						{
							float weightValue  = ingredient.vwc[1].getWeight().getQuantity().floatValue();
							float density = ingredient.vwc[1].getVolume().getQuantity().floatValue() / (weightValue != 0 ? weightValue : 1);
							newValue = tree.conversion(total_in_basic_volume / (density != 0 ? density : 1), ingredient.vwc[1].getWeight().getUnit().getId(), bulkUnit.getId());
						}
						else
						{
							// Third and last attempt, guarded the same way by a zero total when
							// the array is shorter; if it fails the result stays -1.
							value = originalValue;
							total_in_basic_volume = 0;
							// second conversion did not work, try third
							if (ingredient.vwc.length >= 3)
							{
								if (ingredient.vwc[2].getVolume().getUnit() != null)
								{
									total_in_basic_volume = tree.conversion(value, unit.getId(), ingredient.vwc[2].getVolume().getUnit().getId());
								}
							}
							if (total_in_basic_volume > 0 && ingredient.vwc[2].getWeight() != null && ingredient.vwc[2].getWeight().getUnit() != null)
							{
								float weightValue  = ingredient.vwc[2].getWeight().getQuantity().floatValue();
								float density = ingredient.vwc[2].getVolume().getQuantity().floatValue() / (weightValue != 0 ? weightValue : 1);
								newValue = tree.conversion(total_in_basic_volume / (density != 0 ? density : 1), ingredient.vwc[2].getWeight().getUnit().getId(), bulkUnit.getId());
							}
						}
					
					}
				}
				else if ((unit != null && unit.getType() == UnitType.WEIGHT) && (bulkUnit != null && bulkUnit.getType() == UnitType.VOLUME) && hasConversion3(ingredient))
				{
					// Going from weight to volume, so check to see if bulk weight needs to be converted to vwc weight (try first, then second).
					float weightValue;
					// Pairs are tried by their weight unit. After a positive first total the first
					// pair's volume unit decides; if it is missing and more pairs exist, the
					// second pair is retried, and that retry needs a total above 1 rather than
					// above 0.
					double originalValueForWeight = value;
					double total_in_basic_weight = 0;
					
					// length = 1
					if (ingredient.vwc.length >= 1)
					{
						if (ingredient.vwc[0].getWeight().getUnit() != null)
						{
							total_in_basic_weight = tree.conversion(value, unit.getId(), ingredient.vwc[0].getWeight().getUnit().getId());
						}
					}
					if (total_in_basic_weight > 0)
					{
						weightValue  = ingredient.vwc[0].getWeight().getQuantity().floatValue();
						float density = ingredient.vwc[0].getVolume().getQuantity().floatValue() / (weightValue != 0 ? weightValue : 1);
						// Volume is weight times density, so 240 g at 1/120 gives 2 of the pair's
						// volume unit before conversion to bulkUnit.
						if (ingredient.vwc[0].getVolume().getUnit() != null)							
							newValue = tree.conversion(total_in_basic_weight * (density != 0 ? density : 1), ingredient.vwc[0].getVolume().getUnit().getId(), bulkUnit.getId());
						else if (ingredient.vwc.length > 1)
						{
							originalValueForWeight = value;
							total_in_basic_weight = 0;
							if (ingredient.vwc.length >= 2)
							{
								if (ingredient.vwc[1].getWeight().getUnit() != null)
								{
									total_in_basic_weight = tree.conversion(originalValueForWeight, unit.getId(), ingredient.vwc[1].getWeight().getUnit().getId());
								}
							}
							if (total_in_basic_weight > 1)
							{
								weightValue = ingredient.vwc[1].getWeight().getQuantity().floatValue();
								density = ingredient.vwc[1].getVolume().getQuantity().floatValue() / (weightValue != 0 ? weightValue : 1);
								if (ingredient.vwc[1].getVolume().getUnit() != null)								
									newValue = tree.conversion(total_in_basic_weight * (density != 0 ? density : 1), ingredient.vwc[1].getVolume().getUnit().getId(), bulkUnit.getId());
							}
						}
					}
					else
					{
						// The first pair's weight unit gave no positive total, so the second pair
						// is tried and then the third, each needing a positive total and a volume
						// unit.
						value = originalValueForWeight;
						total_in_basic_weight = 0;
						// if unit of one of the vwc's does not have a conversion, try the other.
						if (ingredient.vwc.length >= 2)
						{
							if (ingredient.vwc[1].getWeight().getUnit() != null)
							{
								total_in_basic_weight = tree.conversion(value, unit.getId(), ingredient.vwc[1].getWeight().getUnit().getId());
							}
						}
						if (total_in_basic_weight > 0 && ingredient.vwc[1].getVolume().getUnit() != null)
						{
							weightValue = ingredient.vwc[1].getWeight().getQuantity().floatValue();
							float density = ingredient.vwc[1].getVolume().getQuantity().floatValue() / (weightValue != 0 ? weightValue : 1);
							newValue = tree.conversion(total_in_basic_weight * (density != 0 ? density : 1), ingredient.vwc[1].getVolume().getUnit().getId(), bulkUnit.getId());
						}
						else
						{
							value = originalValueForWeight;
							total_in_basic_weight = 0;
							// second conversion did not work, try third
							if (ingredient.vwc.length >= 3)
							{
								if (ingredient.vwc[2].getWeight().getUnit() != null)
								{
									total_in_basic_weight = tree.conversion(value, unit.getId(), ingredient.vwc[2].getWeight().getUnit().getId());
								}
							}
							if (total_in_basic_weight > 0 && ingredient.vwc[2].getVolume().getUnit() != null)
							{
								weightValue  = ingredient.vwc[2].getWeight().getQuantity().floatValue();
								float density = ingredient.vwc[2].getVolume().getQuantity().floatValue() / (weightValue != 0 ? weightValue : 1);
								newValue = tree.conversion(total_in_basic_weight * (density != 0 ? density : 1), ingredient.vwc[2].getVolume().getUnit().getId(), bulkUnit.getId());
							}
						}								
					}
				}
			}
		}
		else
		{
			// the original conversion unit is null, so take the bulk unit and convert to that using either the (singleweight, singe volume, chart) or null vols
			if (bulkUnit.getType() == UnitType.WEIGHT && hasSingleItemConversion2(ingredient, bulkUnit))
			{
				newValue = tree.conversion(value * ingredient.singleWeightConversion, ingredient.singleWeightUnit, bulkUnit.getId());
			}
			else if (bulkUnit.getType() == UnitType.VOLUME && hasSingleItemConversion2(ingredient, bulkUnit))
			{
				newValue = tree.conversion(value * ingredient.singleVolumeConversion, ingredient.singleVolumeUnit, bulkUnit.getId());
			}
			else if (bulkUnit.getType() == UnitType.VOLUME && hasNoConversion(bulkUnit) != 0)
			{
				// There is no price route in this variant, so any other unit-less case returns -1.
				newValue = value / hasNoConversion(bulkUnit);
			}
		}
		return newValue;
	}

	/**
	 * Checks only that a brand and one pair object exist; the conversion branches then read the
	 * pair's quantities directly.
	 */
	private boolean hasConversion(IngredientWrapper ingredient)
	{
		if (ingredient.brand == null)
			return false;
		else
		{
			if (ingredient.vwc == null)
				return false;
			else
				return true;
		}
	}

	/**
	 * True only when a brand and the pair array exist, at least one pair has a volume and a weight
	 * that each carry a quantity string and a unit, and ingredient.bulkUnit is non-zero. The
	 * complete pair need not be the first, which is why convertToBulkUnit2 checks each pair it
	 * tries.
	 */
	private boolean hasConversion3(IngredientWrapper2 ingredient)
	{
		if (ingredient.brand == null)
			return false;
		if (ingredient.vwc == null)
			return false;

		boolean hasConversion = false;
		for (VolumeWeightConversion vwc : ingredient.vwc)
		{
			if (vwc != null)
			{
				if (vwc.getVolume() != null && vwc.getVolume().getQuantityString() != null)
				{
					if (vwc.getVolume().getUnit() != null)
					{
						if (vwc.getWeight() != null && vwc.getWeight().getQuantityString() != null)
						{
							if (vwc.getWeight().getUnit() != null)
								hasConversion = true;
						}
					}
				}
			}
		}
		if (hasConversion && ingredient.bulkUnit != 0l)
			return true;
		else
			return false;
	}

	/**
	 * Returns the unit's conversion quantity when it has no conversion unit and the quantity is
	 * positive, otherwise 0; callers treat 0 as no such conversion and call again to get the
	 * value.
	 */
	private float hasNoConversion(Unit unit)
	{
		if (unit.getConversionUnit() == null && unit.getConversionQuantity() != null) 
			if (unit.getConversionQuantity().floatValue() > 0)
				return unit.getConversionQuantity().floatValue();
		
		return 0;
	}

	/**
	 * Picks the weight or volume fields by the given unit's type and needs both a positive
	 * per-item amount and a non-zero unit id; any other unit type gives false.
	 */
	private boolean hasSingleItemConversion(IngredientWrapper ingredient, Unit bulkUnit)
	{
		if (bulkUnit.getType() == UnitType.WEIGHT)
		{
			if (ingredient.singleWeightConversion > 0 && ingredient.singleWeightUnit != 0)
				return true;
			else
				return false;
		}
		else if (bulkUnit.getType() == UnitType.VOLUME)
		{
			if (ingredient.singleVolumeConversion > 0 && ingredient.singleVolumeUnit != 0)
				return true;
			else
				return false;
		}

		return false;
	}

	/**
	 * Same test as hasSingleItemConversion, applied to IngredientWrapper2.
	 */
	private boolean hasSingleItemConversion2(IngredientWrapper2 ingredient, Unit bulkUnit)
	{		
		if (bulkUnit.getType() == UnitType.WEIGHT)
		{
			if (ingredient.singleWeightConversion > 0 && ingredient.singleWeightUnit != 0)
				return true;
			else
				return false;
		}
		else if (bulkUnit.getType() == UnitType.VOLUME)
		{
			if (ingredient.singleVolumeConversion > 0 && ingredient.singleVolumeUnit != 0)
				return true;
			else
				return false;
		}

		return false;
	}

	/**
	 * Ranks each brand by the converted amount divided by its package quantity, which is the
	 * number of packages needed, and fills a ClosestBrandAttribute with the chosen brand id, the
	 * amount in its package unit and that unit's id. A ratio of exactly 1 ends the search at once.
	 */
	public ClosestBrandAttribute findClosestSizeBrand(float value, IngredientWrapper ingred, Brand[] brands, Unit bestBulkUnit, boolean findNearest, boolean areInterchangeable, boolean genericUnit, boolean genericBrand)
	{
		ClosestBrandAttribute cba = new ClosestBrandAttribute();
		
		// Holds up to 200 entries; the slot at rankCnt is always allocated but unfilled, and
		// rank[0] starts at 0 so the == 1 test below fails when nothing was ranked.
		RankType[] rank = new RankType[200];
		int rankCnt = 0;
		rank[0] = new RankType();
		rank[0].rank = 0;
		double newValue = 0.0;

		for (Brand brand : brands) {
			// Skips the ingredient's own brand unless brands are interchangeable or a generic unit
			// was asked for.
			if (!areInterchangeable && ingred.brand.getId() == brand.getId() && genericUnit == false)
				continue;

			// A generic unit on a dividable brand ends the search with the ingredient's id and
			// package unit at rank 1, so the selection below skips sorting.
			if (genericUnit && ingred.brand.getDivide()) {
				cba.bestBulkUnitId = ingred.brand.getPackageSize().getUnit().getId();
				rank[0].uid = ingred.ingredient.getId();
				rank[0].rank = 1.0;
				break;
			}

			if (!genericBrand && ingred.brand.getId() == brand.getId())
				continue;

			// Any remaining generic-unit or dividable case is left unranked.
			if (genericUnit || ingred.brand.getDivide()) {
				continue;
			}

			// Step 1.  Take the unit found above and convert it to the bulkUnit.
			// If the unit is null and the bulkUnit is null,
			// then try the brand package size/qty
			// Step 2.  Once new value is found, rank it against the package size associated with the brand.
			newValue = convertToBulkUnit(value, bestBulkUnit, brand.getPackageSize().getUnit(), ingred);

			// Each conversion may overwrite ingred.unitId, so that field follows the brand tried
			// last until the winner is converted again below.
			if (newValue > 0) {
				// Each entry stores the candidate brand's id, as the 2 variant does.
				rank[rankCnt].uid = brand.getId();
				float pkgSize = brand.getPackageSize().getQuantity().floatValue();
				// 3 needed against a package of 2 gives 1.5, and 2 against 2 gives 1.0 and stops
				// the loop; a non-positive package quantity counts as 1.
				rank[rankCnt].rank = newValue / (pkgSize > 0 ? pkgSize : 1);

				// The exact match is copied into slot 0, overwriting any earlier candidate there,
				// so it is taken without sorting.
				if (rank[rankCnt].rank == 1) {
					rank[0].uid = rank[rankCnt].uid;
					rank[0].rank = rank[rankCnt].rank;
					break;
				} else {
					rankCnt++;
					rank[rankCnt] = new RankType();
				}
			}
		}

		// A brand is chosen when findNearest holds and at least one ratio exists, when two or more
		// exist, or on an exact match; with findNearest false and a single ratio, cba is returned
		// with its defaults.
		if ((findNearest && rankCnt != 0) || (rankCnt > 1) || (rank[0].rank == 1)) {
			if (rank[0].rank != 1) {
				// Sort all the Rank types
				SortRank(rank, rankCnt, findNearest);
			}

			// After SortRank with findNearest, rank[0].rank holds a distance rather than a ratio,
			// but only uid is read from here on.
			cba.bestBrandUid = rank[0].uid;
			// The value is recomputed for the chosen brand's package unit.
			Brand best = ingred.brand;
			// Finds the winning brand by id; when none matches, as in the generic-unit case where
			// uid is an ingredient id, the ingredient's own brand is used.
			for (Brand brand : brands) {
				if (brand.getId() != null && brand.getId().longValue() == rank[0].uid) {
					best = brand;
					break;
				}
			}
			// Recomputed because newValue still holds the result for the brand tried last, not the
			// winner.
			newValue = convertToBulkUnit(value, bestBulkUnit, best.getPackageSize().getUnit(), ingred);
			cba.value = (float)newValue;
			// When the winner's package unit has no id, bestBulkUnitId keeps any value set in the
			// generic-unit branch.
			if (best.getPackageSize().getUnit().getId() != null) {
				cba.bestBulkUnitId = best.getPackageSize().getUnit().getId();
			}
		}

		return cba;
	}
	
	/**
	 * Same search as findClosestSizeBrand but converts with convertToBulkUnit2, so trying brands
	 * leaves the wrapper unchanged.
	 */
	public ClosestBrandAttribute findClosestSizeBrand2(float value, IngredientWrapper2 ingred, Brand[] brands, Unit bestBulkUnit, boolean findNearest, boolean areInterchangeable, boolean genericUnit, boolean genericBrand)
	{
		ClosestBrandAttribute cba = new ClosestBrandAttribute();
		RankType[] rank = new RankType[200];
		int rankCnt = 0;
		rank[0] = new RankType();
		rank[0].rank = 0;

		for (Brand brand      : brands) {
			if (!areInterchangeable && (ingred.brand.getId() == brand.getId()) && !genericUnit)
				continue;

			if (genericUnit && ingred.brand.getDivide()) {
				cba.bestBulkUnitId = ingred.brand.getPackageSize().getUnit().getId();
				rank[0].uid        = ingred.ingredient.getId();
				rank[0].rank       = 1.0;
				break;
			}

			if (!genericBrand && ingred.brand.getId() == brand.getId())
				continue;
			
			if( genericUnit || ingred.brand.getDivide()){
				continue;
			}

			// Step 1.  Take the unit found above and convert it to the bulkUnit.
			// If the unit is null and the bulkUnit is null,
			// then try the brand package size/qty
			// Step 2.  Once new value is found, rank it against the package size associated with the brand.
			double newValue = convertToBulkUnit2(value, bestBulkUnit, brand.getPackageSize().getUnit(), ingred);
			if (newValue > 0) {
				
				rank[rankCnt].uid = brand.getId();
				float brandpkg = brand.getPackageSize().getQuantity().floatValue();
				rank[rankCnt].rank = newValue / (brandpkg > 0 ? brandpkg : 1);
				
				if (rank[rankCnt].rank == 1) {
					rank[0].uid  = rank[rankCnt].uid;
					rank[0].rank = rank[rankCnt].rank;
					break;
				} else {
					rankCnt++;
					rank[rankCnt] = new RankType();
				}
			}
		}
		
		// Same selection rule as findClosestSizeBrand, including the untouched result for a single
		// ratio when findNearest is false.
		if ((findNearest && rankCnt != 0) || (rankCnt > 1) || (rank[0].rank == 1)) {
			if (rank[0].rank != 1) {
				// Sort all the Rank types
				SortRank(rank, rankCnt, findNearest);
			}
			
			cba.bestBrandUid = rank[0].uid;
			Brand best = ingred.brand;
			for (Brand brand : brands) {
				if (brand.getId() != null && brand.getId().longValue() == rank[0].uid) {
					best = brand;
					break;
				}
			}
			double newValue = convertToBulkUnit2(value, bestBulkUnit, best.getPackageSize().getUnit(), ingred);
			cba.value = (float)newValue;

			if (best.getPackageSize().getUnit().getId() != null) 
				cba.bestBulkUnitId = best.getPackageSize().getUnit().getId();
		}

		return cba;
	}

	/**
	 * Converts each ingredient to its brand's package unit when possible, then merges it into the
	 * first kept entry with the same brand id, or with the same food when that food is
	 * interchangeable; otherwise it is appended, so first occurrences keep their order.
	 */
	public Vector<IngredientWrapper> adjustIngredients(Ingredient[] ingredients) {

		boolean flag = false;
		Vector<IngredientWrapper> iw = new Vector<IngredientWrapper>();

		for (Ingredient ing : ingredients) {
			
			flag = false;
			IngredientWrapper temp = IngredientWrapper.getWrapper(ing);
			// Read before conversion, so it is in the recipe's own unit.
			float value = ing.getAmount().getQuantity().floatValue();
			Unit unit = ing.getAmount().getUnit();

			if (temp.brand != null) {
				Unit bulkUnit = temp.brand.getPackageSize().getUnit();
				Amount amount = new Amount();
				if (bulkUnit != null) {
					// May also set temp.unitId as a side effect.
					double result = convertToBulkUnit(value, unit, bulkUnit, temp);
					// A -1 result from a failed conversion is not stored as the amount.
					if (result != 0 && result != -1) {
						amount.setQuantity(Fraction.getFraction(result));
						amount.setUnit(bulkUnit);
						temp.ingredient.setAmount(amount);
					}
				}
			}
			
			// Stops at the first kept entry that matches; flag stays false when none does.
			for (IngredientWrapper iwp: iw)
			{
			     // Brands are compared only when both wrappers have one.
			     if(iwp.brand != null && temp.brand != null && iwp.brand.getId() == temp.brand.getId()){
			    	 flag = true;
			     }
			     else{
			    	 // Entries for the same food merge only when the kept entry's food is marked
			    	 // interchangeable.
			    	 if(iwp.ingredient.getFood().getId() == temp.ingredient.getFood().getId()){
			    		 if(iwp.ingredient.getFood().isInterchangeable()){
			    		   flag = true;
			    		 }
			    	 }			    	 
			     }
			
			   if(flag){
				   Float present = iwp.ingredient.getAmount().getQuantity().floatValue();
				   Float toAdd = temp.ingredient.getAmount().getQuantity().floatValue();
				   // Quantities are added as floats and turned back into a Fraction, so 1/2 plus
				   // 1/4 gives 0.75 and then 3/4; the kept entry keeps its unit and temp is not
				   // added.
				   iwp.ingredient.getAmount().setQuantity(Fraction.getFraction(present + toAdd)); 
				   break;
			   }
			}
			
			// Only ingredients that merged into no kept entry become new entries.
			if (!flag) {
				iw.add(temp);
			}
		}

		return iw;
	}
}
