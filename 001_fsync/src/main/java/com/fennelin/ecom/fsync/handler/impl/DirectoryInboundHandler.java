/*
 * Applies directory messages on the receiving side. It resolves the target directory from the
 * headers' source flag, path segment and name. It rejects any target outside the receive
 * directory, then deletes or creates the directory and updates the client's records to match.
 * Every path through receive that returns normally returns true.
 */
package com.fennelin.ecom.fsync.handler.impl;

import com.fennelin.ecom.fsync.Constants;
import com.fennelin.ecom.fsync.cfg.CfgHelper;
import com.fennelin.ecom.fsync.cfg.ClientFileInfoManager;
import com.fennelin.ecom.fsync.cfg.FileInfo;
import com.fennelin.ecom.fsync.handler.AbstractInboundHandler;
import com.fennelin.ecom.fsync.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class DirectoryInboundHandler extends AbstractInboundHandler {
    private static final Logger log = LogUtils.getLoggerForNormal();

    @Override
    public boolean receive(Map<String, Object> headers, byte[] body) throws Exception {
        // Each of these headers must be present; a missing one makes toString throw a
        // NullPointerException out of receive.
        String receiveDir = CfgHelper.getReceiveDir(headers.get(Constants.SOURCE_FLAG).toString());
        String pathSegment = headers.get(Constants.PATH_SEGMENT).toString();
        String filename = headers.get(Constants.FILE_NAME).toString();
        String action = headers.get(Constants.ACTION).toString();

        // FilenameUtils.concat returns pathSegment unchanged when it is absolute, so receiveDir
        // would be dropped; the containment check below still catches such a target.
        String fullBasePath = FilenameUtils.concat(receiveDir, pathSegment);
        // Canonical paths make ".." segments or symlinks in pathSegment or filename that lead
        // outside receiveDir get rejected. This returns true so the message counts as handled and
        // is not sent again.
        if (!isWithinDir(receiveDir, new File(fullBasePath, filename))) {
            log.error("Ignore the directory outside the receive directory, pathSegment: " + pathSegment
                    + ", dir: " + filename);
            return true;
        }

        if (Constants.ACTION_DELETE.equalsIgnoreCase(action)) {
            // deleteDirectory removes the whole tree. If it throws, the exception leaves receive
            // before the record is removed.
            FileUtils.deleteDirectory(new File(fullBasePath, filename));
            ClientFileInfoManager.getInstance().removeFileInfo(FileInfo.valueOf(headers));
        } else if (Constants.ACTION_UPDATE.equalsIgnoreCase(action) || Constants.ACTION_ADD.equalsIgnoreCase(action)) {

            // 目录不存在时，创建该目录；存在时，不修改
            FileUtils.forceMkdir(new File(fullBasePath, filename));
            // Also recorded when the directory already existed, so an update with an existing
            // directory still refreshes the record.
            ClientFileInfoManager.getInstance().addFileInfo(FileInfo.valueOf(headers));
        } else {
            // An unknown action changes nothing on disk or in the records, but the message still
            // counts as handled.
            log.info("Don't support the action: " + action);
        }

        log.info("Receive directory message end, dir: " + filename);
        return true;
    }

    /**
     * Compares canonical paths, with a separator added after the base. Example: base /data/recv
     * and target /data/recv2/x gives the prefix "/data/recv/", which does not match, so the result
     * is false; a bare startsWith on "/data/recv" would have accepted it.
     */
    private static boolean isWithinDir(String baseDir, File target) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }
}
