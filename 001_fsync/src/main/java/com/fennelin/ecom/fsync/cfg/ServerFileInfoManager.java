/*
 * Keeps the sender side's file-transfer records across restarts. syncFileInfos writes the
 * in-memory records of each configured sync flag to a text file named after that flag in the
 * output sync directory, one record per line. loadFileInfos reads those files back line by line
 * and adds each record to memory. One eagerly created instance is shared, and one lock keeps a
 * sync and a load from running at the same time. Failures are logged and the work goes on with the
 * next flag; nothing is thrown to the caller.
 */
package com.fennelin.ecom.fsync.cfg;

import com.fennelin.ecom.fsync.Constants;
import com.fennelin.ecom.fsync.util.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class ServerFileInfoManager extends AbstractFileInfoManager {
    private static final Logger log = LogUtils.getLoggerForNormal();

    /**
     * Created when the class loads and reached only through getInstance, because the constructor
     * is private.
     */
    private static final ServerFileInfoManager instance = new ServerFileInfoManager();

    /**
     * Held by both syncFileInfos and loadFileInfos, so a load never reads a file while a sync is
     * rewriting it.
     */
    private Lock lock = new ReentrantLock();

    public static ServerFileInfoManager getInstance() {
        return instance;
    }

    private ServerFileInfoManager() {
    }

    /**
     * Called to flush memory to disk; only flags returned by CfgHelper.getSyncFlags are written,
     * whatever other flags the map holds.
     */
    @Override
    public void syncFileInfos() {
        log.debug("Sync the configuration information for Sender from memory to disk.");

        lock.lock();
        try {
            String syncPath = FilenameUtils.concat(CfgHelper.getOutDir(), Constants.OUT_SYNC_DIR);
            try {
                // A failure here is only logged; each write below then fails on its own and is
                // logged per flag.
                FileUtils.forceMkdir(new File(syncPath));
            } catch (IOException ex) {
                log.error("make direction[" + syncPath + "] error!", ex);
            }

            Map<String, List<FileInfo>> flagFileInfoMap = getFlagFileInfoMap();
            for (String flag : CfgHelper.getSyncFlags()) {
                List<FileInfo> fileInfos = flagFileInfoMap.get(flag);
                // A flag whose list is missing or empty is skipped, so any file already on disk
                // for it keeps its old contents.
                if (null != fileInfos && !fileInfos.isEmpty()) {
                    File file = new File(syncPath, flag + "." + Constants.OUT_FILE_SUFFIX);
                    if (file.exists() && 0 == file.length()) {
                        log.info("Delete configuration information, file size: " + file.length() + " and file path " + file.getPath());
                        file.delete();
                    }

                    BufferedWriter bufWriter = null;
                    try {
                        // The stream is opened with append set to false, so the file is truncated
                        // and then holds exactly the current list.
                        bufWriter = new BufferedWriter(new OutputStreamWriter(
                                new FileOutputStream(new File(syncPath, flag + "." + Constants.OUT_FILE_SUFFIX),
                                        false), CfgHelper.getCharset()));
                        // Each record is one line of FileInfo.toString, and loadFileInfos parses
                        // each line back with FileInfo.valueOf, so the two formats must stay in
                        // step.
                        for (FileInfo fileInfo : fileInfos) {
                            bufWriter.write(fileInfo.toString());
                            bufWriter.newLine();
                        }
                    } catch (UnsupportedEncodingException ex) {
                        log.error("Not support the encoding: " + CfgHelper.getOutDir(), ex);
                    } catch (IOException ex) {
                        log.error("", ex);
                    } finally {
                        if (null != bufWriter) {
                            try {
                                bufWriter.close();
                            } catch (IOException ex) {
                                log.error("", ex);
                            }
                        }
                    }
                }
            }
        } finally {
            // Unlocked in finally so an unchecked exception in the loop cannot leave the lock
            // held.
            lock.unlock();
        }
    }

    @Override
    public void loadFileInfos() {
        log.debug("Load the configuration information for Sender.");

        lock.lock();
        try {
            String syncPath = FilenameUtils.concat(CfgHelper.getOutDir(), Constants.OUT_SYNC_DIR);
            // On a first run the directory does not exist, so nothing is loaded and the directory
            // is created for later syncs.
            if (new File(syncPath).exists()) {
                for (String flag : CfgHelper.getSyncFlags()) {
                    File file = new File(syncPath, flag + "." + Constants.OUT_FILE_SUFFIX);
                    // A configured flag that has no file yet is skipped without a log line.
                    if (!file.exists()) {
                        continue;
                    }

                    log.info("Load the file information from [" + file.getPath() + "]");
                    BufferedReader bufReader = null;
                    try {
                        bufReader = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                                CfgHelper.getCharset()));
                        String line = null;
                        while (null != (line = bufReader.readLine())) {
                            // If a read fails partway through a file, the lines already parsed
                            // stay in memory and the next flag is still loaded.
                            addFileInfo(FileInfo.valueOf(line));
                        }
                    } catch (UnsupportedEncodingException ex) {
                        log.error("Not support the encoding: " + CfgHelper.getOutDir(), ex);
                    } catch (IOException ex) {
                        log.error("", ex);
                    } finally {
                        if (null != bufReader) {
                            try {
                                bufReader.close();
                            } catch (IOException ex) {
                                log.error("", ex);
                            }
                        }
                    }
                }
            } else {
                try {
                    log.info("The configuration information for Sender don't exist and create directory [" + syncPath + "].");
                    FileUtils.forceMkdir(new File(syncPath));
                } catch (IOException e) {
                    log.error("Don't create directory: " + syncPath, e);
                }
            }
        } finally {
            lock.unlock();
        }
    }
}
