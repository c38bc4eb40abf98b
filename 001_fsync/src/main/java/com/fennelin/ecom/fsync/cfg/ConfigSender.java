/*
 * Publishes one receive flag's FileInfo records to the inner exchange so that ConfigReceiver can
 * rebuild them on the other side. The records come from one of two sources:
 * sendCfgMessagesForReceiver reads the persisted file, one line per message with non-persistent
 * properties, and sendCfgMessagesForReceiverViaRam reads ClientFileInfoManager's memory and sends
 * batches of up to 100 with delivery mode 2. Every transfer stamps one random cfgId on its data
 * messages and its end marker, so the receiver can group them. When there are no records, one
 * empty marker carrying only the source flag is sent instead. Send errors are logged and never
 * thrown, and destroy closes the connection.
 */
package com.fennelin.ecom.fsync.cfg;

import com.fennelin.ecom.fsync.Constants;
import com.fennelin.ecom.fsync.transfer.ConnectionBuilder;
import com.fennelin.ecom.fsync.transfer.Connector;
import com.fennelin.ecom.fsync.transfer.Packet;
import com.fennelin.ecom.fsync.transfer.Sender;
import com.fennelin.ecom.fsync.transfer.impl.ConnectorImpl;
import com.fennelin.ecom.fsync.transfer.impl.SenderImpl;
import com.fennelin.ecom.fsync.util.LogUtils;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.LineIterator;
import org.apache.log4j.Logger;

public class ConfigSender {

    private static final Logger LOG = LogUtils.getLoggerForNormal();
    /**
     * Each instance owns its own sender and connection.
     */
    private Sender sender = new SenderImpl();
    /**
     * The receive flag this instance sends for, which is also the file base name it looks for on
     * disk.
     */
    private String flag;

    public ConfigSender(String flag) {
        this.flag = flag;
        Connector connector;

        try {
            connector = new ConnectorImpl(new ConnectionBuilder() {
                @Override
                public Connection createConnection() throws IOException {
                    ConnectionFactory connectionFactory = new ConnectionFactory();
                    try {
                        // Publishes through the receiver MQ URI; a malformed URI is only logged.
                        connectionFactory.setUri(CfgHelper.getMqReceiverUri());
                    } catch (Exception e) {
                        LOG.error("Check the format of uri, please!", e);
                    }
                    return connectionFactory.newConnection();
                }

                @Override
                public String getDesc() {
                    return CfgHelper.getMqReceiverUri() + " for Configuration File Transfer!";
                }
            });
            sender.setConnector(connector);
            sender.init();
        } catch (Exception e) {
            // Setup failures are only printed, and the instance is still returned.
            e.printStackTrace();
        }
    }

    public String getFlag() {
        return flag;
    }

    private void sendMessage(File file) {
        try {
            // The file name without its extension becomes the source flag header.
            String filename = FilenameUtils.getBaseName(file.getName());
            // A new id for each transfer lets the receiver keep two transfers apart.
            String cfgId = UUID.randomUUID().toString();
            LOG.info("configuration file [" + file.getPath() + "] transfer start.");
            LineIterator it = FileUtils.lineIterator(file, CfgHelper.getCharset());
            try {
                while (it.hasNext()) {
                    String line = it.nextLine();
                    Map<String, Object> bodyHeaders = new HashMap<String, Object>();
                    bodyHeaders.put(Constants.SOURCE_FLAG, filename);
                    bodyHeaders.put(Constants.CFG_ID, cfgId);
                    AMQP.BasicProperties bodyProps = new AMQP.BasicProperties.Builder().headers(bodyHeaders).build();
                    // Each line is sent as is; the receiver splits it on the separator, so a line
                    // holding one record becomes a list of one.
                    sender.send(new Packet(Constants.EXCHANGE_INNER, bodyProps, line.getBytes(CfgHelper.getCharset())));
                    LOG.info("Transfer configuration file: " + filename + ".txt" + ", line: " + line);
                }
            } finally {
                // Closed before the end marker is sent, even when a send fails.
                LineIterator.closeQuietly(it);
            }
            Map<String, Object> endHeaders = new HashMap<String, Object>();
            endHeaders.put(Constants.SOURCE_FLAG, filename);
            endHeaders.put(Constants.CFG_ID, cfgId);
            AMQP.BasicProperties endProps = new AMQP.BasicProperties.Builder().headers(endHeaders).build();
            // Reached only when every line was sent; an exception skips the end marker, so the
            // receiver never merges the transfer.
            sender.send(new Packet(Constants.EXCHANGE_INNER, endProps, Constants.CFG_FILE_TRANSFER_END.getBytes(CfgHelper.getCharset())));
            LOG.info("configuration file [" + file.getPath() + "] transfer end.");
        } catch (NullPointerException npe) {
            LOG.error("The configuration file receive error!", npe);
        } catch (Exception e) {
            LOG.error("The configuration file send error!", e);
        }
    }

