package com.taldelin.cookn.core.util.adjust;

import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.model.UnitType;
import com.taldelin.cookn.core.model.VolumeWeightConversion;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.UnitsService;

import org.apache.commons.lang.math.Fraction;

/**
 * Convert units from one type to another.
 */
public class UnitCruncher {
	Tree tree; //Tree of conversion units

	private static final int ISNOTHING=0;
	private static final int ISINT=1;
	private static final int ISFLOAT=2;
	private static final int ISFRAC=3;
	private RankType[] rank;
	public UnitCruncher(Unit[] units)
	{
		tree = new Tree(units); //Initialize tree of conversion units
	}
	//Generic convertToBulkUnit from a specific unit
	public float convertToBulkUnit(FloatObj value, Unit unit, Unit bulkUnit, IngredientType _ingredient)
	{
		// Returns -1 when no branch applies, and callers treat values of 0 or less as no
		// conversion.
		float newValue = -1;
		float tempValue = 0;
		//If there is a unit
		if((unit != null && unit.getId() != null) || bulkUnit == null) {
			//If there are no units, divide by the serving size
			if(unit == null && bulkUnit == null && _ingredient.serve > 0 && _ingredient.serveUnit == 0) {
				// Only applies when there is no unit, a serving size, and serveUnit is 0. The
				// amount becomes a number of servings.
				newValue = value.value / _ingredient.serve;
			}
			//If there are no units, divide by the package size
			else if(unit == null && bulkUnit == null && _ingredient.packageSize != -1 &&
					_ingredient.packageSize != 0) {
				newValue = value.value / _ingredient.packageSize;
			}
		    //If there is a bulk unit
			else if((bulkUnit != null && bulkUnit.getId() != null) || unit == null) {
				//Get the value from the value object
				tempValue = value.value;
				//If converting from volume to volume or weight to weight
				if((unit != null && unit.getType() == UnitType.VOLUME && bulkUnit != null &&
						bulkUnit.getType() == UnitType.VOLUME) ||
						(unit != null && unit.getType() == UnitType.WEIGHT && bulkUnit != null &&
								bulkUnit.getType() == UnitType.WEIGHT))
					newValue = tree.conversion(value.value, unit.getId(), bulkUnit.getId());
				//If converting from volume to weight, there is a conversion in the ingredient
				else if(unit != null && unit.getType() == UnitType.VOLUME && bulkUnit != null && bulkUnit.getType() == UnitType.WEIGHT &&
						hasConversion(_ingredient) != false) {
					float total_in_basic_volume = 0;
					for(int i = 0; i < _ingredient.wvcs.size(); i++) {
						if(getVwcWeightUnit(_ingredient, i) != null && getVwcVolumeUnit(_ingredient, i) != null) {
							total_in_basic_volume = tree.conversion((float)value.value, unit.getId(), getVwcVolumeUnit(_ingredient, i).getId());
							if(total_in_basic_volume > 0) {
								// The ratio is volume per weight. A zero weight is read as 1 so
								// there is no division by zero. The volume is divided by this
								// ratio to get weight. For example, 2 cups at 1 cup per 120 g
								// gives 240 g.
								float vwcdiv = (getVwcVolume(_ingredient, i) /(getVwcWeight(_ingredient, i) != 0? getVwcWeight(_ingredient, i) : 1));
								// The result is in the weight unit of the conversion entry, so it
								// is then converted again into the bulk unit.
								newValue = tree.conversion(((float)(total_in_basic_volume / (vwcdiv != 0 ? vwcdiv : 1))), getVwcWeightUnit(_ingredient, i).getId(), bulkUnit.getId());
								break;//for-loop
							}
						}
					}
				}
				//If converting from weight to volume and there is a conversion in the ingredient
				else if(unit != null && unit.getType() == UnitType.WEIGHT && bulkUnit != null && bulkUnit.getType() == UnitType.VOLUME &&
						hasConversion(_ingredient) != false) {
					float total_in_basic_weight = 0;
					float original_value=0;

					original_value = value.value;
					for(int i = 0; i < _ingredient.wvcs.size(); i++) {
						// value.value is put back before each further entry. Nothing in the loop
						// writes to it, so this only protects the first amount from outside
						// changes.
						if(i > 0)
							value.value = original_value;

						if(getVwcWeightUnit(_ingredient, i) != null && getVwcVolumeUnit(_ingredient, i) != null) {
							total_in_basic_weight = tree.conversion((float)value.value, unit.getId(), getVwcWeightUnit(_ingredient, i).getId());
							if(total_in_basic_weight > 0)
							{
								float vwcdiv = (getVwcVolume(_ingredient, i) / (getVwcWeight(_ingredient, i) != 0 ? getVwcWeight(_ingredient, i) : 1));
								// Weight times volume per weight gives volume, which is then
								// converted from the entry's volume unit into the bulk unit.
								newValue = tree.conversion((float)(total_in_basic_weight * (vwcdiv != 0 ? vwcdiv : 1)), getVwcVolumeUnit(_ingredient, i).getId(), bulkUnit.getId());
								break;//for-loop
							}
						}
					}
				}
			}
			//If in generic unit and there is a size per package
			else if(unit.getType() == UnitType.WEIGHT && hasSingleItemConversion(_ingredient, unit) != false) {
				newValue = tree.conversion((float)value.value, unit.getId(), _ingredient.singleWeightUnit);
				// Converts into the unit used for one item, then divides by the size of one item
				// to get an item count. For example, 500 g with 250 g per item gives 2.
				newValue = (float)(newValue / _ingredient.singleWeightConversion);
			}
			//If in generic volume unit and there is a size per package
			else if(unit.getType() == UnitType.VOLUME && hasSingleItemConversion(_ingredient, unit) != false) {
				newValue = tree.conversion((float)value.value, unit.getId(), _ingredient.singleVolumeUnit);
				newValue = (float)(newValue / _ingredient.singleVolumeConversion);
			} 
			//If unit is volume and no conversion
			else if(unit.getType() == UnitType.VOLUME && hasNoConversion(unit) != 0) {
				// A unit with a fixed quantity and no target unit is scaled by that quantity
				// directly.
				newValue = (float)value.value * hasNoConversion(unit); 
			}
			//When unit is an item
			else if(unit != null && (unit.getId() == null || unit.getId() == 0) && _ingredient.price.length > 0 &&
					Fraction.getFraction(new String(_ingredient.price)).floatValue() != -1 &&
					Fraction.getFraction(new String(_ingredient.price)).floatValue() != 0) {
				newValue = (float)value.value * (float)Fraction.getFraction(new String(_ingredient.price)).floatValue();
			}
		} else {
			if(bulkUnit.getType() == UnitType.WEIGHT && hasSingleItemConversion(_ingredient, bulkUnit) != false) {
				// This is the reverse of the branch above. An item count times the size of one
				// item, converted into the bulk unit.
				newValue = tree.conversion((float)(value.value * _ingredient.singleWeightConversion), _ingredient.singleWeightUnit, (long)bulkUnit.getId());
			} else if(bulkUnit.getType() == UnitType.VOLUME && hasSingleItemConversion(_ingredient, bulkUnit) != false) {
				newValue = tree.conversion((float)(value.value * _ingredient.singleVolumeConversion), _ingredient.singleVolumeUnit, (long)bulkUnit.getId());
			}
			else if(bulkUnit.getType() == UnitType.VOLUME && hasNoConversion(bulkUnit) != 0) {
				// Dividing by the fixed quantity reverses the multiply done in the unit branch.
				newValue = (float)value.value / hasNoConversion(bulkUnit); 
			}
			//When unit is an item
			else if(bulkUnit != null && (bulkUnit.getId() == null || bulkUnit.getId() == 0) && _ingredient.price.length > 0 &&
					Fraction.getFraction(new String(_ingredient.price)).floatValue() != -1 &&
					Fraction.getFraction(new String(_ingredient.price)).floatValue() != 0) {
				newValue = (float)value.value / (float)Fraction.getFraction(new String(_ingredient.price)).floatValue();
			}
		}

		return newValue;
	}

