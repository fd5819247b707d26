/*
 * Mutable long box; Tree's measure methods write the chosen unit id into it.
 */
package com.taldelin.cookn.core.util.adjust;

public class LongObj {
	public long value;
}
