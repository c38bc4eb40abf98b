package com.fennelin.ecom.fsync.transfer;

import com.rabbitmq.client.AMQP;

/**
 * A message to publish to the fanout exchange it names.
 */
public class Packet {
    private final String exchange;
    private final AMQP.BasicProperties properties;
    private final byte[] body;

    public Packet(String exchange, AMQP.BasicProperties properties, byte[] body) {
        this.exchange = exchange;
        this.properties = properties;
        this.body = body;
    }

    public String getExchange() {
        return exchange;
    }

    public AMQP.BasicProperties getProperties() {
        return properties;
    }

    public byte[] getBody() {
        return body;
    }
}
