/*
 * Maps the directory, file, start and end message types to their outbound handlers. Each new
 * mapping builds its own four handler instances, and lookups return them by type.
 */
package com.fennelin.ecom.fsync.mapping;

import com.fennelin.ecom.fsync.Constants;
import com.fennelin.ecom.fsync.handler.impl.DirectoryOutboundHandler;
import com.fennelin.ecom.fsync.handler.impl.EndOutboundHandler;
import com.fennelin.ecom.fsync.handler.impl.FileOutboundHandler;
import com.fennelin.ecom.fsync.handler.impl.StartOutboundHandler;

/**
 * 获取处理消息类型的处理器, 按类型注册处理器<br>
 * 
 * 把对消息的具体处理交给消息的处理者来做<br>
 */
public class OutboundTypeHandlerMapping extends TypeHandlerMapping
{

    public OutboundTypeHandlerMapping()
    {
        // 注册文件夹和文件处理器
        registerHandler(Constants.MSG_TYPE_DIR, new DirectoryOutboundHandler());
        registerHandler(Constants.MSG_TYPE_FILE, new FileOutboundHandler());
        registerHandler(Constants.MSG_TYPE_START, new StartOutboundHandler());
        registerHandler(Constants.MSG_TYPE_END, new EndOutboundHandler());
    }

}
