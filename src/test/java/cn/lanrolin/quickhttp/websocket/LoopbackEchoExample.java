/*
 * Runs a client and an echo server over one loopback socket pair; each side wraps its socket in
 * WebSocketFrameStreamImpl over WebSocketStreamImpl. The client sends each argument as a masked
 * text frame and reads the unmasked echo with getServerWebSocketFrame. The server thread reads
 * with getClientWebSocketFrame and writes each frame back until a close frame arrives. A close
 * frame carrying NORMAL_CLOSURE ends the server loop, and main joins that thread before the
 * sockets close.
 */
package cn.lanrolin.quickhttp.websocket;

import cn.lanrolin.quickhttp.websocket.domain.CloseCode;
import cn.lanrolin.quickhttp.websocket.domain.OPCode;
import cn.lanrolin.quickhttp.websocket.domain.WebSocketFrame;
import cn.lanrolin.quickhttp.websocket.stream.WebSocketFrameStream;
import cn.lanrolin.quickhttp.websocket.stream.WebSocketFrameStreamImpl;
import cn.lanrolin.quickhttp.websocket.stream.WebSocketStreamImpl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * 示例:回环socket两端的websocket数据帧读写(不含HTTP升级握手)
 * 客户端将每个参数作为带掩码的文本帧发送,服务端不带掩码原样发回,最后客户端发送关闭帧
 */
public class LoopbackEchoExample {

    public static void main(String[] args) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 picks a free port, and backlog 1 lets the client connect before accept() is
        // called on this same thread.
        try (ServerSocket serverSocket = new ServerSocket(0, 1, loopback);
             Socket client = new Socket(loopback, serverSocket.getLocalPort());
             Socket server = serverSocket.accept()) {
            Thread serverThread = new Thread(() -> serve(server));
            serverThread.start();

            WebSocketFrameStream frames = open(client);
            for (String word : args) {
                frames.writeWebSocketFrame(WebSocketFrame.newInstance()
                        .opCode(OPCode.TextFrame)
                        .payload(word.getBytes(StandardCharsets.UTF_8))
                        .mask(true));
                WebSocketFrame answer = frames.getServerWebSocketFrame();
                System.out.println("客户端收到: " + new String(answer.payload, StandardCharsets.UTF_8));
            }
            frames.writeWebSocketFrame(WebSocketFrame.newInstance()
                    .opCode(OPCode.Close)
                    .closeCode(CloseCode.NORMAL_CLOSURE)
                    .mask(true));
            // Joining inside the try keeps the sockets open until the server has read the close
            // frame.
            serverThread.join();
        }
    }

    private static WebSocketFrameStream open(Socket socket) throws IOException {
        return new WebSocketFrameStreamImpl(new WebSocketStreamImpl(socket.getInputStream(), socket.getOutputStream()));
    }

    /**
     * 服务端:原样发回收到的帧,直到收到关闭帧
     */
    private static void serve(Socket socket) {
        try {
            WebSocketFrameStream frames = open(socket);
            WebSocketFrame frame;
            // Each reply is a new frame without a mask, as sent by a server side; only the opcode
            // and payload are copied.
            while ((frame = frames.getClientWebSocketFrame()).opCode != OPCode.Close) {
                frames.writeWebSocketFrame(WebSocketFrame.newInstance().opCode(frame.opCode).payload(frame.payload));
            }
            System.out.println("服务端收到关闭状态码: " + frame.closeCode + "(" + frame.closeCode.code + ")");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
