package com.fennelin.ecom.fsync.cfg;

import static org.junit.Assert.assertEquals;

import com.fennelin.ecom.fsync.message.MessageManager;
import com.fennelin.ecom.fsync.monitor.DirectoryMonitorManager;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileInfoMergerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mergeResumesFromTheReceiverWhenItIsBehindAndResetStartsOver() throws Exception {
        String flag = "merge" + System.nanoTime();
        File dir = tmp.newFolder();
        Configuration.getInstance().addSyncDirFlagMap(dir.getPath(), flag);
        MessageManager.getInstance().initialize();
        ServerFileInfoManager sender = ServerFileInfoManager.getInstance();
        sender.addFileInfo(info(flag, "behind.txt", 1000));
        sender.addFileInfo(info(flag, "equal.txt", 500));
        sender.addFileInfo(info(flag, "ahead.txt", 300));
        sender.addFileInfo(info(flag, "unknown.txt", 200));

        FileInfoMerger merger = FileInfoMerger.getInstance();
        merger.addFileInfoFromReceiver("cfg-" + flag, Arrays.asList(info(flag, "behind.txt", 400),
                info(flag, "equal.txt", 500), info(flag, "ahead.txt", 900)));
        merger.onCfgFileTransferEnd("cfg-" + flag, flag);
        try {
            assertEquals(400, end(flag, "behind.txt"));
            assertEquals(500, end(flag, "equal.txt"));
            assertEquals(300, end(flag, "ahead.txt"));
            assertEquals(0, end(flag, "unknown.txt"));

            merger.resetFileInfoForSender(flag);
            assertEquals(0, end(flag, "behind.txt"));
            assertEquals(0, end(flag, "equal.txt"));
            assertEquals(0, end(flag, "ahead.txt"));
        } finally {
            DirectoryMonitorManager.getInstance().getDirMonitor(dir.getPath()).destroy();
        }
    }

    @Test
    public void aReceiverWithoutRecordsGetsEveryFileFromTheStart() throws Exception {
        String flag = "none" + System.nanoTime();
        File dir = tmp.newFolder();
        Configuration.getInstance().addSyncDirFlagMap(dir.getPath(), flag);
        MessageManager.getInstance().initialize();
        ServerFileInfoManager.getInstance().addFileInfo(info(flag, "sent.txt", 700));

        FileInfoMerger.getInstance().onCfgFileTransferEnd("cfg-" + flag, flag);
        try {
            assertEquals(0, end(flag, "sent.txt"));
        } finally {
            DirectoryMonitorManager.getInstance().getDirMonitor(dir.getPath()).destroy();
        }
    }

    private static FileInfo info(String flag, String name, long end) {
        return FileInfo.valueOf(";" + name + ";" + flag + ";0;" + end);
    }

    private static long end(String flag, String name) {
        return ServerFileInfoManager.getInstance().getFileInfo(info(flag, name, 0).toKey()).getEndPosition();
    }
}
