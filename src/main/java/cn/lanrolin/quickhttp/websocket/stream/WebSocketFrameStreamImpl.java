/*
 * Reads and writes WebSocket frames over a WebSocketStream, handling each frame's header, optional
 * 4-byte mask key and payload. Reads go through getCompleteDataFrame, which holds readLock, calls
 * getWebSocketFrame for each wire frame and joins fragments until one has fin set;
 * getClientWebSocketFrame and getServerWebSocketFrame then enforce the masking direction. Writes
 * go through writeWebSocketFrame under writeLock, which splits payloads of 1 MB or more into
 * fragments and sends each one via doWriteWebSocketFrame. A control frame that arrives mid-message
 * is returned at once, and the partial message waits in fragmentedFrame until the next read.
 */
package cn.lanrolin.quickhttp.websocket.stream;

import cn.lanrolin.quickhttp.websocket.domain.CloseCode;
import cn.lanrolin.quickhttp.websocket.domain.OPCode;
import cn.lanrolin.quickhttp.websocket.domain.WebSocketFrame;
import cn.lanrolin.quickhttp.websocket.util.BitUtil;
import cn.lanrolin.quickhttp.websocket.util.WebSocketUtil;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * websocket数据帧读写对象
 */
public class WebSocketFrameStreamImpl implements WebSocketFrameStream {
    private Logger logger = LoggerFactory.getLogger(WebSocketFrameStreamImpl.class);

    /**
     * 数据帧分片大小1MB
     */
    private static final int FRAGMENT_SIZE = 1048576;

    /**
     * The underlying connection, guarded by one lock per direction, so a reader and a writer can
     * run at the same time but two readers, or two writers, cannot interleave.
     */
    private WebSocketStream webSocketStream;

    /**
     * 读取锁
     */
    private final Object readLock = new Object();

    /**
     * 写入锁
     */
    private final Object writeLock = new Object();

    /**
     * 分片之间插入控制帧时,暂存尚未读完的分片消息
     */
    private WebSocketFrame fragmentedFrame;

    public WebSocketFrameStreamImpl(WebSocketStream webSocketStream) {
        this.webSocketStream = webSocketStream;
    }

    /**
     * Frames from a client must be masked. An unmasked frame gets a Close frame with
     * PROTOCOL_ERROR, the stream is closed and an IOException is thrown, so the caller never sees
     * the frame. The check also covers a control frame returned between fragments.
     */
    @Override
    public WebSocketFrame getClientWebSocketFrame() throws IOException {
        WebSocketFrame webSocketFrame = getCompleteDataFrame();
        //客户端发送数据必须设置mask
        if (!webSocketFrame.mask) {
            WebSocketFrame closeWebSocketFrame = WebSocketFrame.newInstance()
                    .opCode(OPCode.Close)
                    .closeCode(CloseCode.PROTOCOL_ERROR)
                    .mask(false);
            writeWebSocketFrame(closeWebSocketFrame);
            webSocketStream.close();
            throw new IOException("客户端数据帧未设置掩码!");
        }
        return webSocketFrame;
    }

    /**
     * Mirror of the client check: a frame from a server must not be masked, and a masked one ends
     * the connection the same way. The Close reply here is marked masked because this side is
     * receiving server frames.
     */
    @Override
    public WebSocketFrame getServerWebSocketFrame() throws IOException {
        WebSocketFrame webSocketFrame = getCompleteDataFrame();
        //服务端发送的数据不能设置mask
        if (webSocketFrame.mask) {
            WebSocketFrame closeWebSocketFrame = WebSocketFrame.newInstance()
                    .opCode(OPCode.Close)
                    .closeCode(CloseCode.PROTOCOL_ERROR)
                    .mask(true);
            writeWebSocketFrame(closeWebSocketFrame);
            webSocketStream.close();
            throw new IOException("服务端数据帧设置了掩码!");
        }
        return webSocketFrame;
    }

