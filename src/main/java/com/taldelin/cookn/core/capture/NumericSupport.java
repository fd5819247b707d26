package com.taldelin.cookn.core.capture;

import org.apache.commons.lang.math.Fraction;

/**
 * Numerical processing utilities for recipe capture.
 */
public final class NumericSupport 
{
	private NumericSupport()
	{

	}
	
	/**
	 * Convert a string value to a fraction. If the string value is null or empty,
	 * a zero value will be returned; if it cannot be converted, the leading numeric
	 * part is used where possible, else a value of one.
	 *
	 * @param value string string value to convert to a fraction
	 * @return fraction string value converted to a primitive fractional value
	 */
	public static Fraction getFraction(String value)
	{
		Fraction frac;
		
		// Only null or empty gives zero; a blank string reaches the trimmed parse and falls back
		// to one.
		if ((value == null) || (value.isEmpty())) {
			return Fraction.ZERO;
		}
		
		value = value.trim();
		// Default when nothing numeric can be recovered.
		frac = Fraction.ONE;

		try {
			
			frac = Fraction.getFraction(value);
			return frac;
			
		} catch (Exception nfe1) {
			
			try {
				
				System.out.println(value);
				
				// Number range (eg. 1-2): take the first number where possible.
				int loc = value.indexOf("-");
				// Ranges keep their first value, e.g. "1-2" and "1 - 2" give 1; "1 -2" becomes "1
				// 2" and is parsed again.
				if (loc > -1) {
					
					if ((value.contains(" -")) && (!value.contains("- "))) { // 1 -2
						value = value.replace(" -", " ");
						return getFraction(value);
					} else if ((!value.contains(" -")) && (value.contains("- "))) { // 1- 2
						value = value.substring(0, loc);
						value = value.trim();
						return getFraction(value);
					} else if ((value.contains(" - "))) { // 1 - 2
						value = value.substring(0, loc);
						value = value.trim();
						return getFraction(value);
					} else if ((value.contains("-")) && (!value.contains(" "))) { // 1-2
						value = value.substring(0, loc);
						value = value.trim();
						return getFraction(value);
					} else if (value.contains("-")) {
						value = value.replace("-", " ");
						return getFraction(value);
					}
					
					// A dash pattern not matched above returns one.
					return frac;
				}
						
				// Keep only the leading numeric part of the value.
				char[] _1stPass = value.toCharArray();
				StringBuffer _2ndPass = new StringBuffer();
				for(char c : _1stPass) {		
					if ( (c == '.') || (c == '/') || (c == ' ') ||
						 (c == '1') || (c == '2') || (c == '3') || (c == '4') || (c == '5') ||
						 (c == '6') || (c == '7') || (c == '8') || (c == '9') || (c == '0') )
					{
						_2ndPass.append(c);
					} else {
						break;
					}
				}
				if (! _2ndPass.toString().trim().isEmpty()) {
					frac = Fraction.getFraction(_2ndPass.toString().trim());
				}	
				
			} catch (Exception nfe2) {
				
				// Last resort keeps only leading digits, e.g. "12abc" gives 12; a non-digit start
				// leaves one.
				value = value.trim();
				char[] _1stPass = value.toCharArray();
				StringBuilder _2ndPass = new StringBuilder();
				
				for(char c : _1stPass) {		
					if ((c == '1') || (c == '2') || (c == '3') || (c == '4') || (c == '5') ||
						(c == '6') || (c == '7') || (c == '8') || (c == '9') || (c == '0'))
					{
						_2ndPass.append(c);
					} else {
						break;
					}
				}
				
				if (_2ndPass.length() > 0) {		
					try {
						frac = Fraction.getFraction(_2ndPass.toString());
					} catch (Exception nfe3) {
						frac = Fraction.ONE;
					}
				}		
			}
			
			return frac;
		}	
	}
}
