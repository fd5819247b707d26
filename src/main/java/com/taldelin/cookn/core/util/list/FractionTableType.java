package com.taldelin.cookn.core.util.list;

/**
 * Plain holder for a numerator and denominator with a low and high variance.
 */
public class FractionTableType
{
	/**
	 * numerator.
	 */
	int numerator;

	/**
	 * denominator.
	 */
	int denomenator;

	/**
	 * low variance.
	 */
	double lowVariance;

	/**
	 * high variance.
	 */
	double highVariance;
}
