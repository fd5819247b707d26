/*
 * Maps ShareState values to and from a small-integer column for iBATIS. A read gives the stored
 * int to forValue. A write stores the state's value(), or SQL NULL for a null parameter. valueOf
 * converts integer text the same way.
 */
package com.taldelin.cookn.core.persistence.ibatis;

import com.taldelin.cookn.core.model.ShareState;
import com.ibatis.sqlmap.client.extensions.ParameterSetter;
import com.ibatis.sqlmap.client.extensions.ResultGetter;
import com.ibatis.sqlmap.client.extensions.TypeHandlerCallback;

import java.sql.SQLException;
import java.sql.Types;

public class ShareStateHandlerCallback implements TypeHandlerCallback
{
    public Object getResult(ResultGetter resultGetter)
            throws SQLException
    {
        if (resultGetter == null) {
            return null;
        }
        return ShareState.forValue(resultGetter.getInt());
    }

    public void setParameter(ParameterSetter paramSetter, Object paramValue)
            throws SQLException
    {
        if (paramValue == null) {
            // A null parameter still writes SMALLINT NULL, so the column type reaches the driver.
            paramSetter.setNull(Types.SMALLINT);
        } else {
            // Any non-null value that is not a ShareState fails here with ClassCastException.
            ShareState shareState = (ShareState) paramValue;
            paramSetter.setInt(shareState.value());
        }
    }

    /**
     * For example "0" is parsed and looked up as ShareState.forValue(0).
     */
    public Object valueOf(String value) {
        if (value == null) {
            return null;
        }
        try {
            return ShareState.forValue(Integer.parseInt(value));
        }
        catch (NumberFormatException e) {
            // Non-numeric text such as "none" comes back as a String, so callers may get either
            // type.
            return value;
        }
    }
}


// eof