	//Find a brand where it is closest to being an integer when converting to the bulk unit
	//of a specific brand
	public void findClosestSizeBrand(FloatObj value, String cName, LongObj bestBrandUid, LongObj bestBulkUnitId,
			                        boolean findNearest, boolean areInterchangeable, boolean genericUnit,
									boolean genericBrand, IngredientType _ingredient) { 
		// Every slot is filled with an empty entry before use.
		rank = new RankType[200];
		for(int i = 0; i < rank.length; i++)
			rank[i] = new RankType();
		int rankCnt = 0; //Number of ranked brands
		Unit bestBulkUnit = getUnit(bestBulkUnitId.value);

		//Default assumption
		rank[0].rank = 0;

		//Walk the list of brands
		for(Brand brand: _ingredient.brands) {
			//If we cannot substitute the brand being used and the ingredient
			//doesn't use a quantity
			if(areInterchangeable == false && _ingredient.brand.getId().longValue() == brand.getId().longValue() &&
					genericUnit == false)
				continue;

			// When the ingredient is counted in packages under a generic unit, the bulk unit is
			// taken as is and the brand gets rank 1, which counts as a perfect match later; the
			// loop keeps going, so the last such brand wins.
			if(genericUnit == true && _ingredient.dividePkg == true) {
				bestBulkUnitId.value = _ingredient.bulkUnit;
				rank[0].uid = brand.getId();
				rank[0].rank = 1;
				continue;
			}

			//If we don't want a generic brand and our ingredient is using the same
			//brand or the new ingredient uses a quantity interpretation, move on.
			if(genericBrand == false && ( _ingredient.brand.getId().longValue() == brand.getId().longValue() ||
					genericUnit == true || _ingredient.dividePkg == true))
				continue;

			//Now that we have a brand that is different from what we are currently using, 
			//determine if converting to a "clean integer" of its package is possible
			Amount pkg = brand.getPackageSize();
			if(pkg == null || pkg.getQuantity() == null)
				continue;
			double newValue = convertToBulkUnit(value, bestBulkUnit, pkg.getUnit(), _ingredient);
			//Only rank brands with a positive converted value
			if(newValue > 0) {
				rank[rankCnt].uid = brand.getId();
				float pkgSize = pkg.getQuantity().floatValue();
				// Rank is the converted amount divided by the package size. For example, 3 cups
				// converted against a package of 1/2 gives 6, and a rank of exactly 1 means one
				// whole package.
				rank[rankCnt].rank = newValue / (pkgSize > 0? pkgSize : 1);

				// A rank of 1 stops the walk early, and rank[0] is overwritten with the match so
				// later code reads the result from slot 0.
				if(rank[rankCnt].rank == 1) //Found perfect match
				{
					rank[0].uid = rank[rankCnt].uid;
					rank[0].rank = rank[rankCnt].rank;
					break;
				}
				else
					rankCnt++;
			}
		}


		//Only bother searching for an integer if we are not using an integer
		//If we have no matches and a match is required, don't check it
		if((findNearest == false || rankCnt == 0) && rankCnt <= 1 && rank[0].rank != 1)
		{
		}
		else
		{
			//If we haven't found the matching brand yet, sort the list.
			//Otherwise, the current one in rank[0] is a match
			if(rank[0].rank != 1) {
				sortRank(rank[0], rankCnt, findNearest); }
			bestBrandUid.value = rank[0].uid;
			// The value is converted again into the package unit of the chosen brand.
			Unit bulkUnit = getUnit(_ingredient.bulkUnit);
			for(Brand brand: _ingredient.brands)
				if(brand.getId() != null && brand.getId().longValue() == rank[0].uid && brand.getPackageSize() != null)
					bulkUnit = brand.getPackageSize().getUnit();
			double newValue = convertToBulkUnit(value, bestBulkUnit, bulkUnit, _ingredient);
			value.value = (float)newValue;
			if(bulkUnit != null && bulkUnit.getId() != null)
				bestBulkUnitId.value = bulkUnit.getId();
		}
	}

