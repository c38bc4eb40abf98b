/*
 * Contract for handling one received message given its headers and body.
 */
package com.fennelin.ecom.fsync.handler;

import java.util.Map;

public interface InboundHandler extends Handler {
    boolean receive(Map<String, Object> headers, byte[] body) throws Exception;
}
