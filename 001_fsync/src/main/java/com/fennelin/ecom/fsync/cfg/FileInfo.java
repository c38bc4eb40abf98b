package com.fennelin.ecom.fsync.cfg;

import com.fennelin.ecom.fsync.FSYNCException;

import java.io.File;
import java.util.Map;

/**
 * Breakpoint record for one synchronised path, keyed by path segment, name, source flag and type,
 * with endPosition as the byte offset already transferred.
 */
public class FileInfo {
    private String name;
    private String pathSegment;
    private String sourceFlag;
    private int fileType = 0;    // 0 - file, 1 - directory

    private long startPosition;
    private long endPosition;


    /**
     * Parses the same five ';' fields that toString() writes, e.g. "logs;a.txt;A;0;1024" gives
     * endPosition 1024. A name that contains ';' changes the field count and is rejected.
     */
    public static FileInfo valueOf(final String fileInfoString) {
        if (null == fileInfoString) {
            throw new FSYNCException("fileInfoString is null!");
        }

        FileInfo fileInfo = new FileInfo();
        String[] items = fileInfoString.split(";");
        if (items.length != 5) {
            throw new FSYNCException("The format of file info is invalid, value: " + fileInfoString);
        }

        fileInfo.setPathSegment(items[0]);
        fileInfo.setName(items[1]);
        fileInfo.setSourceFlag(items[2]);
        fileInfo.setFileType(Integer.parseInt(items[3]));
        fileInfo.setEndPosition(Long.parseLong(items[4]));

        return fileInfo;
    }

    /**
     * Reads from message headers; msgtype "file" gives type 0 and "dir" gives type 1. A missing
     * header key causes a NullPointerException even when the size check passes.
     */
    public static FileInfo valueOf(final Map<String, Object> headers) {
        if (null == headers) {
            throw new FSYNCException("headers is null!");
        }

        if (headers.size() < 5) {
            throw new FSYNCException("The content of headers is invalid, value: " + headers);
        }

        FileInfo fileInfo = new FileInfo();
        fileInfo.setPathSegment(headers.get("pathSegment").toString());
        fileInfo.setName(headers.get("filename").toString());
        fileInfo.setSourceFlag(headers.get("srcFlag").toString());
        String msgType = headers.get("msgtype").toString();
        if ("file".equals(msgType)) {
            fileInfo.setFileType(0);
        } else if ("dir".equals(msgType)) {
            fileInfo.setFileType(1);
        } else {
            throw new FSYNCException("Don't support the message type, value: " + msgType);
        }
        fileInfo.setEndPosition(Long.parseLong(headers.get("endpos").toString()));

        return fileInfo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPathSegment() {
        return pathSegment;
    }

    public void setPathSegment(String pathSegment) {
        this.pathSegment = pathSegment;
    }

    public String getSourceFlag() {
        return sourceFlag;
    }

    public void setSourceFlag(String sourceFlag) {
        this.sourceFlag = sourceFlag;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public int getFileType() {
        return fileType;
    }

    public boolean isDirectory() {
        if (1 == fileType) {
            return true;
        }
        return false;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(long startPosition) {
        this.startPosition = startPosition;
    }

    public long getEndPosition() {
        return endPosition;
    }

    public void setEndPosition(long endPosition) {
        this.endPosition = endPosition;
    }

    /**
     * The identity used to match sender and receiver records. endPosition is left out so that two
     * breakpoints for the same file compare equal, e.g. "logs/a.txt;A;0" on Unix.
     */
    public String toKey() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getPathSegment()).append(File.separator).append(getName())
                .append(";")
                .append(getSourceFlag())
                .append(";")
                .append(getFileType());

        return stringBuilder.toString();
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(pathSegment).append(";");
        stringBuilder.append(name).append(";");
        stringBuilder.append(sourceFlag).append(";");
        stringBuilder.append(fileType).append(";");
        stringBuilder.append(endPosition);

        return stringBuilder.toString();
    }
}
