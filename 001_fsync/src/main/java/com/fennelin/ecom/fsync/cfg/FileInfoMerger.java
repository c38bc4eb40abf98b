package com.fennelin.ecom.fsync.cfg;

import com.fennelin.ecom.fsync.FsyncContext;
import com.fennelin.ecom.fsync.message.FileMessage;
import com.fennelin.ecom.fsync.message.Message;
import com.fennelin.ecom.fsync.message.MessageManager;
import com.fennelin.ecom.fsync.monitor.DirectoryMonitor;
import com.fennelin.ecom.fsync.monitor.DirectoryMonitorManager;
import com.fennelin.ecom.fsync.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Shared singleton. One lock guards the per-configuration receiver lists, and the whole merge and
 * the whole reset run under it.
 */
public class FileInfoMerger {
    private static final Logger LOG = LogUtils.getLoggerForNormal();
    private static final FileInfoMerger instance = new FileInfoMerger();

    private Lock lock = new ReentrantLock();

    /**
     * Maps a configuration id to the FileInfo records reported by the receiver for that id; merge
     * removes the entry once it is consumed.
     */
    private Map<String, List<FileInfo>> fileInfoOfReceiverMap;

    private FileInfoMerger() {
        fileInfoOfReceiverMap = new HashMap<String, List<FileInfo>>();
    }

    public static FileInfoMerger getInstance() {
        return instance;
    }

