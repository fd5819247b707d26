/*
 * Declares an empty public class with no fields or methods.
 */
package com.taldelin.cookn.core.util.adjust;

public class Adjust {}
