/*
 * Exposes one eagerly created instance through getInstance and has no other members.
 */
package com.fennelin.ecom.fsync.message;

/**
 * 消息处理跟踪器<br>
 * 
 * 目前作为单例的对象
 */
public class MessageTracker
{
    private static final MessageTracker instance = new MessageTracker();

    public static MessageTracker getInstance()
    {
        return instance;
    }

    private MessageTracker()
    {

    }

}
