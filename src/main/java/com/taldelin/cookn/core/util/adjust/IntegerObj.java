package com.taldelin.cookn.core.util.adjust;

public class IntegerObj {
	public int value;
}
