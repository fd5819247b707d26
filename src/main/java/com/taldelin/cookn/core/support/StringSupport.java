package com.taldelin.cookn.core.support;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public final class StringSupport {
	
	/**
	 * The base joiner uses ", " as its separator.
	 */
	public static class Joiner {
		private static final String DEFAULT_SEPARATOR = ", ";
		
		public String join(Iterable<?> parts) {
			return on(DEFAULT_SEPARATOR).join(parts);
		}
		
		/**
		 * The separator goes only between parts. A null part is appended as "null". A null or
		 * empty iterable gives "".
		 */
		public static Joiner on(final String separator) {
			return new Joiner() {
				@Override
				public String join(Iterable<?> parts) {
					StringBuilder result = new StringBuilder();
					if (parts != null) {
						for (Object part : parts) {
							if (result.length() > 0) {
								result.append(separator);
							}
							result.append(part);
						}
					}
					return result.toString();
				}
			};
		}
	}
	
	private static final Pattern MINIFY_WHITE_SPACE = Pattern.compile("\\s+");
	
	/**
	 * Each run of whitespace becomes a single space. Leading and trailing whitespace is kept, not
	 * trimmed.
	 */
	public static String normalizeWhitespace(String value) {
		if (value == null) {
			return null;
		}
		Matcher matcher = MINIFY_WHITE_SPACE.matcher(value);
		String result = matcher.replaceAll(" ");
		return result;
	}
	
	public static final Joiner COMMA_JOINER = new Joiner();
	
	/**
	 * Gives the same result as isNullOrEmpty.
	 */
	public static boolean isEmpty(String value) {
		if (value == null) {
			return true;
		}
		String trimmedStr = value.trim();
		if (trimmedStr.length() == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * is the value something to be used
	 *
	 * @param value
	 * 
	 * @return
	 */
	public static boolean isNotBlank(String value) {
		return !isNullOrEmpty(value);
	}
	
	/**
	 * is the value NOT something to be used
	 *
	 * @param value
	 * @return
	 */
	public static boolean isBlank(String value) {
		return isNullOrEmpty(value);
	}
	
	/**
	 * simple check for a string that is either null or empty 
	 * Example:
	 * Value is " " or ""
	 * both would be returned as true
	 * 
	 * note:
	 * we DO NOT handle containsHTML here in favor of more performant option
	 *
	 * @param value
	 * @return
	 */
	public static boolean isNullOrEmpty(String value) {
		return ((value == null) || (value.length() == 0) || (value.trim().length() == 0));
	}
	
	/**
	 * simple check to make sure all the values provided are NOT null and NOT empty
	 *
	 * @param value - each of the values to check 
	 * @return
	 */
	public static boolean notNullOrEmpty(String... value) {
		// Unlike isNullOrEmpty, this treats a whitespace-only string as filled. An empty argument
		// list returns true.
		boolean notNullOrEmpty = true;
		for (String str : value) {
			if ((str == null) || (str.length() == 0)) {
				notNullOrEmpty = false;
				break;
			}
		}
		return notNullOrEmpty;
	}
	
	
	/**
	 * simple compare of 2 string values.
	 *
	 * @param lhs      - left hand side value
	 * @param rhs      - right hand side value
	 * @param ignoreCase - is the comparison case insensitive
	 * @return - true if both values are equal, both are null or 
	 *           compare values are equal ignoring case if ignoreCase is true
	 */
	public static boolean isValueEqual(String lhs, String rhs, boolean ignoreCase) {
		// A null rhs with a non-null lhs gives false.
		boolean isValueEqual = false;
		if ((lhs == null) && (rhs == null)) {
			isValueEqual = true;
		} else if (lhs != null) {
			if (ignoreCase) {
				if (lhs.equalsIgnoreCase(rhs)) {
					isValueEqual = true;
				}
			} else if (lhs.equals(rhs)) {
				isValueEqual = true;
			}
		}
		return isValueEqual;
	}
	
	/**
	 * Blank input gives null. Any other non-integer text throws NumberFormatException, and so does
	 * text with surrounding spaces.
	 */
	public static Integer toIntegerValue(String value) {
		Integer retInteger = null;
		if (!isNullOrEmpty(value)) {
			retInteger = Integer.valueOf(value);
		}
		return retInteger;
	}
	
	public static Long toLongValue(String value) {
		Long result = null;
		if (!isNullOrEmpty(value)) {
			result = Long.valueOf(value);
		}
		return result;
	}
	
	public static BigDecimal toBigDecimalValue(String value) {
		BigDecimal result = null;
		if (!isNullOrEmpty(value)) {
			result = new BigDecimal(value);
		}
		return result;
	}
	
	/**
	 * After trimming, "true" or "t" (any case) or "1" is true. Any other non-blank text is false.
	 */
	public static Boolean toBooleanValue(String value) {
		Boolean result = null;
		if (!isNullOrEmpty(value)) {
			String val = value.trim();
			
			if (Boolean.TRUE.toString().equalsIgnoreCase(val) 
					|| "t".equalsIgnoreCase(val) 
					|| "1".equals(val)) {
				result = Boolean.TRUE;
			} else {
				result = Boolean.FALSE;
			}
		}
		return result;
	}
	
	/**
	 * simple check for a numeric string (i.e. decimal or integer)
	 *
	 * @param value
	 * @return true if value is numeric, false if not
	 */
	public static boolean isNumeric(String value) {
		// Any BigDecimal syntax counts, for example "1e3" or "-0.5". A null value returns false.
		boolean isNumeric = true;
		try {
			new BigDecimal(value);
		} catch (Exception e) {
			isNumeric = false;
		}
		
		return isNumeric;
	}
	
	/** 
	 * simple check to see if a string contains an integer value
	 *
	 * @param value
	 * @return
	 */
	public static boolean isInteger(String value) {
		boolean isInt = true;
		try {
			Integer.valueOf(value);
		} catch (Exception e) {
			isInt = false;
		}
		
		return isInt;
	}
	
	/**
	 * is the value a boolean
	 *
	 * @param value
	 * @return
	 */
	public static boolean isBoolean(String value) {
		// "true" and "false" match in any case, but "t", "f", "1" and "0" match only exactly.
		if ((Boolean.TRUE.toString().equalsIgnoreCase(value) 
				|| (Boolean.FALSE.toString().equalsIgnoreCase(value)) 
				|| ("t".equals(value)) 
				|| ("f").equals(value) 
				|| ("1").equals(value) 
				|| ("0").equals(value))) {
			return true;
		}
		return false;
	}
	
	/**
	 * To check the length of the string
	 *
	 * @param value
	 * @param length length of the string to check
	 * @return true if the length of the string is same as the given length;
	 *         false otherwise.
	 */
	public static boolean isRequiredLength(String value, int length) {
		if ((value != null) && (value.length() == length)) {
			return true;
		}
		return false;
	}
	
	/**
	 *  is length within range (inclusive)
	 * @param value 
	 * @param minLength
	 * @param maxLength
	 * @return
	 */
	public static boolean isLengthInRange(String value, int minLength, int maxLength) {
		// Blank input, including whitespace only, counts as length 0.
		int length = isNullOrEmpty(value) ? 0 : value.length();
		if (length >= minLength 
				&& length <= maxLength) {
			return true;
		}
		
		return false;
	}
	
	/**
	 *  is value within range (inclusive)?
	 * @param value 
	 * @param minValue
	 * @param maxValue
	 * @return
	 */
	public static boolean isValueInRange(String value, double minValue, double maxValue) {
		// Blank input returns false. Non-numeric text that is not blank throws
		// NumberFormatException.
		Double d = null;
		double dValue = 0D;
		boolean isValueInRange = false;
		if (!isNullOrEmpty(value)) {
			d = Double.valueOf(value);
			dValue = d;
			if (dValue >= minValue && dValue <= maxValue) {
				isValueInRange = true;
			}
		}
		
		return isValueInRange;
	}
	
	/**
	 *  is minValue less than or equal to value
	 * @param value 
	 * @param minValue
	 * @return true if value >= minValue
	 */
	public static boolean isValueLTEQ(String value, double minValue) {
		// True when value >= minValue. Blank input returns false, and non-numeric text throws.
		Double d = null;
		double dValue = 0D;
		boolean isValueInRange = false;
		if (!isNullOrEmpty(value)) {
			d = Double.valueOf(value);
			dValue = d;
			if (dValue >= minValue) {
				isValueInRange = true;
			}
		}
		
		return isValueInRange;
	}
	
	/**
	 *  is value a less than to compare value
	 * @param value 
	 * @param compValue
	 * @return true if value < compValue
	 */
	public static boolean isValueLessThan(String value, double compValue) {
		Double d = null;
		double dValue = 0D;
		boolean isValueInRange = false;
		if (!isNullOrEmpty(value)) {
			d = Double.valueOf(value);
			dValue = d;
			if (dValue < compValue) {
				isValueInRange = true;
			}
		}
		
		return isValueInRange;
	}
	
	/**
	 * 
	 * @param date
	 * @param pattern
	 * @return
	 */
	public static boolean isDate(String date,String pattern) {
		try {
			DateTimeFormatter fmt = DateTimeFormat.forPattern(pattern);
			fmt.parseDateTime(date);
			return true;
        } catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 
	 * @param date
	 * @return
	 */
	public static boolean isDate(String date) {
		try {
			DateTimeFormatter fmt = ISODateTimeFormat.date();
			fmt.parseDateTime(date);
			return true;
	    } catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * check to see if the value provided matches the pattern provided
	 * @param value
	 * @param pattern
	 * @return true if the value matches the pattern, otherwise false
	 */
	public static boolean matchesPattern(String value, String pattern) {
		boolean matches = false;
		if (!isNullOrEmpty(value) 
				&& !isNullOrEmpty(pattern)) {
			matches = value.matches(pattern);
		}
		
		return matches;
	}
	
    /**
     * simple conversion from currency string to value in cents
     *
     * @param amount
     * @return
     */ 
    public static String toMoneyString(String amount) {
    	// Multiplies by 100 and truncates: "12.345" gives 1234. Non-numeric input keeps only its
    	// digit characters without scaling, so "$1,250" gives "1250".
    	try {
    		BigDecimal bigD  = new BigDecimal(amount);
    		return String.valueOf(bigD.multiply(BIG_DECIMAL_100).longValue());
    	} catch (Exception e) {
    		return strip(amount);
    	}
    }
    
    /**
     * Keeps each character that parses as an integer on its own, which means the digits.
     */
    private static String strip(String amount) {
    	String bareMoney = "";
    	char[] toStrip = amount.toCharArray();
    	
    	for (int i = 0; i < toStrip.length; i++) {
    		if (isInteger(String.valueOf(toStrip[i]))) {
    			bareMoney += toStrip[i];
    		}
    	}
		return bareMoney;
    }
    
    private static final BigDecimal BIG_DECIMAL_100 = new BigDecimal (100);

	public static int getValueForBoolean(boolean booleanValue) {
		return booleanValue ? 1 : 0;
	}

	public static boolean getBooleanForValue(int value) {
		if (value == 1) {
			return true;
		} else {
			return false;
		}		
	}
	
	
    /**
    * Prefixes special characters (#, !, %, &, @, <, >, _ and a few others) with '#'
    * and doubles single quotes.
    * @param  input string to escape
    * @return the escaped string
    */
    public static String escape(String input) { 

	    // Each listed character gets a '#' prefix. '#' is handled first so the added markers are
	    // not escaped again. Single quotes are doubled afterwards whether or not anything matched.
	    char[] dst = "#!\u00ef\u00bf\u00bd%&@<>_".toCharArray();
		
		if ( matchesPattern ( input, "(?s).*[#!\u00ef\u00bf\u00bd%&@<>_].*"  ) ) {
			for (char chr : dst) {
				input = input.replaceAll( Character.toString(chr),
								 Matcher.quoteReplacement("#" + chr) );
			}
		}
  	
		//double single quotes
		input = input.replaceAll("'", "''");
		return input;
    }
    
    
    /**
     * Removes href attributes, anchor and bold tags, then escapes HTML special characters.
     * 
     */
    public static String tranformString(String input) {    
		// Only the first href attribute's quoted value is removed. Each tag is stripped in just
		// one of the spellings listed.
		Pattern pattern = Pattern.compile("(href=\"(.*?)\")", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(input);
	
		if (matcher.find()) {
	      String value = matcher.group();
	      value = value.substring(value.indexOf("\""), value.lastIndexOf("\"")+1);
	      input = input.replace(value, "");
		  if (input.contains("<a href=>")) {
		  	input  = input.replace("<a href=>", "");
		  } else if(input.contains("<A href=>")) {
		   	input  = input.replace("<A href=>", "");
		  } else if(input.contains("<A HREF=>")) {
		   	input  = input.replace("<A HREF=>", "");
		  }
		  if (input.contains("</a>")) {
		  	input = input.replace("</a>", "");
		  } else if (input.contains("</A>")) {
		    input = input.replace("</A>", "");
		  }
		}
		if (input.contains("</b>")) {
			input  = input.replace("</b>", "");
		} else if(input.contains("</B>")) {
		  	input = input.replace("</B>", "");
		}
		if (input.contains("<b>")) {
			input  = input.replace("<b>", "");
		 } else if(input.contains("<B>")) {
		   	input  = input.replace("<B>", "");
		 }
		
		// '&' is replaced first so the entities added by the later steps are not escaped twice.
		input = input.replaceAll("&", "&amp;");
		input = input.replaceAll(" ", "&nbsp;");
		input = input.replaceAll("'", "&apos;");
		input = input.replaceAll("\"", "&quot;");
		input = input.replaceAll("<", "&lt;");
		input = input.replaceAll(">", "&gt;");
		return input;
    }
   
    
    /**
	 * return String after removing all spaces from the provided value
	 *
	 * @param str
	 * @return
	 */
	public static String removeAllWhitespace(String str) {
    	// Only the space character is removed. Tabs and newlines stay.
    	String noWhitespaceStr = str.replaceAll(" ", ""); 
		return noWhitespaceStr;
	}
	
	    
    /**
	 * return Clean Email Address after replacing ',' with '.' and removing all spaces from email address value
	 *
	 * @param emailAddress
	 * @return String
	 */
	public static String getCleanEmailAddress(String emailAddress) {
		String noWhitespaceEmlAddress, noComaEmlAddress = "";
		// Removing If whitespace present in email address
		noWhitespaceEmlAddress = emailAddress.replaceAll(" ", ""); 
		
		// Replacing Comma with Dot(.) 
		noComaEmlAddress = noWhitespaceEmlAddress.replaceAll(",", ".");
		
		return noComaEmlAddress;
	}	
}
