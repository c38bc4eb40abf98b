package com.fennelin.ecom.fsync.transfer.impl;

import com.fennelin.ecom.fsync.transfer.ChannelSetupListener;
import com.fennelin.ecom.fsync.transfer.Connector;
import com.fennelin.ecom.fsync.transfer.ReceivedPacket;
import com.fennelin.ecom.fsync.transfer.Receiver;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Consumes one queue with manual acks; deliveries wait in memory until receive() takes them.
 */
public class ReceiverImpl implements Receiver {
    private final List<ChannelSetupListener> setupListeners = new CopyOnWriteArrayList<ChannelSetupListener>();
    private final BlockingQueue<ReceivedPacket> deliveries = new LinkedBlockingQueue<ReceivedPacket>();
    private Connector connector;
    private Channel channel;
    private String queueName;

    @Override
    public void addChannelSetupListener(ChannelSetupListener listener) {
        setupListeners.add(listener);
    }

    @Override
    public void setConnector(Connector connector) {
        this.connector = connector;
    }

    @Override
    public void init() throws IOException {
        connector.createChannel(new ChannelSetupListener() {
            @Override
            public void channelSetup(Channel newChannel) throws IOException {
                channel = newChannel;
                for (ChannelSetupListener listener : setupListeners) {
                    listener.channelSetup(newChannel);
                }
                newChannel.basicConsume(queueName, false, new DefaultConsumer(newChannel) {
                    @Override
                    public void handleDelivery(String consumerTag, Envelope envelope,
                            AMQP.BasicProperties properties, byte[] body) {
                        deliveries.add(new ReceivedPacket(envelope.getDeliveryTag(), properties, body));
                    }
                });
            }
        });
    }

    @Override
    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    @Override
    public ReceivedPacket receive() throws IOException {
        try {
            return deliveries.take();
        } catch (InterruptedException e) {
            // keeps the flag, so the worker loop sees that it was closed
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting for a delivery");
        }
    }

    @Override
    public void ack(ReceivedPacket packet) throws IOException {
        channel.basicAck(packet.getDeliveryTag(), false);
    }

    @Override
    public void nack(ReceivedPacket packet) throws IOException {
        channel.basicNack(packet.getDeliveryTag(), false, false);
    }
}
