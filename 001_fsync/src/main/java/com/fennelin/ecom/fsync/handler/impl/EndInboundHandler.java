/*
 * Handles the end-of-transfer marker on the receiving side. It only logs the name and reports the
 * message as handled; the body is ignored and nothing is written.
 */
package com.fennelin.ecom.fsync.handler.impl;

import com.fennelin.ecom.fsync.Constants;
import com.fennelin.ecom.fsync.handler.AbstractInboundHandler;
import com.fennelin.ecom.fsync.util.LogUtils;

import java.util.Map;

import org.apache.log4j.Logger;

public class EndInboundHandler extends AbstractInboundHandler {
    private static final Logger log = LogUtils.getLoggerForNormal();

    @Override
    public boolean receive(Map<String, Object> headers, byte[] body) throws Exception {
        log.debug("Receive end message end, dir: " + headers.get(Constants.FILE_NAME));
        return true;
    }
}
