package com.fennelin.ecom.fsync.transfer;

public interface ConnectorStateListener {
    void connectorStateChanged(Connector connector, ConnectorState state);
}
