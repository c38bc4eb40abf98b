package com.fennelin.ecom.fsync.transfer;

import com.rabbitmq.client.Connection;

import java.io.IOException;

/**
 * Makes the broker connection that a Connector opens.
 */
public interface ConnectionBuilder {
    Connection createConnection() throws IOException;

    /**
     * Describes the connection for the log.
     */
    String getDesc();
}
