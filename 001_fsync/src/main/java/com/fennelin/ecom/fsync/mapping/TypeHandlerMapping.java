/*
 * Keeps a per-instance map from message type to handler, filled by subclasses through
 * registerHandler and read through either getHandler method. Both lookups end in
 * getRegisterHandler. An unregistered type gives null rather than an error.
 */
package com.fennelin.ecom.fsync.mapping;

import com.fennelin.ecom.fsync.FSYNCException;
import com.fennelin.ecom.fsync.handler.Handler;
import com.fennelin.ecom.fsync.message.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取处理消息类型的处理器, 按类型注册处理器<br>
 * 
 * 把对消息的具体处理交给消息的处理者来做<br>
 */
public class TypeHandlerMapping implements HandlerMapping
{
    /**
     * 消息类型和消息的对应关系
     */
    private Map<String, Handler> typeHandlerMap = new HashMap<String, Handler>();

    @Override
    public Handler getHandler(Message message)
    {
        if (null == message)
        {
            // Only a null message is rejected; a message whose type has no handler still returns
            // null.
            throw new FSYNCException("Message is null.");
        }
        return getRegisterHandler(message.getType());
    }

    @Override
    public Handler getHandler(String messageType)
    {
        return getRegisterHandler(messageType);
    }

    protected Handler getRegisterHandler(String type)
    {
        return typeHandlerMap.get(type);
    }

    protected void registerHandler(String messageType, Handler handler)
    {
        // Registering a type twice keeps the later handler.
        typeHandlerMap.put(messageType, handler);
    }

}
