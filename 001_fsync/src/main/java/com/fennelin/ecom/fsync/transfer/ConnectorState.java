package com.fennelin.ecom.fsync.transfer;

/**
 * The states a Connector announces to its listeners.
 */
public enum ConnectorState {
    CONNECTED
}
