/*
 * Maps commons-lang Fraction values to and from a float column for iBATIS. Only the float value is
 * stored, never the numerator and denominator. Reads rebuild a Fraction from that float with
 * Fraction.getFraction(double). A null parameter is written as SQL NULL.
 */
package com.taldelin.cookn.core.persistence.ibatis;

import com.ibatis.sqlmap.client.extensions.ParameterSetter;
import com.ibatis.sqlmap.client.extensions.ResultGetter;
import com.ibatis.sqlmap.client.extensions.TypeHandlerCallback;

import java.sql.SQLException;
import java.sql.Types;

import org.apache.commons.lang.math.Fraction;

public class FractionTypeHandlerCallback implements TypeHandlerCallback
{
    public Object getResult(ResultGetter resultGetter)
        throws SQLException
    {
        // Fraction.getFraction(double) derives a fraction from the number, so a stored 0.5 comes
        // back as 1/2.
        return Fraction.getFraction(resultGetter.getFloat());
    }

    public void setParameter(ParameterSetter paramSetter, Object paramValue)
        throws SQLException
    {
        Fraction frac = (Fraction) paramValue;
        if (frac == null) {
            paramSetter.setNull(Types.FLOAT);
        } else {
            // The float is all that is written; a Fraction such as 2/4 is stored as 0.5, like 1/2.
            paramSetter.setFloat(frac.floatValue());
        }
    }

    public Object valueOf(String value) {
        // Parses string forms that commons-lang accepts, such as "1/2", "1 1/2" or "0.5".
        return Fraction.getFraction(value);
    }
}
// eof
