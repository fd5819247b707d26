/*
 * Groups a float value with a brand uid and bulk unit id.
 */
package com.taldelin.cookn.core.util.list;

public class ClosestBrandAttribute
{
	float value;
	
	long bestBrandUid;
	
	long bestBulkUnitId;
}
