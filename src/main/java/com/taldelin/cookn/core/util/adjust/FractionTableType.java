/*
 * Plain record of a fraction with low and high variance bounds.
 */
package com.taldelin.cookn.core.util.adjust;

public class FractionTableType 
{
	int    numerator; 
	
	int    denomenator; 
	
	double lowVariance; 

	double highVariance;
}
