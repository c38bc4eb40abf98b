/*
 * Worker that consumes configuration messages from the inner queue over RabbitMQ and hands them to
 * FileInfoMerger. The constructor registers this object as the channel-setup listener, so
 * channelSetup declares the exchange, queue and binding and tells the receiver which queue to
 * read. Each work call takes one packet, decodes it with the configured charset, and treats it as
 * either a transfer-end marker, an empty marker, or a batch of records joined by the line
 * separator. The ack follows the merger call, so an exception there leaves the message
 * unacknowledged.
 */
package com.fennelin.ecom.fsync.cfg;

import com.fennelin.ecom.fsync.AbstractWorker;
import com.fennelin.ecom.fsync.Constants;
import com.fennelin.ecom.fsync.transfer.ChannelSetupListener;
import com.fennelin.ecom.fsync.transfer.ConnectionBuilder;
import com.fennelin.ecom.fsync.transfer.Connector;
import com.fennelin.ecom.fsync.transfer.ReceivedPacket;
import com.fennelin.ecom.fsync.transfer.Receiver;
import com.fennelin.ecom.fsync.transfer.impl.ConnectorImpl;
import com.fennelin.ecom.fsync.transfer.impl.ReceiverImpl;
import com.fennelin.ecom.fsync.util.LogUtils;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ConfigReceiver extends AbstractWorker implements ChannelSetupListener {
  /** 日志. */
  private static final Logger LOG = LogUtils.getLoggerForNormal();
  private final Receiver receiver = new ReceiverImpl();

  public ConfigReceiver() {
    // Added before the connector and init, so channelSetup is in place for any channel the
    // receiver sets up.
    receiver.addChannelSetupListener(this);
    Connector connector;
    try {
      connector = new ConnectorImpl(new ConnectionBuilder() {
          @Override
          public Connection createConnection() throws IOException {
              ConnectionFactory connectionFactory = new ConnectionFactory();
              try {
                  // Reads from the broker at the sender MQ URI, while ConfigSender publishes
                  // through the receiver URI.
                  connectionFactory.setUri(CfgHelper.getMqSenderUri());
              } catch (Exception e) {
                  // A bad URI is only logged, and the factory then connects with whatever settings
                  // it already holds.
                  LOG.error("Check the format of uri, please!", e);
              }
              return connectionFactory.newConnection();
          }

          @Override
          public String getDesc() {
              return CfgHelper.getMqSenderUri() + " Configuration File Receiver!";
          }
      });
      receiver.setConnector(connector);
      receiver.init();
    } catch (Exception e) {
      // Setup failures are only printed, and the worker is still constructed.
      e.printStackTrace();
    }
  }

  @Override
  public void beforeRun() {
    LOG.info("Start inner message listener, queue: queue.inner, exchange: inner");
  }

  @Override
  public void work() throws Exception {
    ReceivedPacket receivedPacket = receiver.receive();
    byte[] body = receivedPacket.getBody();
    // The charset must match the one ConfigSender used for getBytes, or the markers will not
    // compare equal.
    String line = new String(body, Charset.forName(CfgHelper.getCharset()));

    Map<String, Object> headers = receivedPacket.getProperties().getHeaders();
    // The markers are checked before splitting, so they are never parsed as records.
    if (Constants.CFG_FILE_TRANSFER_END.equals(line)) {
        LOG.info("A cfg file transfer end and start up merge.");
        // Needs both CFG_ID and SOURCE_FLAG headers; a missing one throws NullPointerException
        // here and skips the ack.
        FileInfoMerger.getInstance().onCfgFileTransferEnd(headers.get(Constants.CFG_ID).toString(), headers.get(Constants.SOURCE_FLAG).toString());
    } else if (Constants.CFG_FILE_EMPTY.equals(line)) {
        LOG.info("Add a new receiver and start transfer old content..");
        // The empty marker is read through SOURCE_FLAG only, which is the only header ConfigSender
        // sets on it.
        FileInfoMerger.getInstance().resetFileInfoForSender(headers.get(Constants.SOURCE_FLAG).toString());
    } else {
        LOG.info("Receive cfg line: " + line);
        // String.split treats the separator as a regular expression; ConfigSender joins up to 100
        // records per message.
        String[] arr = line.split(Constants.CFG_LINE_SEPARATOR);
        List<FileInfo> fileInfos = new ArrayList<FileInfo>();
        for (String str : arr) {
            fileInfos.add(FileInfo.valueOf(str));
        }
        FileInfoMerger.getInstance().addFileInfoFromReceiver(headers.get(Constants.CFG_ID).toString(), fileInfos);
    }
    // Acknowledged only after the merger has handled the packet without throwing.
    receiver.ack(receivedPacket);
  }

  @Override
  public void beforeClose() {
    LOG.info("Close inner message listener, queue: queue.inner, exchange: inner");
  }

  @Override
  public void channelSetup(Channel channel) throws IOException {
    // A durable exchange, and a durable, non-exclusive, non-auto-delete queue bound to it with an
    // empty routing key.
    channel.exchangeDeclare(Constants.EXCHANGE_INNER, Constants.EXCHANGE_TYPE, true);
    channel.queueDeclare(Constants.QUEUE_INNER, true, false, false, null);
    channel.queueBind(Constants.QUEUE_INNER, Constants.EXCHANGE_INNER, Constants.STRING_EMPTY);
    receiver.setQueueName(Constants.QUEUE_INNER);
  }
}
