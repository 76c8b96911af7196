/*
 * Adapts a pair of java.io streams to WebSocketStream. Reads go through a DataInputStream and
 * writes through a DataOutputStream, whose multi-byte methods are big-endian, matching network
 * order. Header bytes pass through BitUtil to and from 8-element bit arrays. The no-arg form has
 * empty input and a memory output, used to capture encoded frames through toByteArray.
 */
package cn.lanrolin.quickhttp.websocket.stream;

import cn.lanrolin.quickhttp.websocket.util.BitUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * websocket字节流,包装连接的输入输出流
 */
public class WebSocketStreamImpl implements WebSocketStream {
    private final DataInputStream inputStream;

    /**
     * Kept as the raw stream so that toByteArray can cast it; every write goes through
     * dataOutputStream.
     */
    private final OutputStream outputStream;

    private final DataOutputStream dataOutputStream;

    /**
     * 内存流,写入的字节通过toByteArray获取
     */
    public WebSocketStreamImpl() {
        this(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream());
    }

    public WebSocketStreamImpl(InputStream inputStream, OutputStream outputStream) {
        this.inputStream = new DataInputStream(inputStream);
        this.outputStream = outputStream;
        this.dataOutputStream = new DataOutputStream(outputStream);
    }

    @Override
    public int[] readBitByte() throws IOException {
        int value = inputStream.read();
        // read() signals end of stream with -1, which setBitValue would turn into eight 1 bits, so
        // it is rejected first. A value of 0x81 becomes [1,0,0,0,0,0,0,1].
        if (value < 0) {
            throw new EOFException();
        }
        int[] bits = new int[8];
        BitUtil.setBitValue(bits, 0, 7, value);
        return bits;
    }

    @Override
    public int readShort() throws IOException {
        // Unsigned, so 0xff 0xff reads as 65535 rather than -1.
        return inputStream.readUnsignedShort();
    }

    @Override
    public long readLong() throws IOException {
        return inputStream.readLong();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int total = 0;
        // A socket read can return fewer bytes than asked, so this loops. At end of stream it
        // returns the short count instead of throwing, and the caller must compare the count with
        // len.
        while (total < len) {
            int length = inputStream.read(b, off + total, len - total);
            if (length < 0) {
                break;
            }
            total += length;
        }
        return total;
    }

    @Override
    public void writeBit(int[] bits) throws IOException {
        dataOutputStream.write(BitUtil.getBitValue(bits, 0, 7));
    }

    @Override
    public void writeShort(int value) throws IOException {
        dataOutputStream.writeShort(value);
    }

    @Override
    public void writeLong(long value) throws IOException {
        dataOutputStream.writeLong(value);
    }

    @Override
    public void write(byte[] b) throws IOException {
        dataOutputStream.write(b);
    }

    @Override
    public void flush() throws IOException {
        dataOutputStream.flush();
    }

    /**
     * 仅用于内存流
     */
    @Override
    public byte[] toByteArray() {
        // Throws ClassCastException unless the output is a ByteArrayOutputStream.
        return ((ByteArrayOutputStream) outputStream).toByteArray();
    }

    @Override
    public void close() throws IOException {
        // The finally block closes the output even if closing the input throws.
        try {
            inputStream.close();
        } finally {
            dataOutputStream.close();
        }
    }
}
