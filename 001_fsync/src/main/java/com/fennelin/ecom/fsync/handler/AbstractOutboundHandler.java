/*
 * Base for outbound handlers that builds one Sender in a static initializer and shares it with
 * every subclass through getSender. The sender gets a connector whose connection builder opens a
 * RabbitMQ connection to the URI from CfgHelper.getMqSenderUri. Any failure while setting it up is
 * printed and swallowed, so the class still loads.
 */
package com.fennelin.ecom.fsync.handler;

import com.fennelin.ecom.fsync.cfg.CfgHelper;
import com.fennelin.ecom.fsync.transfer.ConnectionBuilder;
import com.fennelin.ecom.fsync.transfer.Connector;
import com.fennelin.ecom.fsync.transfer.Sender;
import com.fennelin.ecom.fsync.transfer.impl.ConnectorImpl;
import com.fennelin.ecom.fsync.transfer.impl.SenderImpl;
import com.fennelin.ecom.fsync.util.LogUtils;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;

import org.apache.log4j.Logger;

public abstract class AbstractOutboundHandler implements OutboundHandler {
    private static final Logger log = LogUtils.getLoggerForNormal();

    /**
     * Assigned once when the class is first loaded and shared by all outbound handlers.
     */
    private static final Sender sender;

    public static Sender getSender() {
        return sender;
    }

    static {
        sender = new SenderImpl();

        try {
            // The URI is read from configuration again each time createConnection is called.
            Connector connector = new ConnectorImpl(new ConnectionBuilder() {

                @Override
                public Connection createConnection() throws IOException {
                    ConnectionFactory connectionFactory = new ConnectionFactory();

                    try {
                        // A malformed URI is only logged, and newConnection below then uses the
                        // settings the factory already has.
                        connectionFactory.setUri(CfgHelper.getMqSenderUri());
                    } catch (Exception e) {
                        log.error("Check the format of uri, please!", e);
                    }

                    return connectionFactory.newConnection();
                }

                @Override
                public String getDesc() {
                    return CfgHelper.getMqSenderUri() + " for Message Sender.";
                }
            });

            sender.setConnector(connector);
            sender.init();
        } catch (Exception e) {
            // If init fails, getSender still returns the same sender object.
            e.printStackTrace();
        }
    }
}
