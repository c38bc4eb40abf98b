/*
 * Contract for finding the handler of a message, by message object or by type string.
 */
package com.fennelin.ecom.fsync.mapping;

import com.fennelin.ecom.fsync.handler.Handler;
import com.fennelin.ecom.fsync.message.Message;

public interface HandlerMapping
{
    Handler getHandler(Message message);

    Handler getHandler(String messageType);

}
