/*
 * Holds one unbounded blocking queue of messages per sync source flag in a process-wide singleton.
 * Producers put messages under a flag and consumers block on take for the same flag. initialize
 * must run first, since it creates a queue for each flag returned by CfgHelper.getSyncFlags. Every
 * per-flag operation throws FSYNCException for a flag that has no queue.
 */
package com.fennelin.ecom.fsync.message;

import com.fennelin.ecom.fsync.FSYNCException;
import com.fennelin.ecom.fsync.cfg.CfgHelper;
import com.fennelin.ecom.fsync.util.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * 消息缓存器，根据文件来源的不同，使用不同消息队列
 */
public class MessageManager
{
    private static final Logger LOG = LogUtils.getLoggerForNormal();

    private static final MessageManager instance = new MessageManager();

    /**
     * 对应同步源的消息队列
     */
    private Map<String, BlockingQueue<Message>> cacheMap = new ConcurrentHashMap<String, BlockingQueue<Message>>();

    public static MessageManager getInstance()
    {
        return instance;
    }

    private MessageManager()
    {

    }

    /**
     * 初始化所有标识的消息队列<br>
     */
    public void initialize()
    {
        LOG.info("Initialize message manager...");

        List<String> flags = CfgHelper.getSyncFlags();
        for (String flag : flags)
        {
            // Running initialize again replaces each listed flag's queue with a new empty one,
            // while queues for flags no longer listed stay.
            cacheMap.put(flag, new LinkedBlockingQueue<Message>());
        }
    }

    /**
     * 取得消息的队列<br>
     * 
     * @param flag 队列的名字
     * @return 消息队列
     */
    public BlockingQueue<Message> getMessageQueue(String flag)
    {
        if (cacheMap.containsKey(flag))
        {
            return cacheMap.get(flag);
        }

        throw new FSYNCException("No have the flag: " + flag);
    }

    /**
     * 添加消息到对应的队列<br>
     * 
     * @param flag 队列名称
     * @param message 消息
     */
    public void put(String flag, Message message)
    {
        try
        {
            // The unbounded queue never waits for space, but an interrupted thread makes put
            // throw. The message is then not queued, the interrupt status is restored and the
            // error is logged.
            getMessageQueue(flag).put(message);
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            LOG.error("Don't put " + message.toString() + " to the cache named " + flag, ex);
        }
    }

    /**
     * 消费对应的消息<br>
     * 
     * @param flag 队列名称
     * @return 取出的消息, 被中断时返回null
     */
    public Message take(String flag)
    {
        try
        {
            // Blocks until a message arrives; on interrupt, the status is restored and null is
            // returned, so callers must check for null.
            return getMessageQueue(flag).take();
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            LOG.error("Don't take message from the cache named " + flag, ex);
        }

        return null;
    }

    /**
     * 队列是否为空<br>
     * 
     * @param flag 队列名称
     * @return 为空时返回true, 否则false
     */
    public boolean isEmpty(String flag)
    {
        return getMessageQueue(flag).isEmpty();
    }

    /**
     * 清空队列<br>
     * 
     * @param flag 队列名称
     */
    public void clear(String flag)
    {
        LOG.info("Clear Message for " + flag);

        getMessageQueue(flag).clear();
    }

    /**
     * 所有的队列是否为空<br>
     * 
     * @return 所有的队列都为空时返回true, 否则false
     */
    public boolean isEmpty()
    {
        boolean empty = true;
        // Scans every queue and returns true also when no queues exist. The answer is only a
        // snapshot while other threads put or take.
        for (BlockingQueue<Message> blockingQueue : cacheMap.values())
        {
            if (!blockingQueue.isEmpty())
            {
                empty = false;
            }
        }

        return empty;
    }

}
