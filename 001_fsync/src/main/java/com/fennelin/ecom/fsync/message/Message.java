package com.fennelin.ecom.fsync.message;

import com.fennelin.ecom.fsync.cfg.FileInfo;

import java.io.File;

/**
 * 消息的基类：文件、名称、路径片段、来源标识和动作<br>
 */
public abstract class Message
{

    private File file;

    private String name;

    private String pathSegment;

    private String sourceFlag;

    private String action;

    public File getFile()
    {
        return file;
    }

    public void setFile(File file)
    {
        this.file = file;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getPathSegment()
    {
        return pathSegment;
    }

    public void setPathSegment(String pathSegment)
    {
        this.pathSegment = pathSegment;
    }

    public String getSourceFlag()
    {
        return sourceFlag;
    }

    public void setSourceFlag(String sourceFlag)
    {
        this.sourceFlag = sourceFlag;
    }

    public String getAction()
    {
        return action;
    }

    public void setAction(String action)
    {
        this.action = action;
    }

    /**
     * The message type, which is also the key of its handler.
     */
    public abstract String getType();

    /**
     * 转换为断点信息，子类补充位置和类型
     */
    public FileInfo convert()
    {
        FileInfo fileInfo = new FileInfo();
        fileInfo.setName(getName());
        fileInfo.setPathSegment(getPathSegment());
        fileInfo.setSourceFlag(getSourceFlag());

        return fileInfo;
    }

}