    public void addFileInfoFromReceiver(final String cfgId, final FileInfo fileInfo) {
        lock.lock();
        try {
            if (fileInfoOfReceiverMap.containsKey(cfgId)) {
                fileInfoOfReceiverMap.get(cfgId).add(fileInfo);
            } else {
                List<FileInfo> fileInfoList = new ArrayList<FileInfo>();
                fileInfoList.add(fileInfo);
                fileInfoOfReceiverMap.put(cfgId, fileInfoList);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * A null or empty list returns without creating an entry. If nothing else is added for that
     * id, merge later finds no receiver data and resets every sender breakpoint to 0.
     */
    public void addFileInfoFromReceiver(final String cfgId, final List<FileInfo> fileInfos) {
        if (null == fileInfos || fileInfos.isEmpty()) {
            return;
        }

        lock.lock();
        try {
            List<FileInfo> fis = null;
            if (fileInfoOfReceiverMap.containsKey(cfgId)) {
                fis = fileInfoOfReceiverMap.get(cfgId);
            } else {
                fis = new ArrayList<FileInfo>();
                fileInfoOfReceiverMap.put(cfgId, fis);
            }

            for (FileInfo fileInfo : fileInfos) {
                fis.add(fileInfo);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Builds the list of sender records whose breakpoints need changing by pairing sender and
     * receiver records on toKey. For example, sender 500 and receiver 300 yields the receiver's
     * record at 300. Sender 500 and receiver 700 yields the sender's record at 500. Equal
     * positions yield nothing. A file unknown to the receiver yields the sender's record set to 0.
     */
    private List<FileInfo> merge(final String cfgId, final String flag) {
        lock.lock();
        try {
            List<FileInfo> mergedFileInfos = new ArrayList<FileInfo>();
            List<FileInfo> fileInfoListFromReceiver = fileInfoOfReceiverMap.get(cfgId);
            if (null == fileInfoListFromReceiver) {
                // the receiver has none of the files, so every sender breakpoint goes back to 0
                LOG.info("Receive configuration information is Empty [" + flag + "].");
                fileInfoListFromReceiver = new ArrayList<FileInfo>();
            }
            // Consumes the receiver data, so a second merge for the same id sees none and treats
            // every file as missing on the receiver.
            fileInfoOfReceiverMap.remove(cfgId);
            Map<String, FileInfo> fileInfosFromReceiverMap = toMap(fileInfoListFromReceiver);

            List<FileInfo> fileInfoListFromSender = ServerFileInfoManager.getInstance().getFileInfos(flag);
            if (null != fileInfoListFromSender) {
                for (FileInfo fileInfoFromSender : fileInfoListFromSender) {
                    if (fileInfosFromReceiverMap.containsKey(fileInfoFromSender.toKey())) {
                        // the receiver is behind: resume from the receiver's breakpoint;
                        // otherwise keep the sender's breakpoint if they differ
                        FileInfo fileInfoFromReceiver = fileInfosFromReceiverMap.get(fileInfoFromSender.toKey());
                        if (fileInfoFromReceiver.getEndPosition() < fileInfoFromSender.getEndPosition()) {
                            LOG.info(fileInfoFromSender.getName() + " breakpoint change from "
                                    + fileInfoFromSender.getEndPosition()
                                    + " to "
                                    + fileInfoFromReceiver.getEndPosition());
                            mergedFileInfos.add(fileInfoFromReceiver);
                        } else if (fileInfoFromReceiver.getEndPosition() == fileInfoFromSender.getEndPosition()) {
                            // nothing
                        } else {
                            mergedFileInfos.add(fileInfoFromSender);
                        }
                    } else {
                        // consumer has no this file, it will create a new file and breakpoint is 0
                        LOG.info(fileInfoFromSender.getName() + " breakpoint change from "
                                + fileInfoFromSender.getEndPosition()
                                + " to 0, consumer no such file yet");
                        // Changes the sender's record object in place rather than a copy.
                        fileInfoFromSender.setEndPosition(0);
                        mergedFileInfos.add(fileInfoFromSender);
                    }
                }
            }

            return mergedFileInfos;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Holds the lock for the whole reset, including the sleep, so receiver reports and merges wait
     * until it finishes. Any exception is logged and swallowed.
     */
    public void resetFileInfoForSender(final String flag) {
        lock.lock();
        try {
            DirectoryMonitor directoryMonitor = DirectoryMonitorManager.getInstance().getDirMonitor(CfgHelper.getSyncDir(flag));
            if (null != directoryMonitor) {
                LOG.info("Reset all breakpoint to [0] for " + flag);
                directoryMonitor.stopMonitor();
                // The 2L makes the product long; if getInterval returns 500, the thread sleeps
                // 1000 ms.
                long interval = directoryMonitor.getInterval() * 2L;
                try {
                    LOG.debug("Current thread sleep " + interval + " and wait for stop!");
                    Thread.sleep(interval);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag; the reset still goes ahead.
                    Thread.currentThread().interrupt();
                }
                // Pending messages for the flag are dropped and the message being handled is told
                // to stop its loop, so no old position is sent after the reset.
                MessageManager.getInstance().clear(flag);
                Message message = FsyncContext.getInstance().getCurrentHandleMessage(flag);
                if (null != message && message instanceof FileMessage) {
                    ((FileMessage) message).stopLoop();
                }

                List<FileInfo> sourceFileInfos = ServerFileInfoManager.getInstance().getFileInfos(flag);
                if (null == sourceFileInfos) {
                    // With no sender records there is nothing to zero, so the monitor is only
                    // restarted.
                    directoryMonitor.reinitialize();
                    LOG.info("Reset breakpoint for " + flag + ", successfully!");
                    return;
                }
                for (FileInfo fileInfo : sourceFileInfos) {
                    fileInfo.setEndPosition(0);
                }

                // Re-initialize DirectoryMonitor
                directoryMonitor.reinitialize();
                LOG.info("Reset breakpoint for " + flag + ", successfully!");
            } else {
                // With no running monitor, the records (if any) are zeroed and a new monitor is
                // built for the flag's sync directory.
                List<FileInfo> sourceFileInfos = ServerFileInfoManager.getInstance().getFileInfos(flag);
                if (null != sourceFileInfos) {
                    LOG.info("Reset all breakpoint to [0] for " + flag);
                    for (FileInfo fileInfo : sourceFileInfos) {
                        fileInfo.setEndPosition(0);
                    }
                    DirectoryMonitorManager.getInstance().buildDirMonitor(CfgHelper.getSyncDir(flag));
                } else {
                    DirectoryMonitorManager.getInstance().buildDirMonitor(CfgHelper.getSyncDir(flag));
                }
            }
        } catch (Exception e) {
            LOG.error("resetFileInfos", e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Indexes records by toKey; when two records share a key, the later one wins.
     */
    private Map<String, FileInfo> toMap(final List<FileInfo> fileInfos) {
        Map<String, FileInfo> fileInfoMap = new HashMap<String, FileInfo>();
        if (null != fileInfos) {
            for (FileInfo fileInfo : fileInfos) {
                fileInfoMap.put(fileInfo.toKey(), fileInfo);
            }
        }

        return fileInfoMap;
    }

    /**
     * Runs when a receiver's configuration transfer ends. It stops the directory monitor and waits
     * two of its intervals, clears queued messages, stops the current file message loop, then
     * merges breakpoints and hands the result to ServerFileInfoManager before the monitor
     * restarts. Without a monitor it merges and builds one. Only merge itself runs under the lock.
     */
    public void onCfgFileTransferEnd(final String cfgId, final String flag) {
        LOG.info("merge breakpoint information for " + flag);
        DirectoryMonitor directoryMonitor = DirectoryMonitorManager.getInstance().getDirMonitor(CfgHelper.getSyncDir(flag));
        if (null != directoryMonitor) {
            // stop DirectoryMonitor before clearing the message queue
            directoryMonitor.stopMonitor();
            long interval = directoryMonitor.getInterval() * 2L;
            try {
                Thread.sleep(interval);
            } catch (InterruptedException ex) {
                // Restores the interrupt status and carries on with the merge.
                Thread.currentThread().interrupt();
            }
            MessageManager.getInstance().clear(flag);
            Message message = FsyncContext.getInstance().getCurrentHandleMessage(flag);
            if (null != message && message instanceof FileMessage) {
                ((FileMessage) message).stopLoop();
            }

            List<FileInfo> mergedFileInfos = merge(cfgId, flag);
            ServerFileInfoManager.getInstance().addFileInfos(mergedFileInfos);

            // Re-initialize DirectoryMonitor
            directoryMonitor.reinitialize();
        } else {
            List<FileInfo> mergedFileInfos = merge(cfgId, flag);
            ServerFileInfoManager.getInstance().addFileInfos(mergedFileInfos);
            DirectoryMonitorManager.getInstance().buildDirMonitor(CfgHelper.getSyncDir(flag));
        }
    }
}
