/*
 * Maps SyncAction values to and from a small-integer column for iBATIS. A read turns the stored
 * int into a SyncAction through forValue. SQL NULL becomes a null result. A write stores the
 * action's value(), or SQL NULL for a null parameter.
 */
package com.taldelin.cookn.core.persistence.ibatis;

import com.taldelin.cookn.core.sync.SyncAction;
import com.ibatis.sqlmap.client.extensions.ParameterSetter;
import com.ibatis.sqlmap.client.extensions.ResultGetter;
import com.ibatis.sqlmap.client.extensions.TypeHandlerCallback;

import java.sql.SQLException;
import java.sql.Types;

public class SyncActionTypeHandlerCallback implements TypeHandlerCallback
{
    public Object getResult(ResultGetter resultGetter)
            throws SQLException
    {
        // getInt returns 0 for SQL NULL, so wasNull is asked after the read and before forValue.
        int value = resultGetter.getInt();
        if (resultGetter.wasNull()) {
            return null;
        }
        return SyncAction.forValue(value);
    }

    public void setParameter(ParameterSetter paramSetter, Object paramValue)
            throws SQLException
    {
        if (paramValue == null) {
            // Null is written with SMALLINT as the type, matching the column type used for
            // non-null values.
            paramSetter.setNull(Types.SMALLINT);
        } else {
            // A non-null parameter that is not a SyncAction fails with ClassCastException.
            SyncAction syncAction = (SyncAction) paramValue;
            paramSetter.setInt(syncAction.value());
        }
    }

    /**
     * Converts text to a SyncAction: "3" is parsed to 3 and then passed to forValue.
     */
    public Object valueOf(String value) {
        if (value == null) {
            return null;
        }
        try {
            return SyncAction.forValue(Integer.parseInt(value));
        }
        catch (NumberFormatException e) {
            // Text that does not parse, such as "x", is returned unchanged as a String, not as a
            // SyncAction.
            return value;
        }
    }
}
// eof
