package com.fennelin.ecom.fsync.handler.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fennelin.ecom.fsync.cfg.Configuration;
import com.fennelin.ecom.fsync.util.CompressionUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InboundHandlersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String flag;
    private File receive;

    @Before
    public void setUp() throws Exception {
        flag = "in" + System.nanoTime();
        receive = tmp.newFolder("receive");
        Configuration.getInstance().addReceiveDirFlagMap(receive.getPath(), flag);
    }

    @Test
    public void gzippedChunkIsWrittenAtItsPositionOnlyWhenItsMd5Matches() throws Exception {
        byte[] first = "hello".getBytes(StandardCharsets.UTF_8);
        Map<String, Object> headers = fileHeaders("", "a.txt", first.length, 0, DigestUtils.md5Hex(first));
        headers.put("isgzip", "gzip_true");
        assertTrue(new FileInboundHandler().receive(headers, CompressionUtils.gZip(first)));
        assertEquals("hello", FileUtils.readFileToString(new File(receive, "a.txt"), StandardCharsets.UTF_8));

        // the mismatch mails an alert; a mail server without STARTTLS never sees the login
        List<String> smtpCommands = new CopyOnWriteArrayList<String>();
        Thread smtp = plainSmtpServer(smtpCommands);
        byte[] second = " world".getBytes(StandardCharsets.UTF_8);
        headers = fileHeaders("", "a.txt", second.length, first.length, DigestUtils.md5Hex(first));
        assertFalse(new FileInboundHandler().receive(headers, second));
        assertEquals("hello", FileUtils.readFileToString(new File(receive, "a.txt"), StandardCharsets.UTF_8));
        smtp.join(20000);
        assertTrue(smtpCommands.toString(), smtpCommands.get(0).startsWith("EHLO"));
        for (String command : smtpCommands) {
            assertFalse(smtpCommands.toString(), command.startsWith("AUTH"));
        }
    }

    /**
     * Answers one connection on smtp.mail.example:25 (see src/test/hosts) as a mail server that
     * offers logins but no STARTTLS, and keeps the commands it is sent.
     */
    private static Thread plainSmtpServer(List<String> commands) throws Exception {
        ServerSocket server = new ServerSocket(25, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(20000);
        Thread thread = new Thread(() -> {
            try (ServerSocket listening = server; Socket socket = listening.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII);
                out.write("220 mail\r\n");
                out.flush();
                for (String line; null != (line = in.readLine()) && !line.startsWith("QUIT");) {
                    commands.add(line);
                    out.write(line.startsWith("EHLO") ? "250-mail\r\n250 AUTH LOGIN PLAIN\r\n"
                            : line.startsWith("AUTH") ? "535 refused\r\n" : "250 ok\r\n");
                    out.flush();
                }
            } catch (IOException e) {
                commands.add(e.toString());
            }
        });
        thread.start();
        return thread;
    }

    @Test
    public void pathsThatLeaveTheReceiveDirAreDropped() throws Exception {
        byte[] body = "x".getBytes(StandardCharsets.UTF_8);
        assertTrue(new FileInboundHandler().receive(
                fileHeaders("../outside", "evil.txt", 1, 0, DigestUtils.md5Hex(body)), body));
        assertFalse(new File(tmp.getRoot(), "outside/evil.txt").exists());

        Map<String, Object> dir = new HashMap<String, Object>();
        dir.put("msgtype", "dir");
        dir.put("srcFlag", flag);
        dir.put("pathSegment", "");
        dir.put("filename", "../receive2");
        dir.put("action", "add");
        dir.put("endpos", 0);
        assertTrue(new DirectoryInboundHandler().receive(dir, new byte[0]));
        assertFalse(new File(tmp.getRoot(), "receive2").exists());
    }

    private Map<String, Object> fileHeaders(String pathSegment, String name, int count, long start, String md5) {
        Map<String, Object> headers = new HashMap<String, Object>();
        headers.put("msgtype", "file");
        headers.put("srcFlag", flag);
        headers.put("pathSegment", pathSegment);
        headers.put("filename", name);
        headers.put("action", "add");
        headers.put("count", count);
        headers.put("startpos", start);
        headers.put("endpos", start + count);
        headers.put("md5", md5);
        headers.put("createtime", "0");
        return headers;
    }
}
