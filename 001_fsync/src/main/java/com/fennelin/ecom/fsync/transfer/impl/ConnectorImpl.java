package com.fennelin.ecom.fsync.transfer.impl;

import com.fennelin.ecom.fsync.transfer.ChannelSetupListener;
import com.fennelin.ecom.fsync.transfer.ConnectionBuilder;
import com.fennelin.ecom.fsync.transfer.Connector;
import com.fennelin.ecom.fsync.transfer.ConnectorState;
import com.fennelin.ecom.fsync.transfer.ConnectorStateListener;
import com.fennelin.ecom.fsync.util.LogUtils;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class ConnectorImpl implements Connector {
    private static final Logger LOG = LogUtils.getLoggerForNormal();

    private final ConnectionBuilder connectionBuilder;
    private final List<ConnectorStateListener> listeners = new CopyOnWriteArrayList<ConnectorStateListener>();
    private Connection connection;

    public ConnectorImpl(ConnectionBuilder connectionBuilder) {
        this.connectionBuilder = connectionBuilder;
    }

    @Override
    public void addConnectorStateListener(ConnectorStateListener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized Channel createChannel(ChannelSetupListener setupListener) throws IOException {
        boolean connected = false;
        if (null == connection || !connection.isOpen()) {
            connection = connectionBuilder.createConnection();
            connected = true;
            LOG.info("Connected to " + connectionBuilder.getDesc());
        }

        Channel channel = connection.createChannel();
        if (null != setupListener) {
            setupListener.channelSetup(channel);
        }

        if (connected) {
            for (ConnectorStateListener listener : listeners) {
                listener.connectorStateChanged(this, ConnectorState.CONNECTED);
            }
        }
        return channel;
    }

    @Override
    public synchronized void close() {
        if (null != connection && connection.isOpen()) {
            try {
                connection.close();
            } catch (Exception e) {
                LOG.error("Close the connection " + connectionBuilder.getDesc(), e);
            }
        }
    }
}