	Unit getUnit(long bulkUnit) {
		UnitsService unitService = ServiceFactory.getInstance().getUnitsService();
		return unitService.findUnit(bulkUnit);
	}

	//Identify the unit that is most "perfect" (if findNearest is
	//true; otherwise, just get the ranking.
	private void sortRank(RankType rankType, int rankCnt, boolean findNearest) {
		//Integer closest to 1 are best. Normalize each rank to its distance from 1
		//so that a rank of 1 goes to zero and a rank of .8 is closer
		//to zero than a rank of 2. 
		if(findNearest == true)
			for(int i=0; i<rankCnt; i++)
				if(rank[i].rank < 1.f) {
					rank[i].rank = 1 - rank[i].rank; }
				else
					rank[i].rank = rank[i].rank - 1;
		// Bubble sort on rank that moves uid along with it. Only the first rankCnt slots are read,
		// so pairs stay matched.
		while(true) {
			boolean swapped = false;
			for(int i = 1; i < rankCnt; i++)
			{
				if(rank[i].rank < rank[i-1].rank)
				{
					double tmpRank = rank[i-1].rank;
					long tmpUid = rank[i-1].uid;
					rank[i-1].rank = rank[i].rank;
					rank[i-1].uid = rank[i].uid;
					rank[i].rank = tmpRank;
					rank[i].uid = tmpUid;
					swapped = true;
				}
			}
			if(!swapped) break;
		}
		//If we didn't find a perfect integer, sort so that the brand closest to an integer
		//goes first
		if(findNearest == false)
			if(rank[0].rank < 1.f) {
				// This scans every entry and keeps the last one at or below 1 in slot 0, not the
				// smallest one.
				for (int i=0; i<rankCnt; i++) {
					if (rank[i].rank <= 1 && i != 0) {
						rank[0].rank = rank[i].rank;
						rank[0].uid = rank[i].uid; }
				} 
			} else {
				while(true) {
					boolean swapped = false;
					for(int i = 1; i < rankCnt; i++) {
						// Sorts on the fractional part only, so 2.1 comes before 1.5. The entry
						// nearest to a whole number of packages comes first, whatever its size.
						if(rank[i].rank - Math.floor(rank[i].rank) < rank[i - 1].rank - Math.floor(rank[i - 1].rank)) {
							double tmpRank = rank[i-1].rank;
							long tmpUid = rank[i-1].uid;
							rank[i-1].rank = rank[i].rank;
							rank[i-1].uid = rank[i].uid;
							rank[i].rank = tmpRank;
							rank[i].uid = tmpUid;
							swapped = true;
						}
					}
					if(!swapped) break;
				}
			}
	}

