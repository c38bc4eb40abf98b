/*
 * Maps the directory, file, start and end message types to their inbound handlers. Each new
 * mapping builds its own four handler instances. Lookup behaves as in TypeHandlerMapping.
 */
package com.fennelin.ecom.fsync.mapping;

import com.fennelin.ecom.fsync.Constants;
import com.fennelin.ecom.fsync.handler.impl.DirectoryInboundHandler;
import com.fennelin.ecom.fsync.handler.impl.EndInboundHandler;
import com.fennelin.ecom.fsync.handler.impl.FileInboundHandler;
import com.fennelin.ecom.fsync.handler.impl.StartInboundHandler;

/**
 * 获取处理消息类型的处理器, 按类型注册处理器<br>
 * 
 * 把对消息的具体处理交给消息的处理者来做<br>
 */
public class InboundTypeHandlerMapping extends TypeHandlerMapping
{

    public InboundTypeHandlerMapping()
    {
        // 注册文件夹和文件处理器
        registerHandler(Constants.MSG_TYPE_DIR, new DirectoryInboundHandler());
        registerHandler(Constants.MSG_TYPE_FILE, new FileInboundHandler());
        registerHandler(Constants.MSG_TYPE_START, new StartInboundHandler());
        registerHandler(Constants.MSG_TYPE_END, new EndInboundHandler());
    }

}
