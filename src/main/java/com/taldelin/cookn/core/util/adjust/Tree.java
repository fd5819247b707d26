/*
 * Converts amounts between measurement units by searching a graph built from each Unit's
 * conversion quantity and conversion unit. The constructor turns the units into TreeType nodes.
 * conversion clears every node's visited flag and starts the recursive traverse, which follows
 * edges forward by multiplying or backward by dividing, and returns -1 when no path reaches the
 * target. getSmallerMeasure and getLargerMeasure call conversion once per adjustable unit to pick
 * the nearest smaller or larger unit, then convert the value into it. Visited flags, the target
 * unit and the scratch result live in fields, so one Tree must not run two conversions at once.
 */
package com.taldelin.cookn.core.util.adjust;

import com.taldelin.cookn.core.model.Unit;

//UNIT CONVERSION TREE
public class Tree 
{ 
	/**
	 * Equals the array length, and it is also what index returns for an unknown id.
	 */
	private int treeCnt = 0;
	private TreeType[] tree;
	private  long bulkUnit;
	private  float newValue;
	
	/**
	 * A null conversion quantity or conversion unit is stored as 0, which traverse treats as no
	 * outgoing edge.
	 */
	public Tree(Unit[] units) {
		tree = new TreeType[units.length];
		int counter = 0;
		for (Unit unit : units) {
			TreeType treeType = new TreeType();
			treeType.setUnit(unit);
			treeType.setChecked(false); 
			treeType.setConversion(unit.getConversionQuantity() == null ? 0 : unit.getConversionQuantity().floatValue());
			treeType.setConversionUnit(unit.getConversionUnit() == null ? 0 : unit.getConversionUnit().getId());
			tree[counter] = treeType;
			counter++;
		}
		treeCnt = tree.length;
	}

	/**
	 * Returns value expressed in _bulkUnit, or a negative number when no path exists. For example,
	 * if unit A has conversion 3 to unit B, conversion(2, A, B) returns 2 * 3 = 6.
	 */
	protected float conversion(float value, long unit, long _bulkUnit)
	{
		// traverse leaves nodes marked as visited, so each new conversion must clear them first or
		// earlier searches would block paths.
		for (int i = 0; i < treeCnt; i++) {
			tree[i].setChecked(false);
		}
		bulkUnit = _bulkUnit;
		if (unit == _bulkUnit) {
			return value;
		} else {
			return traverse(value, unit);
		}
	}

	//recursive traversal
	private float traverse(float value, long unit)
	{
		  // An id not in the tree gives treeCnt: no node, so no path.
		  int i = index(unit);
		  if (i >= treeCnt) {
		      return -1;
		  }
		  // Forward step: this node points to another unit, one of it equals conversion of that
		  // unit, and the step is taken only if the node has not been visited yet.
		  if (tree[i].getConversion() != 0 && (tree[i].getConversionUnit() != 0) && (!tree[i].isChecked())) {
		      int j = 0;
		      // Before moving forward, looks for the target node defined in terms of this unit,
		      // which allows a direct division.
		      while (j < treeCnt) { 
		        if ((!tree[j].isChecked()) && (tree[j].getConversionUnit() == unit) 
		            && (tree[j].getUnit().getId() == bulkUnit)) {
		          return value / tree[j].getConversion();
		        }
		        j++;
		      }
		      // Marks the node before recursing so that cycles in the unit graph end.
		      tree[i].setChecked(true);
		      if ((tree[i].getConversionUnit() == bulkUnit) && (tree[i].getConversion() != -1)) {
		        return value * tree[i].getConversion(); 
		      } else {
		        // A negative result means that branch was a dead end, so the search falls through
		        // to the backward step below.
		        newValue = traverse(value * tree[i].getConversion(), tree[i].getConversionUnit());
		        if (newValue >= 0) {
		          return newValue;
		        } 
		      } 
		   } 
		   tree[i].setChecked(true); 
		   // Backward step: nodes whose edge points at this unit. Dividing by their factor
		   // converts into their unit. For example, if B has conversion 3 to A, then 6 of A
		   // becomes 6 / 3 = 2 of B.
		   for (int j = 0; j < treeCnt; j++) { 
		      if ((tree[j].isChecked() == false) && (tree[j].getConversionUnit() == unit)) {
		          if ((tree[j].getUnit().getId() == bulkUnit) && tree[j].getConversion() > 0) {
		        	  return (value / tree[j].getConversion());
		          } else if (tree[j].getConversion() != 0) {
		            newValue = traverse(value / tree[j].getConversion(),tree[j].getUnit().getId());
		            if (newValue >= 0) {
		              return newValue;
		            } 
		         }
		       } 
		   }   
		   // Callers treat any negative result as no path.
		   return -1;
	}
	 
	
	 /**
	  * Linear scan that returns the first node with this id.
	  */
	 private int index(long unit) {
		  int i = 0;
		  while ((i < treeCnt) && (tree[i].getUnit().getId() != unit)) {
			  i++;
		  }
		  return(i);
	 }

	 /**
	  * Converts value from unitUid into the nearest smaller adjustable unit, writes that unit's id
	  * back into unitUid and returns the new amount. It returns -1 and leaves unitUid unchanged
	  * when no such unit exists.
	  */
	 public double getSmallerMeasure(double value, LongObj unitUid)
	 {
			// Candidates with a factor of 10000 or more are never chosen.
			double smallestValue = 10000.0;

			int    smallestUnit = -1;
		     
		    for (int i = 0; i < treeCnt; i++) { 

		      if (tree[i].getUnit().getAdjust()) {

			     // Number of unit i in one current unit. Values above 1 mean a smaller unit; the
			     // current unit itself gives 1 and a missing path gives -1, so both are rejected.
			     double conversionValue = conversion(1, unitUid.value, tree[i].getUnit().getId());
		   
		        if ((conversionValue > 1.0) && (conversionValue < smallestValue)) {
		          smallestValue = conversionValue;
		          smallestUnit = i;
		        }  
		      } 
		    }   
		   
		    if ((smallestValue < 10000.0) && (smallestUnit != -1)) {   
		     
		      double newValue = conversion((float) value, unitUid.value, tree[smallestUnit].getUnit().getId());
		    
		      unitUid.value  = tree[smallestUnit].getUnit().getId(); 
		      return(newValue);
		    } else {
		      return(-1);
		    } 

	}

	/**
	 * Mirror of getSmallerMeasure. A factor between 0 and 1 means a larger unit, and the largest
	 * such factor is the nearest one. For example, if one candidate equals 3 of the current unit,
	 * its factor is 1/3.
	 */
	public double getLargerMeasure(double value, LongObj unitUid)
	{
			double largestValue =0; 

			int    largestUnit = -1;
		     
		    for (int i = 0; i < treeCnt; i++) { 

		      if (tree[i].getUnit().getAdjust()) {
		     
		        double conversionValue = conversion(1, unitUid.value, tree[i].getUnit().getId());
		 
		        if ((conversionValue < 1.0) && (conversionValue > 0) && (conversionValue > largestValue)) {
		          largestValue = conversionValue;
		          largestUnit = i;
		        }  
		      } 
		    }   
		   
		    // largestValue stays 0 when no candidate qualified, and that gives -1 with unitUid
		    // unchanged.
		    if ((largestValue < 1.0) && (largestValue != 0)) {   
		     
		      double newValue = conversion((float) value, unitUid.value, tree[largestUnit].getUnit().getId());
		    
		      unitUid.value = tree[largestUnit].getUnit().getId();
		      return(newValue);
		    } else {
		      return(-1);
		    } 
	}
	
}
