/*
 * Byte-level contract that the frame layer reads and writes through. Header bytes are exposed as
 * bit arrays and lengths as big-endian numbers.
 */
package cn.lanrolin.quickhttp.websocket.stream;

import java.io.Closeable;
import java.io.IOException;

/**
 * websocket字节流,多字节数值均为大端
 */
public interface WebSocketStream extends Closeable {
    /**
     * 读取1个字节的8个位,bits[0]为最高位,流结束时抛出EOFException
     */
    int[] readBitByte() throws IOException;

    /**
     * 读取2字节无符号数值
     */
    int readShort() throws IOException;

    /**
     * 读取8字节数值
     */
    long readLong() throws IOException;

    /**
     * 读取len个字节,直到读满或流结束,返回实际读取的长度
     */
    int read(byte[] b, int off, int len) throws IOException;

    /**
     * 将8个位作为1个字节写入
     */
    void writeBit(int[] bits) throws IOException;

    /**
     * 写入2字节数值
     */
    void writeShort(int value) throws IOException;

    /**
     * 写入8字节数值
     */
    void writeLong(long value) throws IOException;

    /**
     * Raw bytes with no length prefix, so the header and length fields must be written before the
     * payload.
     */
    void write(byte[] b) throws IOException;

    void flush() throws IOException;

    /**
     * 获取内存流中已写入的字节
     */
    byte[] toByteArray();
}
