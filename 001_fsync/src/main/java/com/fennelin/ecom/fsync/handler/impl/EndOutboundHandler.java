/*
 * Sends the end-of-transfer marker for a name through the shared sender as a packet with an empty
 * body. Its headers carry only the type, name and source flag. A send failure is logged and not
 * passed on.
 */
package com.fennelin.ecom.fsync.handler.impl;

import com.fennelin.ecom.fsync.Constants;
import com.fennelin.ecom.fsync.handler.AbstractOutboundHandler;
import com.fennelin.ecom.fsync.message.EndMessage;
import com.fennelin.ecom.fsync.message.Message;
import com.fennelin.ecom.fsync.transfer.Packet;
import com.fennelin.ecom.fsync.util.LogUtils;
import com.rabbitmq.client.AMQP;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class EndOutboundHandler extends AbstractOutboundHandler {
    private static final Logger log = LogUtils.getLoggerForNormal();

    @Override
    public void send(Message message) {
        if (message instanceof EndMessage) {
            EndMessage endMessage = (EndMessage) message;

            Map<String, Object> headers = new HashMap<>();
            // No path segment, action or position headers are set; EndInboundHandler reads only
            // the file name.
            headers.put(Constants.MSG_TYPE, endMessage.getType());
            headers.put(Constants.FILE_NAME, endMessage.getName());
            headers.put(Constants.SOURCE_FLAG, endMessage.getSourceFlag());

            AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().headers(headers).build();
            try {
                getSender().send(new Packet(endMessage.getSourceFlag(), props, new byte[0]));
            } catch (Exception e) {
                log.error("Transfer end message fail, dir: " + endMessage.getName(), e);
            }

            // Reached after a failed send as well, so this debug line does not confirm delivery.
            log.debug("Transfer end message end, dir: " + endMessage.getName());
        } else {
            log.error("Not handle the message, message type: " + message.getType());
        }
    }
}
