/*
 * Mutable float box; ItemListType keeps its value fields in these boxes.
 */
package com.taldelin.cookn.core.util.adjust;

public class FloatObj {
	public float value;
}
