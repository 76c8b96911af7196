/*
 * Converts between ints and bit arrays ordered most significant bit first, used for frame header
 * bytes.
 */
package cn.lanrolin.quickhttp.websocket.util;

/**
 * 位操作工具,bits[0]为最高位
 */
public class BitUtil {

    /**
     * 读取bits[start..end](含两端)表示的无符号数值,bits[start]为最高位
     */
    public static int getBitValue(int[] bits, int start, int end) {
        int value = 0;
        for (int i = start; i <= end; i++) {
            // Shifts in one bit per step: [1,0,0,0,0,0,0,1] over indexes 0..7 gives 0x81 = 129.
            value = value << 1 | bits[i];
        }
        return value;
    }

    /**
     * 将value的低位写入bits[start..end](含两端),bits[end]为最低位
     */
    public static void setBitValue(int[] bits, int start, int end, int value) {
        for (int i = end; i >= start; i--) {
            bits[i] = value & 1;
            value >>= 1;
        }
    }
}
