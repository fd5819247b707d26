/*
 * Maps Joda-Money CurrencyUnit values to and from a currency-code column for iBATIS. A write
 * stores the currency's code string. A read turns that code back into a CurrencyUnit. When the
 * column is null, the read uses the currency of the JVM's default locale instead. Each lookup that
 * Joda-Money rejects is printed and replaced by the currency for the fixed fallback code.
 */
package com.taldelin.cookn.core.persistence.ibatis;

import com.ibatis.sqlmap.client.extensions.ParameterSetter;
import com.ibatis.sqlmap.client.extensions.ResultGetter;
import com.ibatis.sqlmap.client.extensions.TypeHandlerCallback;

import java.sql.SQLException;
import java.util.Locale;

import org.joda.money.CurrencyUnit;

public class CurrencyTypeHandlerCallback implements TypeHandlerCallback
{
    /**
     * The fallback code used by both lookup helpers when Joda-Money rejects their input.
     */
    private final String DEFAULT_CURRENCY_CODE = "USD";

    public Object getResult(ResultGetter resultGetter)
            throws SQLException
    {
        String currencyCode = resultGetter.getString();

        // A null column is not returned as null: it yields the currency of Locale.getDefault(), or
        // the fallback.
        if (currencyCode == null) {
            // use the currency of the default locale
            final Locale defaultLocale = Locale.getDefault();
            return getCurrencyUnit(defaultLocale);
        } else {
            return getCurrencyUnit(currencyCode);
        }
    }

    /**
     * Looks up a currency by its code. Joda-Money rejects an unknown code with
     * IllegalArgumentException; the catch prints it, and currencyUnit stays null.
     */
    private Object getCurrencyUnit(String currencyCode)
    {
        CurrencyUnit currencyUnit = null;
        try {
            currencyUnit = CurrencyUnit.getInstance(currencyCode);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // currencyUnit is null only when the lookup threw, so this branch covers every rejected
        // code.
        if (currencyUnit == null) {
            // fall back to default
            return CurrencyUnit.getInstance(DEFAULT_CURRENCY_CODE);
        } else {
            // got currency
            return currencyUnit;
        }
    }

    /**
     * Same fallback pattern as above, keyed by locale; it applies when Joda-Money cannot find a
     * currency for the default locale.
     */
    private Object getCurrencyUnit(Locale locale)
    {
        CurrencyUnit currencyUnit = null;
        try {
            currencyUnit = CurrencyUnit.getInstance(locale);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (currencyUnit == null) {
            // fall back to default
            return CurrencyUnit.getInstance(DEFAULT_CURRENCY_CODE);
        } else {
            // got currency
            return currencyUnit;
        }
    }

    public void setParameter(ParameterSetter paramSetter, Object paramValue)
            throws SQLException
    {
        // Writes the currency code, the same string form that getResult reads back through
        // getCurrencyUnit(String).
        CurrencyUnit currency = (CurrencyUnit) paramValue;
        paramSetter.setString(currency.getCurrencyCode());
    }

    public Object valueOf(String value) {
        // Always returns null, so no string form is converted to a currency.
        return null;
    }
}
// eof
