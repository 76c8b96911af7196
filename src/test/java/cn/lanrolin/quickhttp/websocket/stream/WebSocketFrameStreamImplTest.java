/*
 * Checks the frame codec end to end. Frames are encoded into an in-memory WebSocketStreamImpl,
 * compared with hand-built RFC 6455 bytes, and decoded again through a reader over a
 * ByteArrayInputStream. getServerWebSocketFrame reads as a client and expects unmasked frames;
 * getClientWebSocketFrame reads as a server and expects masked ones. A frame with the wrong
 * masking is expected to make the reader send a PROTOCOL_ERROR close frame to the Peer and close
 * it. Payloads over MIB are expected to be split into fragments and joined again.
 */
package cn.lanrolin.quickhttp.websocket.stream;

import cn.lanrolin.quickhttp.websocket.domain.CloseCode;
import cn.lanrolin.quickhttp.websocket.domain.OPCode;
import cn.lanrolin.quickhttp.websocket.domain.WebSocketFrame;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.*;

public class WebSocketFrameStreamImplTest {
    /**
     * Expected fragment size: longer payloads are split into pieces of 1048576 bytes.
     */
    private static final int MIB = 1048576;

    /**
     * 记录是否被关闭的对端输出
     */
    private static class Peer extends ByteArrayOutputStream {
        boolean closed;

        @Override
        public void close() {
            closed = true;
        }
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static byte[] write(WebSocketFrame... frames) throws IOException {
        WebSocketStream stream = new WebSocketStreamImpl();
        WebSocketFrameStream frameStream = new WebSocketFrameStreamImpl(stream);
        for (WebSocketFrame frame : frames) {
            frameStream.writeWebSocketFrame(frame);
        }
        return stream.toByteArray();
    }

    /**
     * Replies from the reader, such as a close frame, go to peer.
     */
    private static WebSocketFrameStreamImpl reader(byte[] input, Peer peer) {
        return new WebSocketFrameStreamImpl(new WebSocketStreamImpl(new ByteArrayInputStream(input), peer));
    }

