/*
 * Common base for inbound handlers; it holds only a logger.
 */
package com.fennelin.ecom.fsync.handler;

import com.fennelin.ecom.fsync.util.LogUtils;

import org.apache.log4j.Logger;

public abstract class AbstractInboundHandler implements InboundHandler {
    private static final Logger log = LogUtils.getLoggerForNormal();

}
