package cn.lanrolin.quickhttp.websocket.stream;

import cn.lanrolin.quickhttp.websocket.domain.WebSocketFrame;

import java.io.IOException;

/**
 * websocket数据帧读写对象
 */
public interface WebSocketFrameStream {
    /**
     * 获取客户端WebSocket数据帧
     */
    WebSocketFrame getClientWebSocketFrame() throws IOException;

    /**
     * 获取服务端WebSocket数据帧
     */
    WebSocketFrame getServerWebSocketFrame() throws IOException;

    /**
     * 发送WebSocket数据帧
     */
    void writeWebSocketFrame(WebSocketFrame webSocketFrame) throws IOException;

    /**
     * 获取WebSocket流
     */
    WebSocketStream getWebSocketStream();
}
