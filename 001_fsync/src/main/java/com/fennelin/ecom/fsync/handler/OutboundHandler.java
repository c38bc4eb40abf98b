/*
 * Contract for sending one Message; failures are not returned to the caller.
 */
package com.fennelin.ecom.fsync.handler;

import com.fennelin.ecom.fsync.message.Message;

public interface OutboundHandler extends Handler {
    void send(Message msg);
}
