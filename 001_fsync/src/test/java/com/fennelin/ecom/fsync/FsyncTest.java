package com.fennelin.ecom.fsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Fsync as its own process against the local broker, as a user would.
 */
public class FsyncTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<Process> processes = new ArrayList<Process>();

    private static int nextPort = 51700 + new Random().nextInt(200);

    @After
    public void killLeftOvers() {
        for (Process process : processes) {
            process.destroyForcibly();
        }
    }

    @Test
    public void bothModelCopiesChangesAndResumesAfterStop() throws Exception {
        String flag = "both" + System.nanoTime();
        File sync = tmp.newFolder("sync");
        File receive = tmp.newFolder("receive");
        File out = new File(tmp.getRoot(), "out");
        write(new File(sync, "a.txt"), "hello");
        byte[] big = new byte[300000];
        new Random(7).nextBytes(big);
        FileUtils.writeByteArrayToFile(new File(sync, "sub/big.bin"), big);
        File conf = settings("both", flag, sync, receive, out, "");

        Process fsync = start(conf, "run1.log");
        waitFor(() -> sameBytes(sync, receive, "a.txt") && sameBytes(sync, receive, "sub/big.bin"));

        FileUtils.writeStringToFile(new File(sync, "a.txt"), " world", StandardCharsets.UTF_8, true);
        write(new File(sync, "c.txt"), "new file");
        new File(sync, "d").mkdir();
        FileUtils.forceDelete(new File(sync, "sub/big.bin"));
        waitFor(() -> sameBytes(sync, receive, "a.txt") && sameBytes(sync, receive, "c.txt")
                && new File(receive, "d").isDirectory() && !new File(receive, "sub/big.bin").exists());
        waitFor(() -> log("run1.log").contains("[living]"));

        stop(conf, fsync);
        assertTrue(new File(out, "sync/" + flag + ".txt").isFile());
        assertTrue(new File(out, "receive/" + flag + ".txt").isFile());

        FileUtils.writeStringToFile(new File(sync, "a.txt"), "!", StandardCharsets.UTF_8, true);
        fsync = start(conf, "run2.log");
        waitFor(() -> sameBytes(sync, receive, "a.txt"));
        String run2 = log("run2.log");
        assertTrue(run2, run2.contains("send file:a.txt,count:1,start:11,"));
        assertFalse(run2, run2.contains("send file:c.txt,count:8,"));
        stop(conf, fsync);
    }

    @Test
    public void serverAndClientProcessesResumeFromTheClientsBreakpoints() throws Exception {
        String flag = "pair" + System.nanoTime();
        File sync = tmp.newFolder("sync");
        File receive = tmp.newFolder("receive");
        write(new File(sync, "a.txt"), "first");
        File serverConf = settings("server", flag, sync, null, new File(tmp.getRoot(), "out1"), "");
        File clientConf = settings("client", flag, null, receive, new File(tmp.getRoot(), "out2"), "");

        Process server = start(serverConf, "server.log");
        waitFor(() -> log("server.log").contains("Waiting for the shut down request"));
        Process client = start(clientConf, "client.log");
        waitFor(() -> sameBytes(sync, receive, "a.txt"));

        // the client is away while the file grows, and asks for the rest when it comes back
        stop(clientConf, client);
        FileUtils.writeStringToFile(new File(sync, "a.txt"), "+second", StandardCharsets.UTF_8, true);
        waitFor(() -> log("server.log").contains("send file:a.txt,count:7,start:5,"));
        client = start(clientConf, "client2.log");
        waitFor(() -> sameBytes(sync, receive, "a.txt"));
        String serverLog = log("server.log");
        assertEquals(serverLog, 1, count(serverLog, "send file:a\\.txt,count:\\d+,start:0,"));

        stop(clientConf, client);
        stop(serverConf, server);
    }

    @Test
    public void gzipAndFilenamePatternsChangeWhatIsSent() throws Exception {
        String flag = "filter" + System.nanoTime();
        File sync = tmp.newFolder("sync");
        File receive = tmp.newFolder("receive");
        write(new File(sync, "x.log"), "log line");
        write(new File(sync, "y.txt"), "text");
        write(new File(sync, "z.tmp"), "temporary");

        File conf = settings("both", flag, sync, receive, new File(tmp.getRoot(), "out1"),
                "fsync.gzip=false\nfsync.file.include=.*\\\\.log\n");
        Process fsync = start(conf, "include.log");
        waitFor(() -> sameBytes(sync, receive, "x.log"));
        String log = log("include.log");
        assertTrue(log, log.contains("send file:x.log,count:8,start:0,end:8,createTime:"));
        stop(conf, fsync);
        assertFalse(new File(receive, "y.txt").exists());
        assertFalse(new File(receive, "z.tmp").exists());

        FileUtils.cleanDirectory(receive);
        conf = settings("both", "ex" + flag, sync, receive, new File(tmp.getRoot(), "out2"),
                "fsync.file.exclude=.*\\\\.tmp\n");
        fsync = start(conf, "exclude.log");
        waitFor(() -> sameBytes(sync, receive, "x.log") && sameBytes(sync, receive, "y.txt"));
        assertTrue(log("exclude.log").contains("send file:y.txt,count:4,start:0,end:4,before:"));
        stop(conf, fsync);
        assertFalse(new File(receive, "z.tmp").exists());
    }

    @Test
    public void wrongWordPrintsUsageAndUnknownRunModelExitsOne() throws Exception {
        File conf = settings("nowhere", "bad", tmp.newFolder("s"), tmp.newFolder("r"),
                new File(tmp.getRoot(), "out"), "");

        Process usage = launch(conf, "usage.log", "begin");
        assertEquals(0, usage.waitFor());
        String log = log("usage.log");
        assertTrue(log, log.contains("usage: com.fennelin.ecom.fsync.Fsync { start | stop }"));
        assertFalse(log, log.contains("Load system configuration"));

        Process unknown = launch(conf, "unknown.log", "start");
        assertTrue(unknown.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, unknown.exitValue());
    }

    @Test
    public void aWorkerClosedWhileItWaitsStops() throws Exception {
        AbstractWorker worker = new AbstractWorker() {
            @Override
            public void work() throws Exception {
                Thread.sleep(60000);
            }
        };
        worker.setDaemon(true);
        worker.start();
        Thread.sleep(200);
        worker.close();
        worker.join(10000);
        assertFalse(worker.isAlive());
    }

    private File settings(String runModel, String flag, File sync, File receive, File out, String extra)
            throws IOException {
        File conf = tmp.newFolder();
        String props = "run.model=" + runModel + "\n"
                + "mq.send.url=amqp://guest:guest@localhost:5672\n"
                + "mq.rece.url=amqp://guest:guest@localhost:5672\n"
                + (null == sync ? "" : "fsync.sync.dir=" + sync.getPath() + "@" + flag + "\n")
                + (null == receive ? "" : "fsync.receive.dir=" + receive.getPath() + "@" + flag + "\n")
                + "fsync.out.dir=" + out.getPath() + "\n"
                + "fsync.charset=UTF-8\n"
                + "fsync.shutdown.port=" + (nextPort++) + "\n" + extra;
        write(new File(conf, "fsync.properties"), props);
        return conf;
    }

    private Process start(File conf, String logName) throws Exception {
        Process process = launch(conf, logName, "start");
        waitFor(() -> log(logName).contains("Waiting for the shut down request") || !process.isAlive());
        assertTrue(log(logName), process.isAlive());
        return process;
    }

    private void stop(File conf, Process running) throws Exception {
        Process stop = launch(conf, "stop" + System.nanoTime() + ".log", "stop");
        assertEquals(0, stop.waitFor());
        assertTrue(running.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, running.exitValue());
    }

    private Process launch(File conf, String logName, String command) throws IOException {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(conf.getPath() + File.pathSeparator + System.getProperty("java.class.path"));
        cmd.add(Fsync.class.getName());
        cmd.add(command);
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File(tmp.getRoot(), logName)).start();
        processes.add(process);
        return process;
    }

    private String log(String logName) {
        try {
            return FileUtils.readFileToString(new File(tmp.getRoot(), logName), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    private static boolean sameBytes(File sync, File receive, String name) {
        try {
            File target = new File(receive, name);
            return target.isFile() && target.length() == new File(sync, name).length()
                    && Arrays.equals(Files.readAllBytes(new File(sync, name).toPath()),
                            Files.readAllBytes(target.toPath()));
        } catch (IOException e) {
            return false;
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(200);
        }
    }

    private static int count(String text, String regex) {
        int n = 0;
        for (Matcher m = Pattern.compile(regex).matcher(text); m.find();) {
            n++;
        }
        return n;
    }

    private static void write(File file, String text) throws IOException {
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    }
}
