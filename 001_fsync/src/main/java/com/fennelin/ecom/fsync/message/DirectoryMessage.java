/*
 * Message for a monitored directory. convert marks it as a directory with both positions at zero,
 * because no file content is transferred for it.
 */
package com.fennelin.ecom.fsync.message;

import com.fennelin.ecom.fsync.Constants;
import com.fennelin.ecom.fsync.cfg.FileInfo;

/**
 * 文件夹的消息通知<br>
 */
public class DirectoryMessage extends Message
{

    @Override
    public String toString()
    {
        return "dir: " + getName();
    }

    @Override
    public String getType()
    {
        return Constants.MSG_TYPE_DIR;
    }

    @Override
    public FileInfo convert()
    {
        FileInfo fileInfo = super.convert();
        fileInfo.setStartPosition(0);
        fileInfo.setEndPosition(0);
        fileInfo.setFileType(Constants.TYPE_DIR);// 文件夹类型

        return fileInfo;
    }

}
