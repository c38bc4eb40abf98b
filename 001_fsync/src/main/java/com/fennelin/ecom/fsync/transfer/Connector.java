package com.fennelin.ecom.fsync.transfer;

import com.rabbitmq.client.Channel;

import java.io.IOException;

/**
 * Holds one broker connection, opened by its ConnectionBuilder on first use.
 */
public interface Connector {
    void addConnectorStateListener(ConnectorStateListener listener);

    /**
     * Opens the connection if it is not open, creates a channel and runs the setup listener on
     * it (null for none); CONNECTED is announced after the setup when the connection is new.
     */
    Channel createChannel(ChannelSetupListener setupListener) throws IOException;

    void close();
}