    private static WebSocketFrame text(String text) {
        return WebSocketFrame.newInstance().opCode(OPCode.TextFrame).payload(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void writesRfcExamplesUnmaskedAndMasked() throws IOException {
        // 0x81 is FIN with opcode 1, and 0x05 is the unmasked length 5, followed by the ASCII
        // bytes of "Hello".
        assertArrayEquals(bytes(0x81, 0x05, 0x48, 0x65, 0x6c, 0x6c, 0x6f), write(text("Hello")));

        WebSocketFrame masked = text("Hello");
        // A fixed key is kept because mask(true) only generates one when none is set, which makes
        // the masked bytes predictable. 0x85 is length 5 with the mask bit set.
        masked.maskKey = bytes(0x37, 0xfa, 0x21, 0x3d);
        assertArrayEquals(bytes(0x81, 0x85, 0x37, 0xfa, 0x21, 0x3d, 0x7f, 0x9f, 0x4d, 0x51, 0x58), write(masked.mask(true)));
        // Writing a masked frame leaves the frame's own payload unmasked.
        assertEquals("Hello", new String(masked.payload, StandardCharsets.UTF_8));
    }

    @Test
    public void writesAndReadsSixteenAndSixtyFourBitLengths() throws IOException {
        byte[] written = write(WebSocketFrame.newInstance().opCode(OPCode.BinaryFrame).payload(new byte[256]));
        // 256 is over 125, so length code 0x7e is followed by the 16-bit length 0x0100, giving a
        // 4-byte header.
        assertArrayEquals(bytes(0x82, 0x7e, 0x01, 0x00), Arrays.copyOf(written, 4));
        assertEquals(4 + 256, written.length);

        written = write(WebSocketFrame.newInstance().opCode(OPCode.BinaryFrame).payload(new byte[65536]));
        // 65536 does not fit in 16 bits, so code 0x7f is followed by an 8-byte length.
        assertArrayEquals(bytes(0x82, 0x7f, 0, 0, 0, 0, 0, 1, 0, 0), Arrays.copyOf(written, 10));
        assertEquals(65536, reader(written, new Peer()).getServerWebSocketFrame().payload.length);

        //16位长度为无符号数,65535字节仍用2字节长度
        written = write(WebSocketFrame.newInstance().opCode(OPCode.BinaryFrame).payload(new byte[65535]));
        assertArrayEquals(bytes(0x82, 0x7e, 0xff, 0xff), Arrays.copyOf(written, 4));
        assertEquals(65535, reader(written, new Peer()).getServerWebSocketFrame().payloadLength);
    }

    @Test
    public void splitsLargePayloadIntoFragmentsAndJoinsThemOverSocket() throws Exception {
        byte[] payload = new byte[2 * MIB + 5];
        new Random(1).nextBytes(payload);
        WebSocketFrame frame = WebSocketFrame.newInstance().opCode(OPCode.BinaryFrame).payload(payload);

        byte[] written = write(frame);
        // Each full fragment is a 10-byte header (2 bytes plus an 8-byte length) and MIB bytes of
        // data. The 5 leftover bytes take a 2-byte header, so the total is 2*(10+MIB)+7.
        int fragment = 10 + MIB;
        assertEquals(2 * fragment + 2 + 5, written.length);
        // The first fragment starts 0x02 (binary, FIN clear), the middle one 0x00 (continuation,
        // not final), and the last 0x80 (continuation, final).
        assertEquals(0x02, written[0]);
        assertEquals(0x00, written[fragment]);
        assertEquals((byte) 0x80, written[2 * fragment]);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket server = new ServerSocket(0, 1, loopback);
             Socket client = new Socket(loopback, server.getLocalPort());
             Socket accepted = server.accept()) {
            // Writing 2 MiB blocks once the socket buffers fill, so the writer needs its own
            // thread while this one reads.
            Thread sender = new Thread(() -> {
                try {
                    new WebSocketFrameStreamImpl(new WebSocketStreamImpl(accepted.getInputStream(), accepted.getOutputStream())).writeWebSocketFrame(frame);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            sender.start();
            WebSocketFrame read = new WebSocketFrameStreamImpl(new WebSocketStreamImpl(client.getInputStream(), client.getOutputStream())).getServerWebSocketFrame();
            sender.join();
            assertArrayEquals(payload, read.payload);
        }

        //恰好为分片大小时,结尾帧为空
        byte[] exact = Arrays.copyOf(payload, MIB);
        written = write(WebSocketFrame.newInstance().opCode(OPCode.BinaryFrame).payload(exact));
        // A payload of exactly MIB goes out as one non-final fragment followed by an empty final
        // continuation frame, 0x80 0x00.
        assertArrayEquals(bytes(0x80, 0x00), Arrays.copyOfRange(written, written.length - 2, written.length));
        assertArrayEquals(exact, reader(written, new Peer()).getServerWebSocketFrame().payload);
    }

    @Test
    public void serverReadsMaskedClientFragmentsAndRefusesUnmaskedFrame() throws IOException {
        // A non-final masked "Hel" text frame and a masked continuation "lo" are expected back as
        // one TextFrame.
        byte[] input = write(text("Hel").fin(false).mask(true),
                WebSocketFrame.newInstance().opCode(OPCode.ContinueFrame).payload(bytes(0x6c, 0x6f)).mask(true));
        WebSocketFrame frame = reader(input, new Peer()).getClientWebSocketFrame();
        assertEquals(OPCode.TextFrame, frame.opCode);
        assertEquals("Hello", new String(frame.payload, StandardCharsets.UTF_8));

        Peer peer = new Peer();
        try {
            // An unmasked frame read as a server is refused: an IOException is thrown and the peer
            // output is closed.
            reader(write(text("Hello")), peer).getClientWebSocketFrame();
            fail();
        } catch (IOException expected) {
            assertTrue(peer.closed);
        }
        //服务端发出的关闭帧不带掩码,客户端可以读取
        assertArrayEquals(bytes(0x88, 0x02, 0x03, 0xea), peer.toByteArray());
        assertEquals(CloseCode.PROTOCOL_ERROR, reader(peer.toByteArray(), new Peer()).getServerWebSocketFrame().closeCode);
    }

    @Test
    public void clientReadsServerFragmentsAndRefusesMaskedFrame() throws IOException {
        //分片之间的ping帧先返回,其负载不并入消息
        WebSocketFrameStreamImpl fragments = reader(bytes(0x01, 0x03, 0x48, 0x65, 0x6c, 0x89, 0x02, 0x68, 0x69, 0x80, 0x02, 0x6c, 0x6f), new Peer());
        WebSocketFrame ping = fragments.getServerWebSocketFrame();
        assertEquals(OPCode.Ping, ping.opCode);
        assertEquals("hi", new String(ping.payload, StandardCharsets.UTF_8));
        WebSocketFrame frame = fragments.getServerWebSocketFrame();
        assertEquals("Hello", new String(frame.payload, StandardCharsets.UTF_8));
        //合并后的帧报告合并后的长度且为最后一个分片,可原样写回
        assertEquals(5, frame.payloadLength);
        assertTrue(frame.fin);
        assertArrayEquals(bytes(0x81, 0x05, 0x48, 0x65, 0x6c, 0x6c, 0x6f), write(frame));

        Peer peer = new Peer();
        try {
            // The masked "Hello" frame read as a client is refused.
            reader(bytes(0x81, 0x85, 0x37, 0xfa, 0x21, 0x3d, 0x7f, 0x9f, 0x4d, 0x51, 0x58), peer).getServerWebSocketFrame();
            fail();
        } catch (IOException expected) {
            assertTrue(peer.closed);
        }
        //客户端发出的关闭帧带掩码
        WebSocketFrame close = reader(peer.toByteArray(), new Peer()).getClientWebSocketFrame();
        assertEquals(CloseCode.PROTOCOL_ERROR, close.closeCode);
    }

    @Test
    public void closeCodeGoesOnTheWireAndComesBack() throws IOException {
        byte[] written = write(WebSocketFrame.newInstance().opCode(OPCode.Close).closeCode(CloseCode.NORMAL_CLOSURE));
        assertArrayEquals(bytes(0x88, 0x02, 0x03, 0xe8), written);
        assertEquals(CloseCode.NORMAL_CLOSURE, reader(written, new Peer()).getServerWebSocketFrame().closeCode);

        // An empty close payload maps to NO_STATUS_RECEIVED; 0x0b 0xb8 is 3000, which matches no
        // constant, so closeCode is null.
        assertEquals(CloseCode.NO_STATUS_RECEIVED, reader(bytes(0x88, 0x00), new Peer()).getServerWebSocketFrame().closeCode);
        assertNull(reader(bytes(0x88, 0x02, 0x0b, 0xb8), new Peer()).getServerWebSocketFrame().closeCode);
    }

    @Test(expected = EOFException.class)
    public void readingAtEndOfStreamThrowsEof() throws IOException {
        reader(new byte[0], new Peer()).getServerWebSocketFrame();
    }

    @Test(expected = EOFException.class)
    public void truncatedFrameWithHugeDeclaredLengthThrowsEof() throws IOException {
        // The 64-bit length declares 0x7ffffff0 (2147483632) bytes, but only two follow.
        reader(bytes(0x82, 0x7f, 0, 0, 0, 0, 0x7f, 0xff, 0xff, 0xf0, 0x48, 0x69), new Peer()).getServerWebSocketFrame();
    }
}
