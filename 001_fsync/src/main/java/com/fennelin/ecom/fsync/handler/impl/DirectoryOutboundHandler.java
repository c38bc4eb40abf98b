/*
 * Sends directory add, update and delete events through the shared sender. Each event becomes a
 * packet with an empty body, and all the details travel in AMQP headers. Only after a successful
 * send does it update the server-side record: add it for non-delete actions, remove it for
 * deletes.
 */
package com.fennelin.ecom.fsync.handler.impl;

import com.fennelin.ecom.fsync.Constants;
import com.fennelin.ecom.fsync.cfg.ServerFileInfoManager;
import com.fennelin.ecom.fsync.handler.AbstractOutboundHandler;
import com.fennelin.ecom.fsync.message.DirectoryMessage;
import com.fennelin.ecom.fsync.message.Message;
import com.fennelin.ecom.fsync.transfer.Packet;
import com.fennelin.ecom.fsync.util.LogUtils;
import com.rabbitmq.client.AMQP;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class DirectoryOutboundHandler extends AbstractOutboundHandler {
    private static final Logger log = LogUtils.getLoggerForNormal();

    @Override
    public void send(Message message) {
        if (message instanceof DirectoryMessage) {
            DirectoryMessage directoryMessage = (DirectoryMessage) message;

            Map<String, Object> headers = new HashMap<>();
            // These header keys are the ones DirectoryInboundHandler reads; BYTE_COUNT and
            // FILE_START_POS are not set for directories.
            headers.put(Constants.MSG_TYPE, directoryMessage.getType());
            headers.put(Constants.FILE_NAME, directoryMessage.getName());
            headers.put(Constants.PATH_SEGMENT, directoryMessage.getPathSegment());
            headers.put(Constants.SOURCE_FLAG, directoryMessage.getSourceFlag());
            headers.put(Constants.ACTION, directoryMessage.getAction());
            headers.put(Constants.FILE_END_POS, 0);

            AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().headers(headers).build();
            try {
                // A send failure leaves the local record as it was, so the change is not reported
                // as synced.
                getSender().send(new Packet(directoryMessage.getSourceFlag(), props, new byte[0]));
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // Any action other than delete is recorded, so an unknown action string is stored like
            // an add.
            if (!Constants.ACTION_DELETE.equalsIgnoreCase(directoryMessage.getAction())) {
                ServerFileInfoManager.getInstance().addFileInfo(directoryMessage.convert());
            } else {
                ServerFileInfoManager.getInstance().removeFileInfo(directoryMessage.convert());
            }

            log.info("Transfer directory message end, dir: " + directoryMessage.getName());
        } else {
            // A message of any other type is logged and dropped without being sent.
            log.error("Not handle the message, message type: " + message.getType());
        }
    }
}
