package com.taldelin.cookn.core.util.list;

import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.model.UnitType;

import org.apache.commons.lang.math.Fraction;

/**
 * This tree is for handling the unit conversions this is a business logic 
 * class.
 */
public class Tree
{
	/**
	 * tree of program
	 */
	private TreeType tree[];

	/**
	 * # of entries in the tree
	 */
	private int treeCnt;

	/**
	 * Set to the bulk unit id
	 */
	private long bulkUnitId;

	/**
	 * This is information about the type of unit given. (e.g. volume or weight.)
	 */
	private UnitType unitInfo;

	/**
	 * New value
	 */
	private double newValue;

	/**
	 * Constructor.
	 * 
	 * @param units The units 
	 */
	public Tree(Unit[] units)
	{
		// One node per unit, in the same order as the array passed in.
		tree = new TreeType[units.length];
		Unit unit;

		int i = 0;

		for (Unit u : units)
		{
			unit = u;
			TreeType tt = new TreeType();

			tt.setChecked(false);

			// Units without a full conversion keep zero factor and zero unit, which traverse
			// treats as having no outgoing edge.
			if (unit.getConversionQuantity() != null && unit.getConversionUnit() != null
					&& unit.getConversionUnit().getId() != null)
			{
				tt.setConversion(unit.getConversionQuantity().floatValue());
				tt.setConversionUnit(unit.getConversionUnit().getId());
			}

			tt.setUnit(unit);
			tree[i++] = tt;
		}

		// The count always equals the array length unless setTreeCnt changes it.
		treeCnt = tree.length;
	}

	/**
	 * Get the tree type array.
	 * 
	 * @return the tree (TreeType[])
	 */
	public TreeType[] getTree()
	{
		return tree;
	}

	/**
	 * Set the tree type array
	 * 
	 * @param tree (TreeType[])
	 */
	public void setTree(TreeType[] tree)
	{
		this.tree = tree;
	}

	/**
	 * Get the # of items in the tree.
	 * 
	 * @return # tree items.
	 */
	public int getTreeCnt()
	{
		return treeCnt;
	}

	/**
	 * Set the tree count.
	 * 
	 * @param treeCnt (int)
	 */
	public void setTreeCnt(int treeCnt)
	{
		this.treeCnt = treeCnt;
	}

	/**
	 * Get the bulk unit id.
	 * 
	 * @return the bulk unit id
	 */
	public long getBulkUnitId()
	{
		return bulkUnitId;
	}

	/**
	 * Set the bulk unit id.
	 * 
	 * @param bulkUnitId The bulk unit id to set
	 */
	public void setBulkUnitId(long bulkUnitId)
	{
		this.bulkUnitId = bulkUnitId;
	}

	/**
	 * Get the unit info.
	 * 
	 * @return the unit info
	 */
	public UnitType getUnitInfo()
	{
		return unitInfo;
	}

	/**
	 * @param unitInfo the unitInfo to set
	 */
	public void setUnitInfo(UnitType unitInfo)
	{
		this.unitInfo = unitInfo;
	}

	/**
	 * @return the newValue
	 */
	public double getNewValue()
	{
		return newValue;
	}

	/**
	 * @param newValue the newValue to set
	 */
	public void setNewValue(double newValue)
	{
		this.newValue = newValue;
	}

	/**
	 * Convert a value from the given unit to the bulk unit.
	 *
	 * @param value  The value 
	 * @param unitUid  The unit uid
	 * @param bulkUnit  The bulk unit
	 * 
	 * @return the value with the new conversion.
	 */
	public double conversion(double value, long unitUid, long bulkUnit)
	{
		int i;

		/*
		 * clear all the checks
		 */
		for (i = 0; i < treeCnt; i++)
		{
			// Visited flags from an earlier search must be cleared, or traverse would skip nodes
			// and return -1.
			tree[i].setChecked(false);
		}

		// Traverse reads the target from this field, so it must be set before the search starts.
		bulkUnitId = bulkUnit;

		/*
		 * already a match.
		 */
		if (unitUid == bulkUnit)
		{
			return value;
		}

		/*
		 * perform a search in the tree
		 */
		return traverse(value, unitUid);
	}

