/*
 * Formats bytes as lowercase hex, two digits each. Masking each nibble with 0xF keeps negative
 * bytes right, so (byte) 0xe8 prints "e8".
 */
package cn.lanrolin.quickhttp.websocket.util;

/**
 * websocket工具
 */
public class WebSocketUtil {

    /**
     * 字节数组转十六进制字符串
     */
    public static String byteArrayToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return builder.toString();
    }
}
