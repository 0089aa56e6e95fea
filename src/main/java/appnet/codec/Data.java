/*
 * Wraps one received LTX block, a byte array holding the 20-byte head and then the payload, with
 * the payload length kept apart. Head fields are read at the fixed offsets below, and payload
 * values at positions counted from the end of the head. Replies are built from the held head by
 * swapping source and destination, keeping the session ID and writing a new type and action,
 * either as a bare head or as a full block with payload. forward sends the block on unchanged
 * through a Port.
 */
package appnet.codec;

import appnet.port.Port;
import appnet.util.bytecode.Bytecode;

/**
 * 【LTX parcel】
 * 外层为2字节长度，表示紧接着的LTX块的大小。
 * 【LTX block】
 * 一个LTX块，由头部和载荷组成，头部长20字节，载荷不超过1440字节。
 * [长度2字节|目的地址6字节|源地址6字节|会话ID4字节|类型1字节|操作1字节|载荷n]
 */
public class Data {
    /**
     * Largest parcel on the wire, counting the 2-byte size field; LTX_DATA_MAX_SIZE is this minus
     * that field (1460 - 2 = 1458).
     */
    public static final int LTX_PAK_MAX_SIZE = 1460;
    public static final int LTX_PAK_SIZE_LEN = 2;

    public static final int LTX_DATA_MAX_SIZE = 1458;
    public static final int LTX_DATA_HEAD_LEN = 20;

    public static final int LTX_DATA_SIZE_POS = 0;

    public static final int LTX_DATA_DESTINATION_POS = 2;
    public static final int LTX_DATA_DESTINATION_LEN = 6;
    public static final int LTX_DATA_SOURCE_POS = 8;
    public static final int LTX_DATA_SOURCE_LEN = 6;
    public static final int LTX_DATA_SESSION_POS = 14;
    public static final int LTX_DATA_SESSION_LEN = 4;

    public static final int LTX_DATA_TYPE_POS = 18;
    public static final int LTX_DATA_ACTION_POS = LTX_DATA_TYPE_POS + 1;

    /**
     * 1460 - 20 = 1440, the most payload one block may carry; createGoBackData caps its payload at
     * this value.
     */
    public static final int LTX_DATA_PAYLOAD_MAX_LEN = LTX_PAK_MAX_SIZE - LTX_DATA_HEAD_LEN;

    private final byte[] _data;
    /**
     * Counts payload bytes only, not the 20-byte head, so the block spans LTX_DATA_HEAD_LEN +
     * _length bytes of _data, which is what forward sends.
     */
    private final int _length;

    /**
     * The array is stored as passed, not copied, so later writes to it by the caller show through
     * every getter.
     */
    public Data(byte[] data, int length) {
        _data = data;
        _length = length;
    }

    public byte getByteInHead(int pos) {
        return _data[pos];
    }

    public int getIntInHead(int pos) {
        return Bytecode.toInt(_data, pos);
    }

    public int getIntInHead(int pos, int len) {
        return Bytecode.toInt(_data, pos, len);
    }

    public long getLongInHead(int pos) {
        return Bytecode.toLong(_data, pos);
    }

    public long getLongInHead(int pos, int len) {
        return Bytecode.toInt(_data, pos, len);
    }

    public byte[] copyHead() {
        byte[] head = new byte[LTX_DATA_HEAD_LEN];
        Bytecode.memcpy(head, 0, _data, 0, LTX_DATA_HEAD_LEN);
        return head;
    }

    public int getPayloadLength() {
        return _length;
    }

    /**
     * Payload positions are relative to the end of the head: pos 0 reads _data[20].
     */
    public byte getByteInPayload(int pos) {
        return _data[LTX_DATA_HEAD_LEN + pos];
    }

    public int getIntInPayload(int pos) {
        return Bytecode.toInt(_data, LTX_DATA_HEAD_LEN + pos);
    }

    public int getIntInPayload(int pos, int len) {
        return Bytecode.toInt(_data, LTX_DATA_HEAD_LEN + pos, len);
    }

    public long getLongInPayload(int pos) {
        return Bytecode.toLong(_data, LTX_DATA_HEAD_LEN + pos);
    }

    public long getLongInPayload(int pos, int len) {
        return Bytecode.toInt(_data, LTX_DATA_HEAD_LEN + pos, len);
    }

    public String getStringInPayload(int pos, int len) {
        return new String(_data, LTX_DATA_HEAD_LEN + pos, len);
    }

    /**
     * Decodes the whole payload with the platform default charset, as the String(byte[], int, int)
     * constructor does.
     */
    public String getStringInPayload() {
        return new String(_data, LTX_DATA_HEAD_LEN, _length);
    }

    public long getSourceId() {
        return Bytecode.toLong(_data, LTX_DATA_SOURCE_POS, LTX_DATA_SOURCE_LEN);
    }

    public long getDestinationId() {
        return Bytecode.toLong(_data, LTX_DATA_DESTINATION_POS, LTX_DATA_DESTINATION_LEN);
    }

    /**
     * Reads the int at offset 14, which is the 4-byte session field.
     */
    public int getSessionId() {
        return Bytecode.toInt(_data, LTX_DATA_SESSION_POS);
    }