    @Override
    public void writeWebSocketFrame(WebSocketFrame webSocketFrame) throws IOException {
        // Holding writeLock across every fragment stops another thread's frame from landing
        // between the start, continuation and end frames of one message.
        synchronized (writeLock) {
            //判空
            if (null == webSocketFrame.payload || webSocketFrame.payload.length < FRAGMENT_SIZE) {
                // Payloads under FRAGMENT_SIZE, or no payload at all, go out as one frame. A
                // payload of exactly 1048576 bytes is already fragmented.
                doWriteWebSocketFrame(webSocketFrame);
                return;
            }

            //如果数据帧过大,则需要进行分片
            ByteArrayInputStream payloadStream = new ByteArrayInputStream(webSocketFrame.payload);

            //分片数据1MB
            byte[] fragmentBytes = new byte[FRAGMENT_SIZE];
            int total = 0;
            // Example with 2621440 bytes: this read fills 1048576 bytes for the start frame, which
            // keeps the message's own opcode. The loop then sends one 1048576-byte continuation.
            // Its next read gets 524288 bytes, which ends the loop, and those bytes become the
            // final frame.
            int length = payloadStream.read(fragmentBytes, 0, fragmentBytes.length);
            //开始帧
            WebSocketFrame startWebSocketFrame = WebSocketFrame.newInstance()
                    .fin(false)
                    .opCode(webSocketFrame.opCode)
                    .mask(webSocketFrame.mask)
                    .payload(fragmentBytes);
            total += length;
            logger.trace("发送起始帧,数据长度范围:{}-{}", 0, total);
            // The same fragmentBytes buffer backs every start and continuation frame. This works
            // only because each frame is fully written before the next read overwrites the buffer.
            doWriteWebSocketFrame(startWebSocketFrame);

            //持续帧
            while ((length = payloadStream.read(fragmentBytes, 0, fragmentBytes.length)) == fragmentBytes.length) {
                // The loop runs only while a read fills the whole buffer. A shorter read, or -1 at
                // the end of the stream, stops it and leaves that count in length.
                WebSocketFrame continueWebSocketFrame = WebSocketFrame.newInstance()
                        .fin(false)
                        .opCode(OPCode.ContinueFrame)
                        .mask(webSocketFrame.mask)
                        .payload(fragmentBytes);
                // The range is logged before total is advanced, so it shows the bytes this
                // continuation carries.
                logger.trace("发送持续帧,数据长度范围:{}-{}", total, total + length);
                total += length;
                doWriteWebSocketFrame(continueWebSocketFrame);
            }
            //数据长度恰好为分片大小的整数倍时已无剩余数据,结尾帧为空
            if (length < 0) {
                // With 2097152 bytes, the loop's second read returns -1, so the end frame is an
                // empty continuation with fin set.
                length = 0;
            }

            //结尾帧
            byte[] endFragmentBytes = new byte[length];
            // Only the valid prefix of the shared buffer is copied, because bytes past length
            // still hold the previous fragment.
            System.arraycopy(fragmentBytes, 0, endFragmentBytes, 0, endFragmentBytes.length);
            WebSocketFrame endWebSocketFrame = WebSocketFrame.newInstance()
                    .fin(true)
                    .opCode(OPCode.ContinueFrame)
                    .mask(webSocketFrame.mask)
                    .payload(endFragmentBytes);
            logger.trace("发送结尾帧,数据长度范围:{}-{}", total, total + length);
            doWriteWebSocketFrame(endWebSocketFrame);
            payloadStream.close();
        }
    }

    @Override
    public WebSocketStream getWebSocketStream() {
        return webSocketStream;
    }

