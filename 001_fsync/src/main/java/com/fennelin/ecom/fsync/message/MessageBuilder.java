/*
 * Creates the messages that enter the sync queues. From a monitored file it builds a directory or
 * file message, from a bare path a FileMessage, and it also makes start and end markers tagged
 * with a source flag. For monitored files it derives the path segment, which is the file's
 * directory relative to the sync directory configured for its source flag.
 */
package com.fennelin.ecom.fsync.message;

import com.fennelin.ecom.fsync.Constants;
import com.fennelin.ecom.fsync.cfg.CfgHelper;
import com.fennelin.ecom.fsync.monitor.MonitoredFile;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class MessageBuilder
{

    /**
     * 1. 根据被监听文件的状态确定文件的类型：文件夹和文件<br>
     * 2. 构造文件夹和文件的消息<br>
     * 
     * @param monitoredFile 被监听的文件
     * @return 文件夹或文件的消息
     */
    public static Message builderMessage(MonitoredFile monitoredFile)
    {
        // Anything not reported as a directory is built as a file message.
        if (monitoredFile.isDirectory())
        {
            return builderDirectoryMessage(monitoredFile);
        }

        return builderFileMessage(monitoredFile);
    }

    /**
     * 按照弱类型的方式来构建文件的同步信息<br>
     * 
     * @param filePath 文件路径
     * @return 文件的消息
     */
    public static FileMessage builderCfgFileMessage(String filePath)
    {
        File file = new File(filePath);

        // No action is set and the path segment is empty, so the file counts as top level. The
        // source flag is always Constants.EXCHANGE_INNER instead of coming from a monitor.
        FileMessage fileMessage = new FileMessage();

        fileMessage.setFile(file);
        fileMessage.setName(file.getName());
        fileMessage.setSourceFlag(Constants.EXCHANGE_INNER);
        fileMessage.setPathSegment("");

        return fileMessage;
    }

    public static Message builderStartMessage(String sourceFlag)
    {
        StartMessage startMessage = new StartMessage();
        // The name is a fixed literal; handlers tell markers apart by getType, not by name.
        startMessage.setName("start");
        startMessage.setSourceFlag(sourceFlag);

        return startMessage;
    }

    public static Message builderEndMessage(String sourceFlag)
    {
        EndMessage endMessage = new EndMessage();
        endMessage.setName("end");
        endMessage.setSourceFlag(sourceFlag);

        return endMessage;
    }

    private static FileMessage builderFileMessage(MonitoredFile monitoredFile)
    {
        FileMessage fileMessage = new FileMessage();

        fileMessage.setFile(monitoredFile.getFile());
        fileMessage.setName(monitoredFile.getFile().getName());
        fileMessage.setSourceFlag(monitoredFile.getSourceFlag());
        fileMessage.setAction(monitoredFile.getAction());

        // Note 源文件的父目录, 移除掉路径尾部的斜线
        String parentPath = FilenameUtils.normalizeNoEndSeparator(CfgHelper.getSyncDir(monitoredFile.getSourceFlag()));
        // Note 取得源文件当前目录的全路径, 并移除掉路径尾部的斜线
        String fullPath = FilenameUtils.getFullPathNoEndSeparator(monitoredFile.getFile().getPath());

        // Note 文件在顶层的情况下，是没有路径片段的
        if (fullPath.equalsIgnoreCase(parentPath))
        {
            // Reached when the file's own directory equals the sync directory, compared ignoring
            // case.
            fileMessage.setPathSegment("");
        }
        else
        {
            // Skips the sync directory plus one separator, so the file must lie beneath it. With
            // sync dir "/data/sync/", the file "/data/sync/a/b/x.txt" gets segment "a/b".
            fileMessage.setPathSegment(fullPath.substring(parentPath.length() + 1));
        }

        return fileMessage;
    }

    private static DirectoryMessage builderDirectoryMessage(MonitoredFile monitoredFile)
    {
        DirectoryMessage directoryMessage = new DirectoryMessage();

        directoryMessage.setFile(monitoredFile.getFile());
        directoryMessage.setName(monitoredFile.getFile().getName());
        directoryMessage.setSourceFlag(monitoredFile.getSourceFlag());
        directoryMessage.setAction(monitoredFile.getAction());

        // Note 源文件的父目录, 移除掉路径尾部的斜线
        String parentPath = FilenameUtils.normalizeNoEndSeparator(CfgHelper.getSyncDir(monitoredFile.getSourceFlag()));
        // Note 取得源文件当前目录的全路径, 并移除掉路径尾部的斜线
        String fullPath = FilenameUtils.getFullPathNoEndSeparator(monitoredFile.getFile().getPath());

        // Note 文件在顶层的情况下，是没有路径片段的
        if (fullPath.equalsIgnoreCase(parentPath))
        {
            directoryMessage.setPathSegment("");
        }
        else
        {
            // For a directory, the segment is its parent's relative path without its own name. The
            // directory "/data/sync/a/b" gets segment "a".
            directoryMessage.setPathSegment(fullPath.substring(parentPath.length() + 1));
        }

        return directoryMessage;
    }

}
