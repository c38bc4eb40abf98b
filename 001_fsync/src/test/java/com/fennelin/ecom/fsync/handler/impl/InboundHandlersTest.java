package com.fennelin.ecom.fsync.handler.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fennelin.ecom.fsync.cfg.Configuration;
import com.fennelin.ecom.fsync.util.CompressionUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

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

        byte[] second = " world".getBytes(StandardCharsets.UTF_8);
        headers = fileHeaders("", "a.txt", second.length, first.length, DigestUtils.md5Hex(first));
        assertFalse(new FileInboundHandler().receive(headers, second));
        assertEquals("hello", FileUtils.readFileToString(new File(receive, "a.txt"), StandardCharsets.UTF_8));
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
