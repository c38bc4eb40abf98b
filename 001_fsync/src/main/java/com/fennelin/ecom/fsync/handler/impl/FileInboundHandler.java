/*
 * Applies file chunks and file deletions on the receiving side. After rejecting targets outside
 * the receive directory, a delete removes the client record and then the file. An add or update
 * optionally un-gzips the body and checks its MD5 against the header. It then writes count bytes
 * at the start position with random access and records the chunk. On an MD5 mismatch it logs,
 * emails the details and returns false. The file channel is forced to disk and closed in finally
 * on every path.
 */
package com.fennelin.ecom.fsync.handler.impl;

import com.fennelin.ecom.fsync.Constants;
import com.fennelin.ecom.fsync.cfg.CfgHelper;
import com.fennelin.ecom.fsync.cfg.ClientFileInfoManager;
import com.fennelin.ecom.fsync.cfg.FileInfo;
import com.fennelin.ecom.fsync.handler.AbstractInboundHandler;
import com.fennelin.ecom.fsync.util.CompressionUtils;
import com.fennelin.ecom.fsync.util.EmailUtils;
import com.fennelin.ecom.fsync.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class FileInboundHandler extends AbstractInboundHandler {
    private static final Logger LOG = LogUtils.getLoggerForNormal();

    private static final Charset CHARSET_GBK = Charset.forName("gbk");

    @Override
    public boolean receive(Map<String, Object> headers, byte[] body) throws Exception {
        // Declared outside the try so the finally block can force and close whatever was opened.
        FileChannel fileChannel = null;
        RandomAccessFile raf = null;

        try {
            String receiveDir = CfgHelper.getReceiveDir(headers.get(Constants.SOURCE_FLAG).toString());
            String pathSegment = headers.get(Constants.PATH_SEGMENT).toString();
            String filename = headers.get(Constants.FILE_NAME).toString();
            // A count of -1 is treated as 0, and no bytes are written for that chunk.
            int count = Integer.parseInt(headers.get(Constants.BYTE_COUNT).toString());
            if (-1 == count) {
                count = 0;
            }

            String parentPath = FilenameUtils.concat(receiveDir, pathSegment);
            if (!isWithinDir(receiveDir, new File(parentPath, filename))) {
                LOG.error("Ignore the file outside the receive directory, pathSegment: " + pathSegment
                        + ", file: " + filename);
                return true;
            }

            String action = headers.get(Constants.ACTION).toString();
            if (Constants.ACTION_DELETE.equalsIgnoreCase(action)) {
                // The record is removed before the file, so if forceDelete throws, the file stays
                // on disk without a record.
                ClientFileInfoManager.getInstance().removeFileInfo(FileInfo.valueOf(headers));

                File file = new File(parentPath, filename);
                if (file.exists()) {
                    FileUtils.forceDelete(file);
                    LOG.info("Delete file: " + file.getName());
                }
            } else if (Constants.ACTION_UPDATE.equalsIgnoreCase(action) || Constants.ACTION_ADD.equalsIgnoreCase(action)){
                // the sender omits the flag when compression is disabled
                if(Constants.GZIP_YES.equals(String.valueOf(headers.get(Constants.IS_GZIP)))) {
                    // Decompressed before the MD5 check, because FileOutboundHandler hashes each
                    // chunk before compressing it.
                    body = CompressionUtils.unGZip(body);
                }

                long position = Long.parseLong(headers.get(Constants.FILE_START_POS).toString());

                String originalMD5 = headers.get(Constants.MSG_MD5).toString();
                String targetMD5 = DigestUtils.md5Hex(body);
                // With a count of 0 nothing is written or recorded, and receive still returns true
                // at the end.
                if (count > 0) {
                    File file = new File(parentPath, filename);

                    StringBuilder sb = new StringBuilder();
                    sb.append("recv file:");
                    sb.append(file.getName());
                    sb.append(",count:");
                    sb.append(count);
                    sb.append(",start:");
                    sb.append(position);
                    sb.append(",end:");
                    sb.append(Long.parseLong(headers.get(Constants.FILE_END_POS).toString()));
                    sb.append(",createTime:");
                    sb.append(headers.get(Constants.CREATE_TIME).toString());

                    if (targetMD5.equals(originalMD5)) {
                        LogUtils.getLoggerForDetail().info(sb.toString());
                        // Mode "rw" creates the file if absent and keeps existing bytes, so chunks
                        // can arrive for any offset without wiping earlier ones.
                        raf = new RandomAccessFile(file, "rw");
                        fileChannel = raf.getChannel();
                        // Writing at a position past the current end extends the file; the gap is
                        // filled in by whichever chunk covers it.
                        fileChannel.position(position);
                        // Only the first count bytes of body are written; a count above
                        // body.length makes ByteBuffer.wrap throw. Example: a 4096-byte body with
                        // count 1000 writes bytes 0 to 999 at the position.
                        fileChannel.write(ByteBuffer.wrap(body, 0, count));

                        // Recorded only after the write succeeds, so a failed write leaves the
                        // previous breakpoint.
                        ClientFileInfoManager.getInstance().addFileInfo(FileInfo.valueOf(headers));

                        LOG.debug("The breakpoint of " + file.getPath() + " received is " + position);
                        return true;
                    } else {
                        sb.append(",MD5:false");
                        LogUtils.getLoggerForDetail().info(sb.toString());

                        LOG.info("The file named [" + file.getName() + "] transfer error, position is "
                                + position + " ,because MD5 don't match!");
                        String hostIp = null;
                        try {
                            // On lookup failure hostIp stays null, and the email reads "Machine
                            // ip:null".
                            hostIp = InetAddress.getLocalHost().getHostAddress();
                        } catch (UnknownHostException uhe){
                            LOG.info("get machine ip fail",uhe);
                        }
                        EmailUtils.sendSimpleTextMessage("Machine ip:" + hostIp +
                                ",The file named [" + file.getName() + "] transfer error, position is "
                                + position + " ,because MD5[server:" + originalMD5 + " - client:" + targetMD5 +"] don't match!");
                        // false is the only failure result from receive; the record is left
                        // unchanged for this chunk.
                        return false;
                    }
                }
            }
        } finally {
            if (null != fileChannel) {
                try {
                    // Flushes content and metadata to storage before closing; the inner finally
                    // still closes the channel if force throws.
                    fileChannel.force(true);
                } finally {
                    fileChannel.close();
                }
            }
            if (null != raf) {
                raf.close();
            }
        }

        return true;
    }

    /**
     * Same canonical prefix check as in DirectoryInboundHandler: /data/recv accepts /data/recv/a
     * but rejects /data/recv2/a.
     */
    private static boolean isWithinDir(String baseDir, File target) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }
}
