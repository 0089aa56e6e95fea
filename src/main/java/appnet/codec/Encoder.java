package appnet.codec;

import appnet.util.bytecode.Bytecode;

public class Encoder {
    /**
     * 生成LTX块。
     *
     * @param sender   发送器。
     * @param receiver 接收器。
     * @param sessionId sessionId
     * @param type     内容类型。
     * @param action   操作细分。
     * @param data     内容。
     * @return 新的LTX块。
     */
    public static byte[] newData(byte[] sender, byte[] receiver, int sessionId, byte type, byte action, byte[] data) {
        // The block is sized exactly to header plus data; no 1440-byte cap is applied here.
        byte[] ltxData = new byte[Data.LTX_DATA_HEAD_LEN + data.length];
        fillData(ltxData, 0, sender, receiver, sessionId, type, action, data, 0, data.length);
        return ltxData;
    }

    public static byte[] newData(byte[] sender, byte[] receiver, int sessionId, byte type, byte action, byte[] data, int offset, int length) {
        byte[] ltxData = new byte[Data.LTX_DATA_HEAD_LEN + length];
        fillData(ltxData, 0, sender, receiver, sessionId, type, action, data, offset, length);
        return ltxData;
    }

    /**
     * 填充LTX块。
     *
     * @param ltxData          被填充数据。
     * @param ltxDataOffset    从第几个字节开始填充。
     * @param sender           发送器。
     * @param receiver         接收器。
     * @param sessionId          sessionId
     * @param type             内容类型。
     * @param action           操作细分。
     * @param data             填充到LTX块的内容。
     * @param offset           填充LTX块的内容起始索引。
     * @param length           填充LTX块的内容长度。
     */
    public static void fillData(byte[] ltxData, int ltxDataOffset, byte[] sender, byte[] receiver, int sessionId, byte type, byte action, byte[] data, int offset, int length) {
        //长度2B，不含长度字段本身。
        Bytecode.toBytes(length + Data.LTX_DATA_HEAD_LEN - Data.LTX_PAK_SIZE_LEN, ltxData, ltxDataOffset, Data.LTX_PAK_SIZE_LEN);

        //源地址和目的地址各6B。
        if (sender != null) {
            Bytecode.memcpy(ltxData, ltxDataOffset + Data.LTX_DATA_SOURCE_POS, sender, 0, Data.LTX_DATA_SOURCE_LEN);
        }
        if (receiver != null) {
            Bytecode.memcpy(ltxData, ltxDataOffset + Data.LTX_DATA_DESTINATION_POS, receiver, 0, Data.LTX_DATA_DESTINATION_LEN);
        }
        //会话ID4B。
        Bytecode.toBytes(sessionId, ltxData,ltxDataOffset + Data.LTX_DATA_SESSION_POS);

        //类型1B
        ltxData[ltxDataOffset + Data.LTX_DATA_TYPE_POS] = type;
        //操作1B
        ltxData[ltxDataOffset + Data.LTX_DATA_ACTION_POS] = action;

        Bytecode.memcpy(ltxData, ltxDataOffset + Data.LTX_DATA_HEAD_LEN, data, offset, length);
    }

    /**
     * 填充LTX块头。
     *
     * @param ltxData          被填充数据。
     * @param ltxDataOffset    从第几个字节开始填充。
     * @param sender           发送器。
     * @param receiver         接收器。
     * @param sessionId          sessionId
     * @param type             内容类型。
     * @param action           操作细分。
     */
    public static void fillHead(byte[] ltxData, int ltxDataOffset, byte[] sender, byte[] receiver, int sessionId, byte type, byte action) {
        //源地址和目的地址各6B。
        if (sender != null) {
            Bytecode.memcpy(ltxData, ltxDataOffset + Data.LTX_DATA_SOURCE_POS, sender, 0, Data.LTX_DATA_SOURCE_LEN);
        }
        if (receiver != null) {
            Bytecode.memcpy(ltxData, ltxDataOffset + Data.LTX_DATA_DESTINATION_POS, receiver, 0, Data.LTX_DATA_DESTINATION_LEN);
        }
        //会话ID4B。
        Bytecode.toBytes(sessionId, ltxData,ltxDataOffset + Data.LTX_DATA_SESSION_POS);

        //类型1B
        ltxData[ltxDataOffset + Data.LTX_DATA_TYPE_POS] = type;
        //操作1B
        ltxData[ltxDataOffset + Data.LTX_DATA_ACTION_POS] = action;
    }

    /**
     * 生成LTX块头。
     *
     * @param sender   发送器。
     * @param receiver 接收器。
     * @param sessionId sessionId
     * @param type     内容类型。
     * @param action   操作细分。
     * @return 新的LTX块头。
     */
    public static byte[] newHead(byte[] sender, byte[] receiver, int sessionId, byte type, byte action) {
        byte[] head = new byte[Data.LTX_DATA_HEAD_LEN];
        fillHead(head, 0, sender, receiver, sessionId, type, action);
        return head;
    }

    /**
     * 填充数据内容。
     *
     * @param ltxData 被填充的LTX块。
     * @param ltxDataOffset 内容写入LTX块的起始位置。
     * @param ltxDataLength LTX块的最大长度。
     * @param data    数据。
     * @param dataOffset 数据索引位置。
     * @param dataLength    数据长度。
     * @return 填充长度。
     */
    public static int fillData(byte[] ltxData, int ltxDataOffset, int ltxDataLength, byte[] data, int dataOffset, int dataLength) {
        // Keeps header plus content within ltxDataLength: with 1460 and 2000 data bytes, 1440 are
        // taken.
        dataLength = Math.min(ltxDataLength - Data.LTX_DATA_HEAD_LEN,  dataLength);

        // The length is always written at index 0 of ltxData, whatever ltxDataOffset is.
        Bytecode.toBytes(dataLength + Data.LTX_DATA_HEAD_LEN - Data.LTX_PAK_SIZE_LEN, ltxData, 0, Data.LTX_PAK_SIZE_LEN);

        Bytecode.memcpy(ltxData, ltxDataOffset, data, dataOffset, dataLength);
        return dataLength;
    }

    /**
     * 创建一个最大长度的LTX块，只复制块头。
     *
     * @param ltxDataHead LTX块头。
     * @return 复制了块头的LTX块。
     */
    public static byte[] newData(byte[] ltxDataHead) {
        // Allocated at the full 1460 bytes so a payload can be added later without reallocating.
        byte[] ltxData = new byte[Data.LTX_PAK_MAX_SIZE];
        Bytecode.memcpy(ltxData, 0, ltxDataHead, 0, Data.LTX_DATA_HEAD_LEN);
        return ltxData;
    }

    /**
     * 创建一个带内容长度的LTX块。
     *
     * @param ltxDataHead LTX块头。
     * @param data 数据。
     * @return 带有一定内容的LTX块。
     */
    public static byte[] newData(byte[] ltxDataHead, byte[] data) {
        // Sized from the head array's length, while only 20 head bytes are copied and the payload
        // goes at offset 20; the two agree only for a 20-byte head.
        byte[] ltxData = new byte[ltxDataHead.length + data.length];
        Bytecode.memcpy(ltxData, 0, ltxDataHead, 0, Data.LTX_DATA_HEAD_LEN);
        Bytecode.memcpy(ltxData, Data.LTX_DATA_HEAD_LEN, data, 0, data.length);
        // The length is written last and overwrites the first two bytes that came from the copied
        // head.
        Bytecode.toBytes(ltxData.length - Data.LTX_PAK_SIZE_LEN, ltxData, 0, Data.LTX_PAK_SIZE_LEN);

        return ltxData;
    }
}
