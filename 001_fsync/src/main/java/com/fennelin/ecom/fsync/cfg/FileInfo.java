/*
 * A mutable record describing one synced file or directory: its path segment, name, the flag of
 * its source directory, a file or directory type, and start and end byte positions. It can be
 * built from a delimited string or from a message-header map, and turned back into a string.
 * toString writes the same five fields in the order valueOf(String) reads them, so those fields
 * survive the round trip, but startPosition does not. toKey gives an identity that leaves out the
 * positions, so two records for the same file can be matched.
 */
package com.fennelin.ecom.fsync.cfg;

import com.fennelin.ecom.fsync.Constants;
import com.fennelin.ecom.fsync.FSYNCException;

import java.io.File;
import java.util.Map;

public class FileInfo {
    private String name;
    private String pathSegment;
    private String sourceFlag;
    private int fileType = Constants.TYPE_FILE;    // 0 - file, 1 - directory

    private long startPosition;
    private long endPosition;


    /**
     * Splits on Constants.FILE_INFO_DELIMITER and needs exactly five parts in the order path
     * segment, name, source flag, type, end position. With a delimiter D, "logs D app.log D A D 0
     * D 1024" yields a file record ending at 1024.
     */
    public static FileInfo valueOf(final String fileInfoString) {
        if (null == fileInfoString) {
            throw new FSYNCException("fileInfoString is null!");
        }

        FileInfo fileInfo = new FileInfo();
        String[] items = fileInfoString.split(Constants.FILE_INFO_DELIMITER);
        if (items.length != 5) {
            throw new FSYNCException("The format of file info is invalid, value: " + fileInfoString);
        }

        fileInfo.setPathSegment(items[0]);
        fileInfo.setName(items[1]);
        fileInfo.setSourceFlag(items[2]);
        // A non-numeric type or position makes parseInt or parseLong throw NumberFormatException,
        // which is not wrapped.
        fileInfo.setFileType(Integer.parseInt(items[3]));
        fileInfo.setEndPosition(Long.parseLong(items[4]));

        return fileInfo;
    }

    public static FileInfo valueOf(final Map<String, Object> headers) {
        if (null == headers) {
            throw new FSYNCException("headers is null!");
        }

        // The check only counts entries. Each of the five keys read below must still map to a
        // non-null value, because toString is called on every one of them.
        if (headers.size() < 5) {
            throw new FSYNCException("The content of headers is invalid, value: " + headers);
        }

        FileInfo fileInfo = new FileInfo();
        fileInfo.setPathSegment(headers.get(Constants.PATH_SEGMENT).toString());
        fileInfo.setName(headers.get(Constants.FILE_NAME).toString());
        fileInfo.setSourceFlag(headers.get(Constants.SOURCE_FLAG).toString());
        // The header carries a message-type value rather than the numeric type; only the file and
        // directory values are accepted and translated.
        String msgType = headers.get(Constants.MSG_TYPE).toString();
        if (Constants.MSG_TYPE_FILE.equals(msgType)) {
            fileInfo.setFileType(Constants.TYPE_FILE);
        } else if (Constants.MSG_TYPE_DIR.equals(msgType)) {
            fileInfo.setFileType(Constants.TYPE_DIR);
        } else {
            throw new FSYNCException("Don't support the message type, value: " + msgType);
        }
        fileInfo.setEndPosition(Long.parseLong(headers.get(Constants.FILE_END_POS).toString()));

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
        if (Constants.TYPE_DIR == fileType) {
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
     * Joins pathSegment, the platform separator and name, then the source flag and type, each
     * preceded by the delimiter. Positions are left out, so sender and receiver records for the
     * same file get equal keys whatever their progress.
     */
    public String toKey() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getPathSegment()).append(File.separator).append(getName())
                .append(Constants.FILE_INFO_DELIMITER)
                .append(getSourceFlag())
                .append(Constants.FILE_INFO_DELIMITER)
                .append(getFileType());

        return stringBuilder.toString();
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(pathSegment).append(Constants.FILE_INFO_DELIMITER);
        stringBuilder.append(name).append(Constants.FILE_INFO_DELIMITER);
        stringBuilder.append(sourceFlag).append(Constants.FILE_INFO_DELIMITER);
        stringBuilder.append(fileType).append(Constants.FILE_INFO_DELIMITER);
        stringBuilder.append(endPosition);

        return stringBuilder.toString();
    }
}
