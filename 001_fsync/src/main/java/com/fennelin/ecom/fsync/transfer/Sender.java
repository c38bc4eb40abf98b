package com.fennelin.ecom.fsync.transfer;

import java.io.IOException;

public interface Sender {
    void setConnector(Connector connector);

    Connector getConnector();

    void init() throws IOException;

    /**
     * Publishes to the packet's exchange, declared not durable.
     */
    void send(Packet packet) throws IOException;

    /**
     * Publishes to the packet's exchange, declared durable when durable is true.
     */
    void send(Packet packet, boolean durable) throws IOException;
}
