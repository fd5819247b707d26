package com.taldelin.cookn.core.util;

import com.taldelin.cookn.core.model.Money;
import com.sun.org.apache.xerces.internal.util.XMLChar;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.math.Fraction;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public final class StringUtil {

	public static boolean isNullOrEmpty (final String src) {
		if (src != null && !src.isEmpty() && !src.trim().isEmpty()) {
			return false;
		}
		return true;
	}

	public static boolean isBlank (final String value) {
		return isNullOrEmpty(value);
	}

	public static boolean isNotBlank (final String value) {
		return !isNullOrEmpty(value);
	}

	public static boolean isEmpty (final String value) {
		if (value != null && !value.isEmpty() && !value.trim().isEmpty()) {
			return false;
		}
		return true;
	}

	public static boolean notNullOrEmpty (final String ... src) {
		boolean notNullOrEmpty = true;
		
		for (String str : src) {
			if (str == null || str.length() == 0) {
				notNullOrEmpty = false;
				break;
			}
		}

		return notNullOrEmpty;
	}

	public static boolean isValueEqual(final String str1, final String str2, final boolean ignoreCase) {
		boolean isValueEqual = false;

		if (str1 == null && str2 == null) {
			isValueEqual = true;
		}
		else if (str1 != null) {
			if (ignoreCase) {
				if (str1.equalsIgnoreCase(str2)) {
					isValueEqual = true;
				}
			}
			else {
				if (str1.equals(str2)) {
					isValueEqual = true;
				}
			}
		}

		return isValueEqual;
	}
    
    public static Integer toIntegerValue (final String src) {
    	Integer retInteger = null;
    	
    	if (!isNullOrEmpty(src)) {
    		retInteger = new Integer(src);
    	}
    	
    	return retInteger;
    }
    
    public static Long toLongValue (final String src) {
    	Long retLong = null;
    	
    	if (!isNullOrEmpty(src)) {
    		retLong = new Long(src);
    	}
    	
    	return retLong;
    }
    
    public static BigDecimal toBigDecimalValue (final String src) {
    	BigDecimal retBigDecimal = null;
    	
    	if (!isNullOrEmpty(src)) {
    		retBigDecimal = new BigDecimal(src);
    	}
    	
    	return retBigDecimal;
    }
    
    
    public static Boolean toBooleanValue (final String src) {
    	Boolean retBool = null;
    	
    	if (!isNullOrEmpty(src)) {
    		retBool = new Boolean(src) || "1".equals(src);
    	}
    	
    	return retBool;
    }


    public static Money toMoneyValue (final String src, final String numericCurrencyCode) {
    	
    	Money retMoney = null;

    	if (!isNullOrEmpty(src)) {
    		if (!isNullOrEmpty(numericCurrencyCode)) {
    			retMoney = new Money(src, CurrencyUtil.getMnemonicCode(numericCurrencyCode), true);
    		}
    		else {
    			retMoney = new Money(src, true);
    		}
	    }
    	
    	return retMoney;
    }
    

    
    public static boolean isNumeric (final String src) {
    	boolean isNumeric = true;

    	try {
    		new BigDecimal(src);
    	}
    	catch (Exception e) {
    		isNumeric = false;
    	}

    	return isNumeric;	
    }
    
    public static boolean isInteger (final String src) {
    	boolean isInteger = true;

    	try {
    		new Integer(src);
    	}
    	catch (Exception e) {
    		isInteger = false;
    	}

    	return isInteger;	
    }

    public static boolean isBoolean (final String src) {
    	boolean isBoolean = true;

    	if ( !("true".equalsIgnoreCase(src) || "false".equalsIgnoreCase(src) || "0".equals(src) || "1".equals(src))) {
    		isBoolean = false;
    	}

    	return isBoolean;	
    }

    public static boolean isRequiredLength (final String src, final int length) {
    	boolean isRequiredLength = false;
    	
    	if (src != null && src.length() == length) {
    		isRequiredLength = true;
    	}
    	
    	return isRequiredLength;
    }

    public static boolean isLengthInRange (final String src, final int minLength, final int maxLength) {
    	int length = 0;
    	boolean isLengthInRange = false;
    	
    	if (!isNullOrEmpty(src)) {
    		length = src.length();
    	}

    	if (length >= minLength && length <= maxLength) {
    		isLengthInRange = true;
    	}
    	
    	return isLengthInRange;
    }
    
    public static boolean isValueInRange (final String src, final double minValue, final double maxValue) {
    	Double d = null;
    	double dValue = 0;
    	boolean isValueInRange = false;
    	
    	if (!isNullOrEmpty(src)) {
    		d = new Double(src);
    		dValue = d.doubleValue();
    		if (dValue >= minValue && dValue <= maxValue) {
    			isValueInRange = true;
    		}
    	}
    	
    	return isValueInRange;
    }
    
    public static boolean isValueLTEQ (final String src, final double minValue) {
    	Double d = null;
    	double dValue = 0;
    	boolean isValueInRange = false;
    	
    	if (!isNullOrEmpty(src)) {
    		d = new Double(src);
    		dValue = d.doubleValue();
    		if (dValue >= minValue) {
    			isValueInRange = true;
    		}
    	}
    	
    	return isValueInRange;
    }
    
    public static boolean isValueLessThan (final String src, final double compValue) {
    	Double d = null;
    	double dValue = 0;
    	boolean isValueInRange = false;
    	
    	if (!isNullOrEmpty(src)) {
    		d = new Double(src);
    		dValue = d.doubleValue();
    		if (dValue < compValue) {
    			isValueInRange = true;
    		}
    	}
    	
    	return isValueInRange;
    }
    
    public static boolean isDate(final String date, final String pattern) {
    	
    	try {
    		DateTimeFormatter fmt = DateTimeFormat.forPattern(pattern);
    		fmt.parseDateTime(date);
    	} catch(Exception e) {
    		return false;
    	}
    	return true;
    }
    
    public static boolean isDate(final String date){
    	
    	try {
    		DateTimeFormatter fmt = ISODateTimeFormat.date();
    		fmt.parseDateTime(date);
    	} catch(Exception e) {
    		return false;
    	}
    	return true;
    }
    
    /**
     * Delegate method to String.matches(...).  This checks that the string matches the regular expression defined
     * by pattern.
     * 
     * @param src The string to match against the regular expression.
     * @param pattern The regular expression which the string should match.
     * @return True if the string matches the regular expression, false otherwise or if either argument is blank.
     */
    public static boolean matchesPattern (final String src, final String pattern) {
     
    	boolean matches = false;
    	
    	if (!isNullOrEmpty(src) && !isNullOrEmpty(pattern)) {
    		matches = src.matches(pattern);
    	}
    	
    	return matches;
    }

    public static class Joiner {
        private static final String DEFAULT_SEPARATOR = ", ";

        public String join(final Iterable<?> parts) {
            return on(DEFAULT_SEPARATOR).join(parts);
        }

        public static Joiner on(final String separator) {
            return new Joiner() {
                @Override
                public String join(final Iterable<?> parts) {
                    StringBuilder result = new StringBuilder();
                    if (parts != null) {
                        for (final Object part : parts) {
                            if (result.length() > 0) result.append(separator);
                            result.append(part);
                        }
                    }
                    return result.toString();
                }
            };
        }
    }

    public static final Joiner COMMA_JOINER = new Joiner();

    /**
     * convert amount string from decimal to integer, ie, "1.00" -> "100"
     */
    public static String toMoneyString (final String amount) {
        try {
            BigDecimal bigD = new BigDecimal(amount);
            return String.valueOf(bigD.multiply(BIG_DECIMAL_100).longValue());
        } catch (Exception e) {
            return strip(amount);
        }
    }

    private static String strip(final String amount){
        String bareMoney = "";
        char[] toStrip = amount.toCharArray();
        for (int i = 0; i < toStrip.length; i++) {
            if (isInteger(String.valueOf(toStrip[i]))) {
                bareMoney += toStrip[i];
            }
        }
        return bareMoney;
    }

    private static final BigDecimal BIG_DECIMAL_100 = new BigDecimal(100);

    public static int getValueForBoolean(boolean booleanValue) {
        return booleanValue ? 1 : 0;
    }

    public static boolean getBooleanForValue(int value) {
        if(value == 1) {
            return true;
        } else {
            return false;
        }
    }

    public static Fraction getFraction(String value) {
    	
    	if (value== null || value.isEmpty()) {
    		return null;
    	}
    	
    	if (value.equals("*")) {
    		return Fraction.getFraction(0.0);
    	}
    	
    	value = value.trim();
    	Fraction frac = Fraction.ONE;

    	// Just try the raw value first. 
    	try {
    		frac = Fraction.getFraction(value);
    	}
    	catch (Exception e) {
    		// ex. 1-3/4	
    		try {
				int loc = value.indexOf("-");
				
				if (loc > -1) {
					if (value.contains(" -") && !value.contains("- ")) {
						value = value.replace(" -", " ");
						frac = getFraction(value);
					}
					else if (!value.contains(" -") && value.contains("- ")) {
						value = value.substring(0, loc);
						value = value.trim();
						frac = getFraction(value);
					}
					else if (value.contains(" - ")) {
						value = value.substring(0, loc);
						value = value.trim();
						frac = getFraction(value);
					}
					else if (value.contains("-") && !value.contains(" ")) {	
						value = value.substring(0, loc);
						value = value.trim();
						frac = getFraction(value);
					}
					else if (value.contains("-")) {
						value = value.replace("-", " ");
						frac = getFraction(value);
					}
				}
				else {
	    			char[] chars = value.toCharArray();
	    			StringBuffer buffer = new StringBuffer();
	    			for (char character : chars) {
	    				// number with decimal point or a fraction with white space.
	    				if (character =='.' || character == '/' || character == ' ' ||
	    						character=='1' || character=='2' || character=='3' ||
	    						character=='4' || character=='5' || character=='6' ||
	    						character=='7' || character=='8' || character=='9' ||
	    						character=='0') {
	    					buffer.append(character);
	
	    				}else {
	    					break;
	    				}
	    			}
	    			if(!buffer.toString().trim().isEmpty()){
						frac = Fraction.getFraction(buffer.toString().trim());
	    			}
				}
    		}
    		catch (Exception ee) {
				value = value.trim();
    			char[] chars = value.toCharArray();
    			StringBuffer buffer = new StringBuffer();
    			for (char character : chars) {
    				if (// integers
    						character=='1' || character=='2' || character=='3' ||
    						character=='4' || character=='5' || character=='6' ||
    						character=='7' || character=='8' || character=='9' ||
    						character=='0') {
    					buffer.append(character);

    				}else {
    					break;
    				}
    			}
    			if(!buffer.toString().isEmpty()){
    				try {
    					frac = Fraction.getFraction(buffer.toString());
    				}
    				catch (Exception eee) {
    					frac = Fraction.ONE;
    				}
    				
    			}
    		}
    	}
      
    	return frac;
    }

    public static String escape(String input){

        final char[] specialChars = {'#', '!', '\u00a3', '%', '&','@', '<','>', '_'};
    	
    	if(matchesPattern(input, "(?s).*[#!\u00a3%&@<>_].*")){
    		for(char c: specialChars){
    			input = input.replaceAll(Character.toString(c) , Matcher.quoteReplacement("#" + c));
    		}
    	}

        input = input.replaceAll("'","''");

        return input;

    }

    public static String tranformString (String input) {

        if (input == null) return null;

        // if string contains "<a href= ...>....</a> these html tags will be removed.
        Pattern pattern = Pattern.compile("(href=\"(.*?)\")", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(input);
        if (matcher.find()) {
            String value = matcher.group();
            value = value.substring(value.indexOf("\""), value.lastIndexOf("\"") + 1); // substring from the first to the last occurrence of "
            // remove everything i.e "  <a href=" "> ... </a> "
            input = input.replace(value, "");
            if (input.contains("<a href=>")) {
                input = input.replace("<a href=>", "");
            } else if (input.contains("<A href=>")) {
                input = input.replace("<A href=>", "");
            } else if (input.contains("<A HREF=>")) {
                input = input.replace("<A HREF=>", "");
            }
            if (input.contains("</a>")) {
                input = input.replace("</a>", "");
            } else if (input.contains("</A>")) {
                input = input.replace("</A>", "");
            }
        }
       // remove bold tags
        if (input.contains("</b>")) {
            input = input.replace("</b>", "");
        } else if (input.contains("</B>")) {
            input = input.replace("</B>", "");
        }

        if (input.contains("<b>")) {
            input = input.replace("<b>", "");
        } else if (input.contains("<B>")) {
            input = input.replace("<B>", "");
        }

        //  &amp; replacing &
        input = input.replaceAll("&", "&amp;");
        //  &nbsp; replacing blank spaces
        input = input.replaceAll(" ", "&nbsp;");
        //  &apos;
        input = input.replaceAll("'", "&apos;");
        //  &quot;
        input = input.replaceAll("\"", "&quot;");
        input = input.replaceAll("<", "&lt;");
        input = input.replaceAll(">", "&gt;");
        //  replacing special characters
        input = input.replaceAll("\u000e", "\u00b0");    //  Shift out	SO	°
        input = input.replaceAll("\u0013", "\"");   //  Device control 3	DC3	"
        input = input.replaceAll("\u0014", "\"");   //  Device control 4	DC4	"
        input = input.replaceAll("\u0017", " ");    //  End of transmission block	ETB	 			space
        input = input.replaceAll("\u0012", "");     //  Device control 2	DC2

        //  drop any remaining characters that are not valid in XML
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length(); ) {
            int c = input.codePointAt(i);
            if (XMLChar.isValid(c))
                sb.appendCodePoint(c);
            i += Character.charCount(c);
        }

        input=sb.toString();

        return input;
    }
}
