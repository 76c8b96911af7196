/*
 * Mutable frame, filled in through chained setters that each return this; the stream layer writes
 * it out, or fills it in when reading. The fields are public, so assigning payload directly skips
 * the payloadLength update that payload() keeps in step.
 */
package cn.lanrolin.quickhttp.websocket.domain;

import java.util.concurrent.ThreadLocalRandom;

/**
 * websocket数据帧
 */
public class WebSocketFrame {
    /**
     * 是否为最后一个分片,默认为true
     */
    public boolean fin = true;

    /**
     * 操作码
     */
    public OPCode opCode;

    /**
     * 是否设置掩码
     */
    public boolean mask;

    /**
     * 掩码key(4字节)
     */
    public byte[] maskKey;

    /**
     * 负载数据长度
     */
    public long payloadLength;

    /**
     * 负载数据
     */
    public byte[] payload;

    /**
     * 关闭状态码
     */
    public CloseCode closeCode;

    public static WebSocketFrame newInstance() {
        return new WebSocketFrame();
    }

    public WebSocketFrame fin(boolean fin) {
        this.fin = fin;
        return this;
    }

    public WebSocketFrame opCode(OPCode opCode) {
        this.opCode = opCode;
        return this;
    }

    /**
     * 设置负载数据及其长度
     */
    public WebSocketFrame payload(byte[] payload) {
        this.payload = payload;
        this.payloadLength = payload.length;
        return this;
    }

    /**
     * 设置掩码,未设置掩码key时生成随机的4字节key
     */
    public WebSocketFrame mask(boolean mask) {
        this.mask = mask;
        // A key set beforehand is kept, and mask(false) leaves any key in place; only mask(true)
        // on a frame without a key draws four random bytes.
        if (mask && null == maskKey) {
            maskKey = new byte[4];
            ThreadLocalRandom.current().nextBytes(maskKey);
        }
        return this;
    }

    /**
     * 设置关闭状态码,负载数据为状态码的2个字节(大端)
     */
    public WebSocketFrame closeCode(CloseCode closeCode) {
        this.closeCode = closeCode;
        // Replaces any earlier payload: NORMAL_CLOSURE (1000) becomes 0x03, 0xe8 with
        // payloadLength 2.
        return payload(new byte[]{(byte) (closeCode.code >> 8), (byte) closeCode.code});
    }
}