    /**
     * 获取WebSocket数据帧
     */
    private WebSocketFrame getWebSocketFrame() throws IOException {
        // Reads exactly one frame from the wire and returns it with the payload unmasked. It
        // neither joins fragments nor checks the mask direction; its callers do that.
        WebSocketFrame webSocketFrame = new WebSocketFrame();
        //读取第1位字节
//            +---+---+---+---+---------------+
//            | F | R | R | R | opcode(4bit)  |
//            |   | S | S | S |               |
//            |   | V | V | V |               |
//            |   | 1 | 2 | 3 |               |
//            +---+---+---+---+---------------+
        int[] bits = webSocketStream.readBitByte();
        webSocketFrame.fin = bits[0] == 1;
        // Index 0 of the first byte's bit array is fin and indices 4 to 7 hold the opcode. The
        // reserved bits at indices 1 to 3 are not checked.
        webSocketFrame.opCode = OPCode.getOPCode(BitUtil.getBitValue(bits, 4, 7));
        logger.trace("读取websocket帧第1个字节:{}", Arrays.toString(bits));

        //读取第2位字节
//            +--+----------------------------+
//            |M |  payload length            |
//            |A |  （7bit or 7+16bit or 7+64bit）|
//            |S |                            |
//            |K |                            |
//            +--+----------------------------+
        bits = webSocketStream.readBitByte();
        webSocketFrame.mask = bits[0] == 1;
        // The 7-bit field holds the length itself for 0 to 125. The values 126 and 127 are markers
        // for a longer length that follows.
        webSocketFrame.payloadLength = BitUtil.getBitValue(bits, 1, 7);
        //读取真正的负载长度
        if (webSocketFrame.payloadLength == 126) {
            logger.trace("负载长度为126,读取接下来2个字节作为实际长度!");
            //读取2字节作为实际负载内容长度
            webSocketFrame.payloadLength = webSocketStream.readShort();
        } else if (webSocketFrame.payloadLength == 127) {
            logger.trace("负载长度为127,读取接下来8个字节作为实际长度!");
            //读取8字节作为实际负载内容长度
            webSocketFrame.payloadLength = webSocketStream.readLong();
        }
        logger.trace("负载数据长度为:{}字节", webSocketFrame.payloadLength);
        // readLong yields a negative value when its top bit is set, and the upper limit keeps the
        // later int casts and array sizes in range. Either case ends the read with an IOException.
        if (webSocketFrame.payloadLength < 0 || webSocketFrame.payloadLength > Integer.MAX_VALUE - 8) {
            throw new IOException("负载数据长度不合法!长度:" + webSocketFrame.payloadLength);
        }

        //读取掩码
        if (webSocketFrame.mask) {
            webSocketFrame.maskKey = new byte[4];
            int length = webSocketStream.read(webSocketFrame.maskKey, 0, webSocketFrame.maskKey.length);
            logger.trace("读取掩码!key长度:{},值:{}", length, Arrays.toString(webSocketFrame.maskKey));
            // A single read may return fewer than 4 bytes, and any short read is treated as a
            // failure rather than retried.
            if (length != webSocketFrame.maskKey.length) {
                throw new IOException("读取掩码失败!预期字节长度:4,实际长度:" + length);
            }
        }

        //读取负载字节数据,按实际读到的数据逐步扩容,不按声明的长度一次分配
        webSocketFrame.payload = new byte[(int) Math.min(webSocketFrame.payloadLength, FRAGMENT_SIZE)];
        // The buffer starts at the smaller of the declared length and 1 MB. A large declared
        // length therefore allocates no more memory than the bytes that actually arrive require.
        int total = 0;
        while (total < webSocketFrame.payloadLength) {
            if (total == webSocketFrame.payload.length) {
                // The buffer doubles when full, capped at the declared length. Example: 3000000
                // declared starts at 1048576, grows to 2097152, then to min(3000000, 4194304) =
                // 3000000.
                webSocketFrame.payload = Arrays.copyOf(webSocketFrame.payload, (int) Math.min(webSocketFrame.payloadLength, 2L * total));
            }
            int length = webSocketStream.read(webSocketFrame.payload, total, webSocketFrame.payload.length - total);
            // A zero or negative read before the declared length is reached means the peer stopped
            // early, and the frame is abandoned with EOFException.
            if (length <= 0) {
                throw new EOFException("读取负载数据失败!预期长度:" + webSocketFrame.payloadLength + ",实际长度:" + total);
            }
            total += length;
        }

        //解密数据,将自己的key进行异或操作,i mod 4=M
        if (webSocketFrame.mask && webSocketFrame.payloadLength > 0) {
            logger.trace("服务端进行反掩码操作,掩码key:{},负载数据长度:{}", Arrays.toString(webSocketFrame.maskKey), webSocketFrame.payload.length);
            // XOR is its own inverse, so the same mask routine decodes here and encodes on write.
            // Byte i uses maskKey[i % 4].
            mask(webSocketFrame.payload, webSocketFrame.maskKey);
        }

        //解析关闭状态码
        if (OPCode.Close.equals(webSocketFrame.opCode)) {
            // For Close frames the status code is decoded from the payload, so this step must run
            // after unmasking.
            webSocketFrame.closeCode = CloseCode.getCloseCodeByCode(webSocketFrame.payload);
        }
        return webSocketFrame;
    }

