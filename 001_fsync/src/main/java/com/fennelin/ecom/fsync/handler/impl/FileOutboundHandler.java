/*
 * Sends file content or a file deletion through the shared sender. For a non-delete, each chunk
 * from iterating the FileMessage goes out as its own packet. Its headers carry the count, start
 * and end positions, the MD5 of the uncompressed chunk and a timestamp, and the chunk is gzipped
 * when configured. Each chunk sent is then recorded in ServerFileInfoManager, and a failed send or
 * a rejected record stops the loop. A delete sends one empty packet with zeroed positions and
 * removes the record.
 */
package com.fennelin.ecom.fsync.handler.impl;

import com.fennelin.ecom.fsync.Constants;
import com.fennelin.ecom.fsync.FsyncContext;
import com.fennelin.ecom.fsync.cfg.CfgHelper;
import com.fennelin.ecom.fsync.cfg.ServerFileInfoManager;
import com.fennelin.ecom.fsync.handler.AbstractOutboundHandler;
import com.fennelin.ecom.fsync.message.FileMessage;
import com.fennelin.ecom.fsync.message.Message;
import com.fennelin.ecom.fsync.transfer.Packet;
import com.fennelin.ecom.fsync.util.CompressionUtils;
import com.fennelin.ecom.fsync.util.LogUtils;
import com.rabbitmq.client.AMQP;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;

public class FileOutboundHandler extends AbstractOutboundHandler {
    private static final Logger LOG = LogUtils.getLoggerForNormal();

    private static final Charset CHARSET_GBK = Charset.forName("gbk");

    @Override
    public void send(Message message) {
        if (message instanceof FileMessage) {
            FileMessage fileMessage = (FileMessage) message;

            // One map is reused for every chunk; each iteration overwrites the per-chunk keys
            // before props are built from it.
            Map<String, Object> headers = new HashMap<>();
            headers.put(Constants.MSG_TYPE, fileMessage.getType());
            headers.put(Constants.FILE_NAME, fileMessage.getName());
            headers.put(Constants.PATH_SEGMENT, fileMessage.getPathSegment());
            headers.put(Constants.SOURCE_FLAG, fileMessage.getSourceFlag());
            headers.put(Constants.ACTION, fileMessage.getAction());

            if (!Constants.ACTION_DELETE.equalsIgnoreCase(fileMessage.getAction())) {
                // Registered with FsyncContext before the chunk loop starts.
                FsyncContext.getInstance().setCurrentHandleMessage(fileMessage);
                for (byte[] body : fileMessage) {
                    String createTime = String.valueOf(new Date().getTime());

                    // Read inside the loop after the iterator yields body, so these values
                    // describe the chunk being sent.
                    headers.put(Constants.BYTE_COUNT, fileMessage.getCount());
                    headers.put(Constants.FILE_START_POS, fileMessage.getStartPosition());
                    headers.put(Constants.FILE_END_POS, fileMessage.getEndPosition());
                    // Hashed before compression; FileInboundHandler decompresses first and then
                    // compares this value.
                    headers.put(Constants.MSG_MD5, DigestUtils.md5Hex(body));
                    headers.put(Constants.CREATE_TIME,createTime);
                    int gzip_before = body.length;
                    // Left at -1 unless compression succeeds, and the compression figures are
                    // logged only when it changed.
                    int gzip_after = -1;
                    if(CfgHelper.isGzip()){
                        try {
                            // If gZip throws, body keeps the uncompressed bytes, and IS_GZIP set
                            // to no tells the receiver not to decompress.
                            body = CompressionUtils.gZip(body);
                            gzip_after = body.length;
                            // The flag stays in the reused map for later chunks; each later chunk
                            // sets it again only when gzip is enabled.
                            headers.put(Constants.IS_GZIP,Constants.GZIP_YES);
                        } catch (Exception e) {
                            headers.put(Constants.IS_GZIP,Constants.GZIP_NO);
                            LOG.info("gzip " + fileMessage.getName() + "fail");
                        }
                    }

                    AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().headers(headers).build();

                    try {
                        getSender().send(new Packet(fileMessage.getSourceFlag(), props, body));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // an unsent chunk is not recorded; the transfer stops and resumes before it
                        fileMessage.stopLoop();
                        continue;
                    }

                    StringBuilder sb = new StringBuilder();
                    sb.append("send file:").append(fileMessage.getName());
                    sb.append(",count:").append(fileMessage.getCount());
                    sb.append(",start:").append(fileMessage.getStartPosition());
                    sb.append(",end:").append(fileMessage.getEndPosition());
                    if(gzip_after > -1){
                        sb.append(",before:").append(gzip_before);
                        sb.append(",after:").append(gzip_after);
                        // Share of bytes saved: before 1000 and after 250 gives (1000 - 250) /
                        // 1000 = 0.75.
                        sb.append(",rate:").append(((float)(gzip_before - gzip_after))/(float)gzip_before);
                    }
                    sb.append(",createTime:").append(createTime);

                    LogUtils.getLoggerForDetail().info(sb.toString());

                    // addFileInfo returning false stops the rest of the chunks for this file, and
                    // the iterator then closes the file.
                    if (!ServerFileInfoManager.getInstance().addFileInfo(fileMessage.convert())) {
                        LOG.info("Transfer " + fileMessage.getName() + " break, fileInfo config not the latest");
                        fileMessage.stopLoop();
                        continue;
                    }

                    LOG.debug("Transfer " + fileMessage.getName() + " ...");
                }
            } else {
                // A delete carries zero count and positions, and the receiver removes the file
                // without reading the body.
                headers.put(Constants.BYTE_COUNT, 0);
                headers.put(Constants.FILE_START_POS, 0);
                headers.put(Constants.FILE_END_POS, 0);

                AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().headers(headers).build();
                try {
                    getSender().send(new Packet(fileMessage.getSourceFlag(), props, new byte[0]));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs whether or not the send above succeeded.
                ServerFileInfoManager.getInstance().removeFileInfo(fileMessage.convert());
            }

            LOG.info("Transfer file message end, file: " + fileMessage.getName());
        } else {
            LOG.error("Not handle the message, message type: " + message.getType());
        }
    }
}
