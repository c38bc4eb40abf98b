/*
 * Worker thread, one per sync flag, that takes messages queued for its flag in MessageManager and
 * hands each to the outbound handler the mapping picks for that message. A null message, or a
 * message with no handler, is logged and skipped, and the run loop then calls work again.
 */
package com.fennelin.ecom.fsync;

import com.fennelin.ecom.fsync.handler.OutboundHandler;
import com.fennelin.ecom.fsync.mapping.HandlerMapping;
import com.fennelin.ecom.fsync.mapping.OutboundTypeHandlerMapping;
import com.fennelin.ecom.fsync.message.Message;
import com.fennelin.ecom.fsync.message.MessageManager;
import com.fennelin.ecom.fsync.util.LogUtils;

import org.apache.log4j.Logger;

/**
 * The message sender
 */
public class MessageSender extends AbstractWorker {

	private static final Logger log = LogUtils.getLoggerForNormal();

	private HandlerMapping handlerMapping;
	private String flag;

	public MessageSender(String flag) {

		setName("MessageSenderThread");

		this.flag = flag;
		this.handlerMapping = new OutboundTypeHandlerMapping();

	}

	protected HandlerMapping getHandlerMapping() {
		return handlerMapping;
	}

	protected String getFlag() {
		return flag;
	}

	@Override
	public void beforeRun() {

		log.info("Start up the message sender for " + getFlag());

	}

	@Override
	public void work() throws Exception {

		// Fetches the next message for this sender's flag only; senders for other flags fetch
		// their own.
		Message message = MessageManager.getInstance().take(getFlag());

		if (null == message) {
			log.info("The sender message is null!");
			return;
		}

		// The handler is chosen from the whole message object, whereas MessageReceiver chooses
		// from a type string.
		OutboundHandler handler = (OutboundHandler) getHandlerMapping()
				.getHandler(message);
		if (null != handler) {
			handler.send(message);
		} else {
			log.info("No handler and message type is " + message.getType());
		}

	}

	@Override
	public void beforeClose() {

		log.info("Shut down the message sender for " + getFlag());

	}

}
