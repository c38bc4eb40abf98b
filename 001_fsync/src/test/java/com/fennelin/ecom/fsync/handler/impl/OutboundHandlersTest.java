package com.fennelin.ecom.fsync.handler.impl;

import static org.junit.Assert.assertNull;

import com.fennelin.ecom.fsync.cfg.Configuration;
import com.fennelin.ecom.fsync.cfg.ServerFileInfoManager;
import com.fennelin.ecom.fsync.handler.AbstractOutboundHandler;
import com.fennelin.ecom.fsync.message.Message;
import com.fennelin.ecom.fsync.message.MessageBuilder;
import com.fennelin.ecom.fsync.monitor.MonitoredFile;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Checks that a handler records a file as sent only when the broker received it.
 */
public class OutboundHandlersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void onlyWhatReachesTheBrokerIsRecordedAsSent() throws Exception {
        // A fresh flag per run keeps this sync directory mapping apart from other tests that share
        // the Configuration singleton.
        String flag = "out" + System.nanoTime();
        File sync = tmp.newFolder("sync");
        Configuration.getInstance().addSyncDirFlagMap(sync.getPath(), flag);

        // a file deleted after it was seen has nothing to send
        Message gone = message(new File(sync, "gone.txt"), flag);
        new FileOutboundHandler().send(gone);
        assertNull(ServerFileInfoManager.getInstance().getFileInfo(gone));

        File file = new File(sync, "a.txt");
        FileUtils.writeStringToFile(file, "hello", StandardCharsets.UTF_8);
        File dir = new File(sync, "d");
        dir.mkdir();
        Message fileMessage = message(file, flag);
        Message dirMessage = message(dir, flag);
        // Closing the shared sender's connector stops both sends from reaching the broker. The
        // finally block re-inits it so later tests still have a working sender.
        AbstractOutboundHandler.getSender().getConnector().close();
        try {
            new FileOutboundHandler().send(fileMessage);
            new DirectoryOutboundHandler().send(dirMessage);
        } finally {
            AbstractOutboundHandler.getSender().init();
        }
        assertNull(ServerFileInfoManager.getInstance().getFileInfo(fileMessage));
        assertNull(ServerFileInfoManager.getInstance().getFileInfo(dirMessage));
    }

    private static Message message(File file, String flag) {
        return MessageBuilder.builderMessage(new MonitoredFile(file, flag, "add"));
    }
}