    /**
     * 发送WebSocket数据帧
     */
    private void doWriteWebSocketFrame(WebSocketFrame webSocketFrame) throws IOException {
        // The whole frame is first built in a separate WebSocketStreamImpl, then taken with
        // toByteArray and sent with one write and flush, so the header and payload reach the
        // connection together.
        try (WebSocketStream cacheStream = new WebSocketStreamImpl()) {
            //写入第1位字节
//            +---+---+---+---+---------------+
//            | F | R | R | R | opcode(4bit)  |
//            |   | S | S | S |               |
//            |   | V | V | V |               |
//            |   | 1 | 2 | 3 |               |
//            +---+---+---+---+---------------+
            int[] bits = new int[8];
            bits[0] = webSocketFrame.fin ? 1 : 0;
            // The opcode goes into indices 4 to 7 and fin into index 0. The reserved bits stay
            // zero.
            BitUtil.setBitValue(bits, 4, 7, webSocketFrame.opCode.value);
            logger.trace("写入websocket帧第1个字节:{}", Arrays.toString(bits));
            cacheStream.writeBit(bits);

            //写入第2位字节
//+--+----------------------------+
//|M |  payload length            |
//|A |  （7bit or 7+16bit or 7+64bit）|
//|S |                            |
//|K |                            |
//+--+----------------------------+
            bits = new int[8];
            bits[0] = webSocketFrame.mask ? 1 : 0;
            // The header length comes from payloadLength, not from payload.length, so the two must
            // agree or the peer misreads where the frame ends. Example: 300 writes marker 126 plus
            // 300 in two bytes; 70000 writes 127 plus eight bytes.
            if (webSocketFrame.payloadLength < 126) {
                //写入实际帧长度
                BitUtil.setBitValue(bits, 1, 7, (int) webSocketFrame.payloadLength);
                cacheStream.writeBit(bits);
                logger.trace("写入websocket帧第2个字节:{},负载数据长度:{}", Arrays.toString(bits), webSocketFrame.payloadLength);
            } else if (webSocketFrame.payloadLength < 65536) {
                BitUtil.setBitValue(bits, 1, 7, 126);
                cacheStream.writeBit(bits);
                cacheStream.writeShort((int) webSocketFrame.payloadLength);
                logger.trace("写入websocket帧第2个字节:{},126+{}(大小占2字节)", Arrays.toString(bits), webSocketFrame.payloadLength);
            } else {
                BitUtil.setBitValue(bits, 1, 7, 127);
                cacheStream.writeBit(bits);
                cacheStream.writeLong(webSocketFrame.payloadLength);
                logger.trace("写入websocket帧第2个字节:{},127+{}(大小占8字节)", Arrays.toString(bits), webSocketFrame.payloadLength);
            }

            //写入掩码
            if (webSocketFrame.mask) {
                cacheStream.write(webSocketFrame.maskKey);
                logger.trace("写入掩码key:{}", Arrays.toString(webSocketFrame.maskKey));
                // Close frames log their code instead of the payload text.
                if (OPCode.Close.equals(webSocketFrame.opCode)) {
                    logger.trace("写入关闭状态码:{}", webSocketFrame.closeCode);
                } else if (null != webSocketFrame.payload) {
                    logger.trace("写入负载数据,长度:{}, 文本:{}, 十六进制:{}", webSocketFrame.payloadLength, new String(webSocketFrame.payload, StandardCharsets.UTF_8), WebSocketUtil.byteArrayToHex(webSocketFrame.payload));
                }
                //加密数据,将自己的key进行异或操作,i mod 4=M
                if (webSocketFrame.payloadLength > 0 && null != webSocketFrame.payload) {
                    // The caller's payload array is masked in place so that it can be written
                    // directly.
                    mask(webSocketFrame.payload, webSocketFrame.maskKey);
                }
            }

            //写入负载数据
            if (null != webSocketFrame.payload) {
                cacheStream.write(webSocketFrame.payload);
            }
            webSocketStream.write(cacheStream.toByteArray());
            webSocketStream.flush();
            //异或恢复
            if (webSocketFrame.mask && webSocketFrame.payloadLength > 0 && null != webSocketFrame.payload) {
                // Applying the same key a second time undoes the masking, so the caller's array
                // holds its plain bytes again after a successful send.
                mask(webSocketFrame.payload, webSocketFrame.maskKey);
            }
        }
    }

