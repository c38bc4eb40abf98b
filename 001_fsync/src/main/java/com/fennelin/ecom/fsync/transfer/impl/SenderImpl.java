package com.fennelin.ecom.fsync.transfer.impl;

import com.fennelin.ecom.fsync.Constants;
import com.fennelin.ecom.fsync.transfer.Connector;
import com.fennelin.ecom.fsync.transfer.Packet;
import com.fennelin.ecom.fsync.transfer.Sender;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Publishes packets on one channel; the handler threads share it, so sending is synchronized.
 */
public class SenderImpl implements Sender {
    private Connector connector;
    private Channel channel;
    private final Set<String> declaredExchanges = new HashSet<String>();

    @Override
    public void setConnector(Connector connector) {
        this.connector = connector;
    }

    @Override
    public Connector getConnector() {
        return connector;
    }

    @Override
    public void init() throws IOException {
        channel = connector.createChannel(null);
    }

    @Override
    public void send(Packet packet) throws IOException {
        send(packet, false);
    }

    @Override
    public synchronized void send(Packet packet, boolean durable) throws IOException {
        if (!declaredExchanges.contains(packet.getExchange())) {
            channel.exchangeDeclare(packet.getExchange(), Constants.EXCHANGE_TYPE, durable);
            declaredExchanges.add(packet.getExchange());
        }
        channel.basicPublish(packet.getExchange(), Constants.STRING_EMPTY, packet.getProperties(), packet.getBody());
    }
}