    public long getLongSessionId() {
        return getLongInHead(10);
    }

    public byte getType() {
        return _data[LTX_DATA_TYPE_POS];
    }

    public byte getAction() {
        return _data[LTX_DATA_ACTION_POS];
    }

    /**
     * Bytes 18 and 19 are read together as one 2-byte value, so type and action can be matched in
     * a single comparison.
     */
    public int getTypeAndAction() {
        return getIntInHead(LTX_DATA_TYPE_POS, 2);
    }

    /**
     * 获取LTX块的回传头：交换源地址和目的地址，保留会话ID，并写入新的类型和操作。
     *
     * @param type   类型
     * @param action 操作
     * @return 内容信息的回传头
     */
    public byte[] getGoBackHead(byte type, byte action) {
        // The new array is zeroed, and the size field at bytes 0-1 is not written here, so it
        // stays zero.
        byte[] head = new byte[LTX_DATA_HEAD_LEN];
        // Swapping points the reply back at the block's sender: the old source becomes the
        // destination and the old destination becomes the source.
        Bytecode.memcpy(head, LTX_DATA_DESTINATION_POS, _data, LTX_DATA_SOURCE_POS, LTX_DATA_SOURCE_LEN);
        Bytecode.memcpy(head, LTX_DATA_SOURCE_POS, _data, LTX_DATA_DESTINATION_POS, LTX_DATA_DESTINATION_LEN);
        Bytecode.memcpy(head, LTX_DATA_SESSION_POS, _data, LTX_DATA_SESSION_POS, LTX_DATA_SESSION_LEN);

        head[LTX_DATA_TYPE_POS] = type;
        head[LTX_DATA_ACTION_POS] = action;

        return head;
    }

    public byte[] createGoBackData(byte type, byte action, byte[] data, int offset, int length) {
        // Payload is capped at 1440 bytes; a longer input is truncated, and the returned block's
        // length shows how much was taken.
        length = Math.min(length, LTX_DATA_PAYLOAD_MAX_LEN);

        // Example: 100 payload bytes give a 120-byte array and a size field of 118, since the
        // field does not count its own 2 bytes; 2000 bytes are cut to 1440, giving a 1460-byte
        // array.
        byte[] head = new byte[LTX_DATA_HEAD_LEN + length];
        Bytecode.toBytes(head.length - LTX_PAK_SIZE_LEN, head, 0, LTX_PAK_SIZE_LEN);

        Bytecode.memcpy(head, LTX_DATA_DESTINATION_POS, _data, LTX_DATA_SOURCE_POS, LTX_DATA_SOURCE_LEN);
        Bytecode.memcpy(head, LTX_DATA_SOURCE_POS, _data, LTX_DATA_DESTINATION_POS, LTX_DATA_DESTINATION_LEN);
        Bytecode.memcpy(head, LTX_DATA_SESSION_POS, _data, LTX_DATA_SESSION_POS, LTX_DATA_SESSION_LEN);

        head[LTX_DATA_TYPE_POS] = type;
        head[LTX_DATA_ACTION_POS] = action;

        Bytecode.memcpy(head, LTX_DATA_HEAD_LEN, data, offset, length);
        return head;
    }

    public byte[] createGoBackData(byte type, byte action, byte[] data, int offset) {
        // Takes everything from offset to the end of data, still subject to the 1440-byte cap.
        return createGoBackData(type, action, data, offset, data.length - offset);
    }

    public byte[] createGoBackData(byte type, byte action, byte[] data) {
        return createGoBackData(type, action, data, 0, data.length);
    }

    public int copyPayloadTo(byte[] dest) {
        // Copies from the payload start and stops at whichever runs out first, the payload or
        // dest.
        int len = Math.min(_length, dest.length);
        Bytecode.memcpy(dest, 0, _data, LTX_DATA_HEAD_LEN, len);
        return len;
    }

    public int copyPayloadTo(int dataPos, byte[] dest, int destPos, int len) {
        // Example: with a payload of 100, dataPos 30 and len 200, only 70 bytes are copied.
        len = Math.min(_length - dataPos, len);
        Bytecode.memcpy(dest, destPos, _data, LTX_DATA_HEAD_LEN + dataPos, len);
        return len;
    }

    public byte[] copyPayload() {
        return copyPayload(0);
    }

    public byte[] copyPayload(int dataPos) {
        // A dataPos greater than the payload length gives a negative array size, which Java
        // rejects with NegativeArraySizeException.
        byte[] payload = new byte[_length - dataPos];
        copyPayloadTo(dataPos, payload, 0, payload.length);
        return payload;
    }

    /**
     * 转发数据。
     *
     * @param port 目标端口
     */
    public void forward(Port port) {
        // Sends the block as received, with the header unchanged.
        port.send(_data, 0, LTX_DATA_HEAD_LEN + _length);
    }

    @Override
    public String toString() {
        return "LTXData{" +
                ", destination=" + getDestinationId() +
                ", source=" + getSourceId() +
                ", session=" + getSessionId() +
                ", type=" + getType() +
                ", action=" + getAction() +
                ", payload length=" + getPayloadLength() +
                '}';
    }
}