    /**
     * 获取完整的数据帧,将分片的数据帧合并
     */
    private WebSocketFrame getCompleteDataFrame() throws IOException {
        WebSocketFrame webSocketFrame;
        // Only one thread reads at a time, and fragmentedFrame is touched only under readLock.
        synchronized (readLock) {
            // A message interrupted by a control frame on the previous call resumes here instead
            // of a new frame being read. Clearing the field at once keeps it from being resumed
            // twice.
            webSocketFrame = null != fragmentedFrame ? fragmentedFrame : getWebSocketFrame();
            fragmentedFrame = null;
            while (!webSocketFrame.fin) {
                logger.trace("当前帧不是最后一个片段!继续读取下一个帧!");
                logger.trace("当前负载长度:{}", webSocketFrame.payload.length);
                WebSocketFrame nextFrame = getWebSocketFrame();
                //控制帧(操作码不小于8)可插在分片之间,先返回给调用方处理,分片消息留待下次读取
                if (null != nextFrame.opCode && nextFrame.opCode.value >= OPCode.Close.value) {
                    // Opcodes whose value is at or above Close's are control frames. The partial
                    // message is stashed and the control frame is returned as it is. A null opcode
                    // is not treated as control, so that frame is merged as data.
                    fragmentedFrame = webSocketFrame;
                    return nextFrame;
                }
                // The sum is taken as a long so that two large fragments cannot overflow int
                // before the limit check. Example: fragments of 1048576 and 524288 bytes give a
                // 1572864-byte array.
                long totalLength = (long) webSocketFrame.payload.length + nextFrame.payload.length;
                if (totalLength > Integer.MAX_VALUE - 8) {
                    throw new IOException("分片数据合并后长度不合法!长度:" + totalLength);
                }
                byte[] data = new byte[(int) totalLength];
                System.arraycopy(webSocketFrame.payload, 0, data, 0, webSocketFrame.payload.length);
                System.arraycopy(nextFrame.payload, 0, data, webSocketFrame.payload.length, nextFrame.payload.length);
                //赋值给当前帧
                webSocketFrame.payload(data);
                logger.trace("待复制帧长度:{},复制以后负载长度:{}", nextFrame.payload.length, webSocketFrame.payload.length);
                // The joined frame takes fin from the latest fragment, so the loop ends once the
                // final fragment has been appended. The first fragment's opcode is kept.
                webSocketFrame.fin = nextFrame.fin;
            }
        }
        return webSocketFrame;
    }

    /**
     * 掩码操作
     */
    private void mask(byte[] payload, byte[] maskKey) {
        // Uses only key indices 0 to 3, so maskKey needs at least 4 bytes. It changes payload in
        // place and returns nothing.
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (payload[i] ^ maskKey[i % 4]);
        }
    }
}
