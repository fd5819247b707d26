/*
 * Mutable boolean box that lets a method return a result through an argument.
 */
package com.taldelin.cookn.core.util.adjust;

public class BooleanObj {
	public boolean value;
}
