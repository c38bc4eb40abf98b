package com.fennelin.ecom.fsync.transfer;

import java.io.IOException;

public interface Receiver {
    /**
     * The listeners declare and bind the queue and call setQueueName before consuming starts.
     */
    void addChannelSetupListener(ChannelSetupListener listener);

    void setConnector(Connector connector);

    void init() throws IOException;

    void setQueueName(String queueName);

    /**
     * Blocks for the next delivery.
     */
    ReceivedPacket receive() throws IOException;

    void ack(ReceivedPacket packet) throws IOException;

    /**
     * Refuses the delivery; the broker drops it rather than delivering it again.
     */
    void nack(ReceivedPacket packet) throws IOException;
}