	private void skipbl(char[] str, IntegerObj i) {
		// Advances i past spaces. There is no bounds check, so the string must have a non-space
		// character after i.
		while(str[i.value] == ' ' && str[i.value] != '\0')
			i.value++;
	}
	private int scan_numit(char[] str) {
		int i = 0;
		int type_of_num = ISINT;
		boolean gotit = false;
		eat_space(str);
		eat_leading_space(str);

		for(i = 0; i < str.length; i++) {
			// "to" or "or" ends the number. The character before it is cut with '\0', so i must be
			// greater than 0 here.
			if((str[i] == 't' && str[i + 1] == 'o') || (str[i] == 'o' && str[i + 1] == 'r')) {
				str[i-1] = '\0';
				break;
			} else if(str[i] == '-') {
				str[i] = '\0';
				float firstNumber = Fraction.getFraction(new String(str)).floatValue();
				// Only the single character after '-' is read as the second number.
				float secondNumber = Fraction.getFraction(new String(new char[]{str[i + 1]})).floatValue();
				// A larger first number means the text is read as a fraction, such as a mixed
				// number, and the '-' is put back. Otherwise the text is treated as a range and
				// scanning stops.
				if(firstNumber > secondNumber) {
					str[i] = '-';
					return ISFRAC; }
				else break;
			}
		}

		// When no stop word or dash was found, i is the length after the loop; this makes the
		// check below look only at the last character.
		if(i >= str.length) i = str.length - 1;

		for(; i < str.length && str[i] != '\0'; i++) {	     
			// Digits, '.', '/' and spaces are allowed. Only one '.' or '/' is allowed in total,
			// since both set the same flag.
			if((!Character.isDigit(str[i])) && str[i] != '.' && str[i] != '/' && str[i] != ' ') return ISNOTHING;
			else if(str[i] == '.' && gotit == true) return ISNOTHING;
			else if(str[i] == '.' && gotit == false) {
				type_of_num = ISFLOAT;
				gotit = true;
			} else if(str[i] == '/' && gotit == true) return ISNOTHING;
			else if(str[i] == '/' && gotit == false) {
				type_of_num = ISFRAC;
				gotit = true;
			}
		}
		if(i > 0) return type_of_num;

		return ISNOTHING;
	}

	private void eat_leading_space(char[] str) {
		// Shifts the array left by one. The loop reads str[str.length], so every shift ends in an
		// ArrayIndexOutOfBoundsException.
		while(str[0] == ' ' || str[0] == '\t') {
			for(int i = 1; i < (str.length + 1); i++) {
				str[i - 1] = str[i];
			}
		}
	}

	private char[] eat_space(char[] str) {
		// Trailing spaces and tabs become '\0' so that scans stop at the end of the text.
		for(int i = (str.length -1); i >= 0 && (str[i] == ' ' || str[i] == '\t'); i--) {
			str[i] = '\0'; }
		return str;
	}

