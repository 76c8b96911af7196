/*
 * Maps RFC 6455 close status numbers to constants. It also decodes the two-byte big-endian status
 * at the start of a close-frame payload, the reverse of what WebSocketFrame.closeCode writes.
 */
package cn.lanrolin.quickhttp.websocket.domain;

/**
 * websocket关闭状态码(RFC 6455 7.4.1)
 */
public enum CloseCode {
    NORMAL_CLOSURE(1000),
    GOING_AWAY(1001),
    PROTOCOL_ERROR(1002),
    UNSUPPORTED_DATA(1003),
    NO_STATUS_RECEIVED(1005),
    ABNORMAL_CLOSURE(1006),
    INVALID_FRAME_PAYLOAD_DATA(1007),
    POLICY_VIOLATION(1008),
    MESSAGE_TOO_BIG(1009),
    MANDATORY_EXTENSION(1010),
    INTERNAL_SERVER_ERROR(1011),
    TLS_HANDSHAKE(1015);

    public final int code;

    CloseCode(int code) {
        this.code = code;
    }

    /**
     * 根据关闭帧负载的前2个字节(大端)获取关闭状态码
     * 负载不足2字节时返回NO_STATUS_RECEIVED,未知状态码返回null
     */
    public static CloseCode getCloseCodeByCode(byte[] payload) {
        if (payload.length < 2) {
            return NO_STATUS_RECEIVED;
        }
        // Masking with 0xFF stops sign extension: bytes 0x03 and 0xe8 give 3<<8|232 = 1000
        // (NORMAL_CLOSURE). Any bytes after the first two are ignored.
        int code = (payload[0] & 0xFF) << 8 | (payload[1] & 0xFF);
        for (CloseCode closeCode : values()) {
            if (closeCode.code == code) {
                return closeCode;
            }
        }
        return null;
    }
}
