/*
 * Worker thread, one per receive flag, that consumes messages from a fanout exchange named after
 * the flag. Each message goes to the inbound handler chosen by its msgtype header, and is acked if
 * the handler reports success or nacked otherwise. The constructor wires a connector built from
 * the configured URI and registers this object as both channel-setup and connector-state listener.
 * On each channel setup it declares and binds a fresh queue. On each CONNECTED state it sends this
 * flag's configuration through a ConfigSender.
 */
package com.fennelin.ecom.fsync;

import com.fennelin.ecom.fsync.cfg.CfgHelper;
import com.fennelin.ecom.fsync.cfg.ConfigSender;
import com.fennelin.ecom.fsync.handler.InboundHandler;
import com.fennelin.ecom.fsync.mapping.HandlerMapping;
import com.fennelin.ecom.fsync.mapping.InboundTypeHandlerMapping;
import com.fennelin.ecom.fsync.transfer.ChannelSetupListener;
import com.fennelin.ecom.fsync.transfer.ConnectionBuilder;
import com.fennelin.ecom.fsync.transfer.Connector;
import com.fennelin.ecom.fsync.transfer.ConnectorState;
import com.fennelin.ecom.fsync.transfer.ConnectorStateListener;
import com.fennelin.ecom.fsync.transfer.ReceivedPacket;
import com.fennelin.ecom.fsync.transfer.Receiver;
import com.fennelin.ecom.fsync.transfer.impl.ConnectorImpl;
import com.fennelin.ecom.fsync.transfer.impl.ReceiverImpl;
import com.fennelin.ecom.fsync.util.LogUtils;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The message receiver
 */
public class MessageReceiver extends AbstractWorker implements
		ChannelSetupListener, ConnectorStateListener {

	private static final Logger LOG = LogUtils.getLoggerForNormal();

	private HandlerMapping handlerMapping;
	private String flag;
	private final Receiver receiver = new ReceiverImpl();

	public MessageReceiver(String flag) {

		setName("MessageReceiverThread");

		this.flag = flag;
		this.handlerMapping = new InboundTypeHandlerMapping();

		// Registered before the connector is set and init runs, so the queue is already declared
		// when the first channel is set up.
		receiver.addChannelSetupListener(this);

		try {

			// The connector calls this builder whenever it needs a connection, and the URI is read
			// again from configuration each time.
			Connector connector = new ConnectorImpl(new ConnectionBuilder() {
				@Override
				public Connection createConnection() throws IOException {
					ConnectionFactory connectionFactory = new ConnectionFactory();
					try {
						// A malformed URI is only logged; newConnection then uses whatever
						// settings the factory already holds.
						connectionFactory.setUri(CfgHelper.getMqReceiverUri());
					} catch (Exception e) {
						LOG.error("Check the format of uri, please!", e);
					}
					return connectionFactory.newConnection();
				}
				
				@Override
				public String getDesc() {
					return CfgHelper.getMqReceiverUri() + " for Message Receiver!";
				}
			});
			
			connector.addConnectorStateListener(this);
			receiver.setConnector(connector);
			receiver.init();

		} catch (Exception e) {
			LOG.info(getName() + " exist!", e);
			// Any failure while building the connector or during init ends the whole process with
			// status -1.
			System.exit(-1);
		}

	}

	protected HandlerMapping getHandlerMapping() {
		return handlerMapping;
	}

	protected String getFlag() {
		return flag;
	}

	protected Receiver getReceiver() {
		return receiver;
	}

	@Override
	public void beforeRun() {

		LOG.info("Start up the message receiver for " + getFlag());

	}

	@Override
	public void work() throws Exception {

		ReceivedPacket receivedPacket = getReceiver().receive();

		Map<String, Object> headers = receivedPacket.getProperties().getHeaders();
		// A missing msgtype header throws here; AbstractWorker.run logs the exception and calls
		// work again.
		String type = headers.get(Constants.MSG_TYPE).toString();

		InboundHandler handler = (InboundHandler) getHandlerMapping()
				.getHandler(type);

		// Ack only when the handler returns true; false leads to a nack.
		if (handler.receive(headers, receivedPacket.getBody())) {
			getReceiver().ack(receivedPacket);
		} else {
			// failure
			getReceiver().nack(receivedPacket);
		}

	}

	@Override
	public void beforeClose() {

		LOG.info("Shut down the message sender for " + getFlag());

	}

	@Override
	public void channelSetup(Channel channel) throws IOException {

		// queueDeclare with no arguments creates a server-named, exclusive, auto-delete queue, so
		// each new channel gets a fresh queue.
		String queueName = channel.queueDeclare().getQueue();
		// Declaring succeeds if the exchange already exists with the same type.
		channel.exchangeDeclare(getFlag(), Constants.EXCHANGE_TYPE);
		channel.queueBind(queueName, getFlag(), Constants.STRING_EMPTY);

		// Points the receiver at the queue that was just created, so it consumes from that queue.
		getReceiver().setQueueName(queueName);

		LOG.info("start consumer, queue: " + queueName + ", exchange: " + getFlag());

	}

	@Override
	public void connectorStateChanged(Connector connector, ConnectorState state) {
		// Runs on every report of CONNECTED; all other states are ignored.
		switch (state) {
		case CONNECTED:
			ConfigSender configSender = new ConfigSender(getFlag());
			configSender.sendCfgMessagesForReceiverViaRam();
			configSender.destroy();
			break;
		default:
			break;
		}
	}

}
