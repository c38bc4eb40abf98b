/*
 * Marker message of the end type; it carries only the name and source flag given by
 * MessageBuilder.
 */
package com.fennelin.ecom.fsync.message;

import com.fennelin.ecom.fsync.Constants;

public class EndMessage extends Message
{

    @Override
    public String toString()
    {
        return "End message";
    }

    @Override
    public String getType()
    {
        return Constants.MSG_TYPE_END;
    }

}
