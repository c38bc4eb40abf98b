package com.fennelin.ecom.fsync.transfer;

import com.rabbitmq.client.Channel;

import java.io.IOException;

/**
 * Declares exchanges, queues and bindings on a new channel before it is used.
 */
public interface ChannelSetupListener {
    void channelSetup(Channel channel) throws IOException;
}
