/*
 * Takes the liveness message on the receiving side, decodes its body with the configured charset
 * and passes the text to HeartbeatUtils.receiveHeartbeat.
 */
package com.fennelin.ecom.fsync.handler.impl;

import com.fennelin.ecom.fsync.cfg.CfgHelper;
import com.fennelin.ecom.fsync.handler.AbstractInboundHandler;
import com.fennelin.ecom.fsync.util.HeartbeatUtils;

import java.nio.charset.Charset;
import java.util.Map;

public class StartInboundHandler extends AbstractInboundHandler {

    @Override
    public boolean receive(Map<String, Object> headers, byte[] body) throws Exception {
        // Decoded with CfgHelper.getCharset, the same charset StartOutboundHandler uses to encode
        // LIVING_MSG; Charset.forName throws for an unknown name.
        HeartbeatUtils.receiveHeartbeat(new String(body, Charset.forName(CfgHelper.getCharset())));
        return true;
    }
}
