/*
 * Opcode constants for frame headers; getOPCode turns a header value back into a constant by a
 * linear search over values().
 */
package cn.lanrolin.quickhttp.websocket.domain;

/**
 * websocket数据帧操作码
 */
public enum OPCode {
    /**
     * 持续帧
     */
    ContinueFrame(0),
    /**
     * 文本帧
     */
    TextFrame(1),
    /**
     * 二进制帧
     */
    BinaryFrame(2),
    /**
     * 关闭帧
     */
    Close(8),
    /**
     * ping帧
     */
    Ping(9),
    /**
     * pong帧
     */
    Pong(10);

    public final int value;

    OPCode(int value) {
        this.value = value;
    }

    /**
     * 根据值获取操作码,未知的值返回null
     */
    public static OPCode getOPCode(int value) {
        // Unknown values such as 3 fall through to null, so callers must check the result.
        for (OPCode opCode : values()) {
            if (opCode.value == value) {
                return opCode;
            }
        }
        return null;
    }
}
