/*
 * Marker message of the start type; it carries only the name and source flag given by
 * MessageBuilder.
 */
package com.fennelin.ecom.fsync.message;

import com.fennelin.ecom.fsync.Constants;

public class StartMessage extends Message
{

    @Override
    public String toString()
    {
        return "Start message";
    }

    @Override
    public String getType()
    {
        return Constants.MSG_TYPE_START;
    }

}