	/**
	 * True only when the ingredient has a positive single-item size and a nonzero unit of the same
	 * type as the given unit. Any other unit type gives false.
	 */
	private boolean hasSingleItemConversion(IngredientType ingredient, Unit bulkUnit) {
		//If using a weight unit, check the single weight conversion. Same for volume.
		if(bulkUnit.getType() == UnitType.WEIGHT) {
			if(ingredient.singleWeightConversion > 0.0 &&
					ingredient.singleWeightUnit != 0) {
				if(ingredient.singleWeightUnit != 0)
					return true;
				else
					return false;
			} else
				return false;
		} else if(bulkUnit.getType() == UnitType.VOLUME) {
			if(ingredient.singleVolumeConversion > 0.0 &&
					ingredient.singleVolumeUnit != 0) {
				if(ingredient.singleVolumeUnit != 0)
					return true;
				else
					return false;
			} else
				return false;
		} else
			return false;
	}
	private float hasNoConversion(Unit bulkUnit) {
		// A positive value means the unit has a fixed quantity with no target unit. 0 means it has
		// none.
		if(bulkUnit.getConversionUnit() == null && bulkUnit.getConversionQuantity() != null &&
				bulkUnit.getConversionQuantity().floatValue() > 0) return bulkUnit.getConversionQuantity().floatValue();
		else return 0;
	}
	boolean hasConversion(IngredientType ingredient) {
		//If using a volume unit, check the quantity for the volume and the weight conversion
		if(ingredient.wvcs != null && !ingredient.wvcs.isEmpty()) {
			for(VolumeWeightConversion vwc: ingredient.wvcs) { 
				//If we have no ingredient units or conversion (when we have a conversion
				//in the ingredient wvc), we don't have a conversion
				if(ingredient.bulkUnit == 0) continue;
				else if(vwc.getVolume() != null &&
						vwc.getVolume().getQuantity() != null &&
						vwc.getVolume().getQuantity().floatValue() > 0 &&
						vwc.getVolume().getUnit() != null && vwc.getWeight() != null &&
						vwc.getWeight().getQuantity() != null &&
						vwc.getWeight().getQuantity().floatValue() > 0 &&
						vwc.getWeight().getUnit() != null)
					return true;
			}
		}
		return false;
	}

	float getVwcVolume(IngredientType ingredient, int index) {
		if(ingredient.wvcs == null || ingredient.wvcs.isEmpty()) return 0;
		else
		{
			// Out-of-range or partial entries give 0, and the division by the weight is guarded
			// against 0.
			if(index > ingredient.wvcs.size() - 1) return 0;
			else if(ingredient.wvcs.get(index).getVolume() == null) return 0;
			else if(ingredient.wvcs.get(index).getVolume().getQuantity() == null) return 0;

			//Quantity is non-null
			else return ingredient.wvcs.get(index).getVolume().getQuantity().floatValue(); 
		}
	}
	
	float getVwcWeight(IngredientType ingredient, int index) {
		if(ingredient.wvcs == null || ingredient.wvcs.isEmpty()) return 0;
		else
		{
			if(index > ingredient.wvcs.size() - 1) return 0;
			else if(ingredient.wvcs.get(index).getWeight() == null) return 0;
			else if(ingredient.wvcs.get(index).getWeight().getQuantity() == null) return 0;

			//Quantity is non-null
			else return ingredient.wvcs.get(index).getWeight().getQuantity().floatValue(); 
		}
	}
	
	Unit getVwcWeightUnit(IngredientType ingredient, int index) {
		if(ingredient.wvcs == null || ingredient.wvcs.isEmpty()) return null;
		else
		{
			// A null unit here makes the caller skip that entry.
			if(index > ingredient.wvcs.size() - 1) return null;
			else if(ingredient.wvcs.get(index).getWeight() == null) return null;

			//Weight is non-null
			else return ingredient.wvcs.get(index).getWeight().getUnit(); 
		}
	}
	
	Unit getVwcVolumeUnit(IngredientType ingredient, int index) {
		if(ingredient.wvcs == null || ingredient.wvcs.isEmpty()) return null;
		else
		{
			if(index > ingredient.wvcs.size() - 1) return null;
			else if(ingredient.wvcs.get(index).getVolume() == null) return null;

			//Volume is non-null
			else return ingredient.wvcs.get(index).getVolume().getUnit(); 
		}
	}
	
	
	//Accessor for the conversion tree
	public Tree getTree() {
		return tree; }
}
