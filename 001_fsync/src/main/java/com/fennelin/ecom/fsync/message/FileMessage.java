/*
 * Wraps a file to be synchronized and iterates over its content in 128 KiB chunks, resuming from a
 * stored breakpoint. Each next reads one chunk and records that chunk's start offset, end offset
 * and byte count on the enclosing message. Callers therefore read getCount and the positions after
 * each next and before the following one. Iteration ends once a read returns -1, fails, or
 * stopLoop is called. convert copies the latest offsets into a FileInfo, and a normal end syncs
 * the breakpoint store.
 */
package com.fennelin.ecom.fsync.message;

import com.fennelin.ecom.fsync.Constants;
import com.fennelin.ecom.fsync.cfg.FileInfo;
import com.fennelin.ecom.fsync.cfg.ServerFileInfoManager;
import com.fennelin.ecom.fsync.util.LogUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * 对监听到文件做打包，并设定好发送策略<br>
 */
public class FileMessage extends Message implements Iterable<byte[]>
{

    private static final Logger log = LogUtils.getLoggerForNormal();

    /**
     * 消息发送状态信息，-1表示文件传输完毕；0表示空行，>0为有效字节数
     */
    private int count = 0;

    /**
     * 断点续传的开始位置
     */
    private long startPosition;

    /**
     * 断点续传的结束位置
     */
    private long endPosition;

    /**
     * 如果发送状态是通讯问题，中止循环发送
     */
    private volatile boolean stopLoop = false;

    /**
     * The returned array is always BUF_SIZE long, so only its first count bytes hold file data.
     * For example, a 1,000-byte tail gives count 1000 followed by 130,072 zero bytes.
     */
    public int getCount()
    {
        return count;
    }

    private void setCount(int count)
    {
        this.count = count;
    }

    public long getStartPosition()
    {
        return startPosition;
    }

    public void setStartPosition(long startPosition)
    {
        this.startPosition = startPosition;
    }

    public long getEndPosition()
    {
        return endPosition;
    }

    private void setEndPosition(long endPosition)
    {
        this.endPosition = endPosition;
    }

    /**
     * 本次文件发送是否中断
     *
     * @return true 文件发送中断<br>
     *         false 不是通信等原因的中断
     */
    public boolean isStop()
    {
        return stopLoop;
    }

    /**
     * 中止文件发送
     */
    public void stopLoop()
    {
        // Volatile so a call from another thread is seen by the next hasNext, which then closes
        // the file and ends iteration.
        this.stopLoop = true;
    }

    @Override
    public Iterator<byte[]> iterator()
    {

        // Each call opens the file again at the stored breakpoint, while the chunk state it writes
        // lives on this message.
        return new StreamIterator();
    }

    private class StreamIterator implements Iterator<byte[]>
    {
        /**
         * 128 KiB per chunk; next allocates a fresh buffer of this size on every call.
         */
        private int BUF_SIZE = 131072;

        private FileChannel fileChannel;

        private RandomAccessFile raf;

        public StreamIterator()
        {
            try
            {
                raf = new RandomAccessFile(getFile(), "r");
                fileChannel = raf.getChannel();

                // 获取断点位置
                long pos = 0;
                // Resume at the endPosition last stored for this message, or at 0 with no record.
                // A stored end of 262144 makes the first chunk cover 262144 to at most 393216.
                FileInfo fileInfo = ServerFileInfoManager.getInstance().getFileInfo(FileMessage.this);
                if (null != fileInfo)
                {
                    pos = fileInfo.getEndPosition();
                }

                // 重置断点位置
                log.debug("The breakpoint of " + getFile().getPath() + " is " + pos);
                fileChannel.position(pos);
            }
            catch (IOException ex)
            {
                // a file that cannot be opened has nothing to send
                stopLoop();
                log.error("", ex);
            }
        }

        @Override
        public boolean hasNext()
        {
            // 文件已经读取完毕
            if (-1 == getCount())
            {
                // Checked before the stop flag, so a fully read file still gets closed and its
                // breakpoints synced even if stopLoop was also called.
                try
                {
                    // 保证因断开连接后文件可以继续被操作
                    fileChannel.close();
                    raf.close();

                    // 当文件传输完毕以后，同步断点信息
                    ServerFileInfoManager.getInstance().syncFileInfos();
                }
                catch (IOException ex)
                {
                    log.error("IO don't be closed", ex);
                }
                return false;
            }

            // 通讯错误
            if (isStop())
            {
                // a stopped transfer releases the file too
                IOUtils.closeQuietly(raf);
                // closeQuietly ignores close errors and a null raf left by a failed open, and
                // closing raf also closes its channel. No breakpoint sync happens on this path.
                return false;
            }

            return true;
        }

        @Override
        public byte[] next()
        {
            ByteBuffer byteBuffer = ByteBuffer.allocate(BUF_SIZE);
            try
            {
                // 设定断点的开始位置
                setStartPosition(fileChannel.position());
                // 设定发送信息
                setCount(fileChannel.read(byteBuffer));
                // 设定断点的结束位置
                setEndPosition(fileChannel.position());
            }
            catch (IOException ioe)
            {
                // 保证因文件的内容不可读时的文件句柄被关闭
                try
                {
                    fileChannel.close();
                    raf.close();
                }
                catch (IOException ioe2)
                {
                    log.error("IO don't be closed", ioe2);
                }
                // a failed read ends the file like EOF: this chunk writes nothing and keeps the
                // breakpoint
                setCount(-1);
                log.error("", ioe);
            }

            return byteBuffer.array();
        }

        @Override
        public void remove()
        {
            // do nothing
        }

    }

    @Override
    public String toString()
    {
        return "file: " + getName();
    }

    @Override
    public String getType()
    {
        return Constants.MSG_TYPE_FILE;
    }

    @Override
    public FileInfo convert()
    {
        FileInfo fileInfo = super.convert();
        // Reflects only the chunk from the most recent next, so call it after next to record
        // progress.
        fileInfo.setStartPosition(getStartPosition());
        fileInfo.setEndPosition(getEndPosition());
        fileInfo.setFileType(Constants.TYPE_FILE);// 文件类型

        return fileInfo;
    }

}