	/**
	 * traverse the tree
	 */
	public double traverse(double value, long source)
	{
		int sourceIndex, i;

		// Index returns treeCnt when the unit is not found, so this test catches unknown units.
		sourceIndex = Index(source);

		/*
		 * -1 to indicate error to calling program
		 */
		if (sourceIndex >= treeCnt)
		{
			return -1;
		}

		if (tree[sourceIndex].getConversion() != 0.0f
				&& tree[sourceIndex].getConversionUnit() != 0 && !tree[sourceIndex].isChecked())
		{

			for (i = 0; i < treeCnt; i++)
			{
				if (!tree[i].isChecked() && (tree[i].getConversionUnit() == source)
						&& tree[i].getUnit().getId() == bulkUnitId)
				{
					// A node that converts into the source and is the target unit gives the answer
					// by division, e.g. 1 unit in 16 of source gives value/16.
					return value / (double) tree[i].getConversion();
				}
			}

			/*
			 * mark node visited.
			 */
			tree[sourceIndex].setChecked(true);

			if (tree[sourceIndex].getConversionUnit() == bulkUnitId
					&& tree[sourceIndex].getConversion() != -1.0f)
			{
				// A direct edge to the target multiplies by the factor; -1 is excluded as a
				// factor.
				return value * tree[sourceIndex].getConversion();
			}

			// Follows the outgoing edge to its unit and searches on from there; newValue is a
			// field shared across the recursion.
			newValue = traverse(value * tree[sourceIndex].getConversion(), tree[sourceIndex]
					.getConversionUnit());

			if (newValue >= 0.0)
			{
				return newValue; // will return -1 if no conversion possible
			}
		}

		tree[sourceIndex].setChecked(true);

		// Falls back to edges pointing into the source, walking them backwards by division.
		for (i = 0; i < treeCnt; i++)
		{
			if (!tree[i].isChecked()
					&& (tree[i].getConversionUnit() == source)
					&& (tree[i].getUnit().getId() == bulkUnitId && tree[i].getConversion() > 0.0f))
			{
				return value / (double) tree[i].getConversion();
			}

			if (!tree[i].isChecked() && (tree[i].getConversionUnit() == source))
			{
				/*
				 * check for a conversion
				 */
				if (tree[i].getConversion() != 0.0f)
				{
					newValue = traverse(value / (double) tree[i].getConversion(), tree[i]
							.getUnit().getId());

					if (newValue >= 0.0)
					{
						return newValue; // will return -1 if no conversion possible
					}
				}
			}
		}

		// -1 means no path reaches the target unit.
		return -1;
	}

	/**
	 * Get the larger measure
	 * @param value The value
	 * @param unitUid The unit uid
	 * 
	 * @return the larger measure
	 */
	public Amount getLargerMeasure(double value, Unit unitUid)
	{
		int i, index;
		double v, maxm;
		Amount amount;

		maxm = 0.0;
		index = 0;
		amount = null;

		for (i = 0; i < treeCnt; i++)
		{
			// Only units whose getAdjust is true are candidates.
			if (tree[i].getUnit().getAdjust())
			{
				v = conversion(1.0, unitUid.getId(), tree[i].getUnit().getId());

				// Keeps the largest factor below 1, that is the nearest larger unit; failed
				// conversions give -1 and are dropped.
				if (v < 1.0 && v > 0.0)
				{
					if (v > maxm)
					{
						maxm = v;
						index = i;
					}
				}
			}
		}

		// Null is returned when no adjustable larger unit was found.
		if (maxm == 1.0 || maxm == 0.0)
		{

		}
		else
		{
			v = conversion(value, unitUid.getId(), tree[index].getUnit().getId());
			unitUid = tree[index].getUnit();

			amount = new Amount();
			// Fraction.getFraction approximates the double, so the result can be inexact.
			amount.setQuantity(Fraction.getFraction(v));
			amount.setUnit(unitUid);
		}

		return amount;
	}

	/**
	 * Get the smaller measure.
	 * @param value The value
	 * @param unitUid The unitUid
	 * 
	 * @return the amount of the smaller measure
	 */
	public Amount getSmallerMeasure(double value, Unit unitUid)
	{
		int i, index;
		double v, minm;
		Amount amount;

		// 10000 acts as a cap: units more than 10000 times smaller are never picked.
		minm = 10000.0;
		index = 0;
		amount = null;

		for (i = 0; i < treeCnt; i++)
		{
			if (tree[i].getUnit().getAdjust())
			{
				v = conversion(1.0, unitUid.getId(), tree[i].getUnit().getId());

				// Keeps the smallest factor above 1, that is the nearest smaller unit.
				if (v > 1.0 && v < minm)
				{
					minm = v;
					index = i;
				}
			}
		}

		if (minm == 10000.0)
		{

		}

		else
		{
			v = conversion(value, unitUid.getId(), tree[index].getUnit().getId());
			unitUid = tree[index].getUnit();

			amount = new Amount();
			amount.setQuantity(Fraction.getFraction(v));
			amount.setUnit(unitUid);
		}
		return amount;
	}

	/**
	 * Index of unit wither unit uid
	 * @param unitUid (long)
	 * 
	 * @return index
	 */
	public int Index(long unitUid)
	{
		// Linear search; the first matching id wins when ids repeat.
		int i;

		for (i = 0; i < treeCnt; i++)
		{
			if (tree[i].getUnit().getId() == unitUid)
			{
				break;
			}
		}

		return i;
	}
}
