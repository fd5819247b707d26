/*
 * Converts ISO 4217 numeric currency codes to letter codes and symbols with Joda-Money, and
 * formats amounts given in hundredths for the default locale.
 */
package com.taldelin.cookn.core.util;

import java.text.NumberFormat;
import java.util.Locale;

import org.joda.money.CurrencyUnit;

public class CurrencyUtil {
	
	
	public static String getMnemonicCode(String numericCode)
	{
		// For example, "840" gives "USD"; Joda-Money throws for an unknown code.
		return CurrencyUnit.ofNumericCode(numericCode).getCurrencyCode();
	}
	
	public static String getCurrencySymbol(String numericCode) {
		return CurrencyUnit.ofNumericCode(numericCode).getSymbol();
	}
	
    public static String formatLong(String amount, String numericCode) {
        try {
            Locale locale = Locale.getDefault();
        	
            NumberFormat numberFormat = NumberFormat.getNumberInstance(locale);
            numberFormat.setMaximumFractionDigits(2);
            numberFormat.setMinimumFractionDigits(2);
            // The amount is read as hundredths, with exactly two decimals and locale grouping, so
            // "123456" becomes 1,234.56 in an English locale. Any failure returns the input
            // unchanged.
            amount = numberFormat.format(
                    Double.parseDouble(amount) / 100);
        } catch(NumberFormatException nfe) {
        } catch (Exception e) {
        }
        return amount;
    }

	public static String formatCurrency(String numericCode, String amount) {
		try {
			// Uses the same hundredths scaling, so "1999" becomes 19.99, shown with the currency's
			// symbol in the default locale.
			double dAmount = Double.parseDouble(amount)/100;
			Locale locale = Locale.getDefault();
			NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(locale);
			currencyFormat.setCurrency(CurrencyUnit.ofNumericCode(numericCode).toCurrency());
			amount = currencyFormat.format(dAmount);
		} catch(NumberFormatException nfe) {
		}
		// Returns the input unchanged when it does not parse as a number; other exceptions are not
		// caught here.
		return amount;
	}
}