    public void sendCfgMessage(List<FileInfo> fileInfos) {
        try {
            // The same cfgId and properties are reused for every batch and for the end marker.
            String cfgId = UUID.randomUUID().toString();
            Map<String, Object> bodyHeaders = new HashMap<String, Object>();
            bodyHeaders.put(Constants.SOURCE_FLAG, getFlag());
            bodyHeaders.put(Constants.CFG_ID, cfgId);
            AMQP.BasicProperties bodyProps = new AMQP.BasicProperties.Builder()
                                                        .headers(bodyHeaders)
                                                        .deliveryMode(2)
                                                        .build();
            // Counts records in the current batch. With 250 records, i passes 99 at the 100th and
            // 200th records, giving two full batches; the tail of 50 goes after the loop, and then
            // the end marker follows, for four messages in all.
            int i = 0;
            StringBuilder sb = new StringBuilder();
            Iterator<FileInfo> iter = fileInfos.iterator();
            LOG.info("Start transfer configuration for :" + getFlag());
            // file infos are sent in batches of 100, joined by '&'
            while (iter.hasNext()) {
                ++i;
                // Puts the separator only between records, never before the first or after the
                // last.
                if (sb.length() > 0) {
                    sb.append(Constants.CFG_LINE_SEPARATOR);
                }
                sb.append(iter.next().toString());
                if (i > 99) {
                    String cfgStr = sb.toString();
                    sender.send(new Packet(Constants.EXCHANGE_INNER, bodyProps, cfgStr.getBytes(CfgHelper.getCharset())), true);
                    LOG.info("Transfer configuration for: " + getFlag() + ", lines: " + cfgStr);
                    i = 0;
                    // Resets the count and the buffer so that the next batch starts empty.
                    sb.delete(0, sb.length());
                }
            }

            // Sends the tail batch; it is skipped when the count is an exact multiple of 100, so
            // 200 records give two batches and then the end marker.
            if (sb.length() > 0) {
                String cfgStr = sb.toString();
                sender.send(new Packet(Constants.EXCHANGE_INNER, bodyProps, cfgStr.getBytes(CfgHelper.getCharset())), true);
                LOG.info("Transfer configuration for: " + getFlag() + ", lines: " + cfgStr);
            }

            Map<String, Object> endHeaders = new HashMap<String, Object>();
            endHeaders.put(Constants.SOURCE_FLAG, getFlag());
            endHeaders.put(Constants.CFG_ID, cfgId);
            AMQP.BasicProperties endProps = new AMQP.BasicProperties.Builder()
                                                        .headers(endHeaders)
                                                        .deliveryMode(2)
                                                        .build();
            sender.send(new Packet(Constants.EXCHANGE_INNER, endProps, Constants.CFG_FILE_TRANSFER_END.getBytes(CfgHelper.getCharset())), true);
            LOG.info("End transfer configuration for :" + getFlag());
        } catch (Exception e) {
            LOG.error("The configuration file send error!", e);
        }
    }

    /**
     * Non-persistent empty marker without a cfgId, used on the file path.
     */
    private void sendNoCfgMessage(String flag) {
        try {
            Map<String, Object> headers = new HashMap<String, Object>();
            headers.put(Constants.SOURCE_FLAG, flag);
            AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().headers(headers).build();
            sender.send(new Packet(Constants.EXCHANGE_INNER, props, Constants.CFG_FILE_EMPTY.getBytes(CfgHelper.getCharset())));
            LOG.info("The Message Receiver[" + flag + "] is new.");
        } catch (NullPointerException npe) {
            LOG.error("The configuration file receive error!", npe);
        } catch (Exception e) {
            LOG.error("The configuration file send error!", e);
        }
    }

    /**
     * The same marker with delivery mode 2 and the two-argument send, used on the in-memory path.
     */
    private void sendNoCfgMessageDurable(String flag) {
        try {
            Map<String, Object> headers = new HashMap<String, Object>();
            headers.put(Constants.SOURCE_FLAG, flag);
            AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
                                                .headers(headers)
                                                .deliveryMode(2)
                                                .build();
            sender.send(new Packet(Constants.EXCHANGE_INNER, props, Constants.CFG_FILE_EMPTY.getBytes(CfgHelper.getCharset())), true);
            LOG.info("The Message Receiver[" + flag + "] is new.");
        } catch (NullPointerException npe) {
            LOG.error("The configuration file receive error!", npe);
        } catch (Exception e) {
            LOG.error("The configuration file send error!", e);
        }
    }

    /**
     * Lists only the direct children with the configured suffix; the file whose base name equals
     * the flag is sent, and a missing directory or a missing file yields the empty marker.
     */
    public void sendCfgMessagesForReceiver() {
        String outParentPath = FilenameUtils.concat(CfgHelper.getOutDir(), Constants.OUT_RECEIVE_DIR);
        File outParentPathFile = new File(outParentPath);
        if (outParentPathFile.exists()) {
            Collection<File> files = FileUtils.listFiles(new File(outParentPath), new String[]{Constants.OUT_FILE_SUFFIX}, false);
            boolean old = false;
            for (File file : files) {
                String baseName = FilenameUtils.getBaseName(file.getName());
                if (baseName.equals(getFlag())) {
                    old = true;
                    sendMessage(file);
                }
            }
            if (!old) {
                sendNoCfgMessage(getFlag());
            }
        } else {
            sendNoCfgMessage(getFlag());
        }
    }

    public void sendCfgMessagesForReceiverViaRam() {
        // Builds the grouping for every flag, then takes only this one.
        Map<String, List<FileInfo>> flagFileInfoMap = ClientFileInfoManager.getInstance().getFlagFileInfoMap();
        List<FileInfo> fileInfos = flagFileInfoMap.get(getFlag());
        // Null means no record carries this flag.
        if (null == fileInfos || fileInfos.isEmpty()) {
            sendNoCfgMessageDurable(getFlag());
        } else {
            sendCfgMessage(fileInfos);
        }
    }

    public void destroy() {
        Connector connector = sender.getConnector();
        // Null when construction failed before setConnector ran.
        if (null != connector) {
            connector.close();
            LOG.info("Transfer end and the connect [ " + CfgHelper.getMqReceiverUri() +
                                                " for Configuration File Transfer] is closed"
            );
        }
    }
}
