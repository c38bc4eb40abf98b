/*
 * Sends the liveness message for a source flag through the shared sender, with LIVING_MSG as the
 * body encoded in the configured charset. It then records the sent heartbeat through
 * HeartbeatUtils. Messages of other types are logged and not sent.
 */
package com.fennelin.ecom.fsync.handler.impl;

import com.fennelin.ecom.fsync.Constants;
import com.fennelin.ecom.fsync.cfg.CfgHelper;
import com.fennelin.ecom.fsync.handler.AbstractOutboundHandler;
import com.fennelin.ecom.fsync.message.Message;
import com.fennelin.ecom.fsync.message.StartMessage;
import com.fennelin.ecom.fsync.transfer.Packet;
import com.fennelin.ecom.fsync.util.HeartbeatUtils;
import com.fennelin.ecom.fsync.util.LogUtils;
import com.rabbitmq.client.AMQP;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class StartOutboundHandler extends AbstractOutboundHandler {
    private static final Logger log = LogUtils.getLoggerForNormal();

    @Override
    public void send(Message message) {
        if (message instanceof StartMessage) {
            StartMessage startMessage = (StartMessage) message;

            Map<String, Object> headers = new HashMap<>();
            // Only type, name and source flag are set; StartInboundHandler reads the body, not
            // these headers.
            headers.put(Constants.MSG_TYPE, startMessage.getType());
            headers.put(Constants.FILE_NAME, startMessage.getName());
            headers.put(Constants.SOURCE_FLAG, startMessage.getSourceFlag());

            AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().headers(headers).build();
            try {
                // getBytes throws UnsupportedEncodingException for an unknown charset name, and
                // that is caught below like a send failure.
                getSender().send(new Packet(startMessage.getSourceFlag(), props, Constants.LIVING_MSG.getBytes(CfgHelper.getCharset())));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Called after the try block, so it runs even when the packet could not be sent.
            HeartbeatUtils.sendHeartbeat();
        } else {
            log.error("Not handle the message, message type: " + message.getType());
        }
    }
}
