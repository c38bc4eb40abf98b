/*
 * Marker interface with no members, extended by InboundHandler and OutboundHandler.
 */
package com.fennelin.ecom.fsync.handler;

public interface Handler {
}
