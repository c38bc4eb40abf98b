package com.fennelin.ecom.fsync.transfer;

import com.rabbitmq.client.AMQP;

/**
 * A delivery taken from a queue; its tag answers it with ack or nack.
 */
public class ReceivedPacket {
    private final long deliveryTag;
    private final AMQP.BasicProperties properties;
    private final byte[] body;

    public ReceivedPacket(long deliveryTag, AMQP.BasicProperties properties, byte[] body) {
        this.deliveryTag = deliveryTag;
        this.properties = properties;
        this.body = body;
    }

    public long getDeliveryTag() {
        return deliveryTag;
    }

    public AMQP.BasicProperties getProperties() {
        return properties;
    }

    public byte[] getBody() {
        return body;
    }
}
