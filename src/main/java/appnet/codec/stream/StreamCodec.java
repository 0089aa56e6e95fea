/*
 * Packs and unpacks the heads of four stream message kinds (data blocks, block acknowledgements,
 * finish and finish acknowledgement) as bit fields in byte arrays whose payload starts
 * Data.LTX_DATA_HEAD_LEN bytes in. Each public decode method reads its fields from a Data payload,
 * splits the bit fields and hands them to a package-private read hook. The hooks are empty here,
 * so decoding has an effect only in a subclass that overrides them. Each encode method must keep
 * the layout its decode partner expects, as both use the same position, mask and shift constants.
 */
package appnet.codec.stream;

import appnet.codec.Data;
import appnet.codec.Encoder;
import appnet.util.bytecode.Bytecode;

public class StreamCodec extends Encoder {
// Package define
    protected static final int PKG_IDX_BITS = Byte.SIZE - 1;

    /**
     * Bit 0 of the package byte is a flag, which leaves seven bits for the index, so indices run 0
     * to 127.
     */
    public static final int MAX_PKG_QTY = 1 << PKG_IDX_BITS;//128
    protected static final int PKG_IDX_MASK = MAX_PKG_QTY - 1;//127
    protected static final int MAX_PKG_IDX = MAX_PKG_QTY - 1;//127
    public static final int MIN_PKG_QTY = 4;
    public static final int DEF_PKG_QTY = 8;

// Block define
    protected static final int BLOCK_HEAD_LEN = 3;
    protected static final int BLOCK_HEAD_POS = 0;
    protected static final int BLOCK_PKG_POS = 0;
    protected static final int BLOCK_PKG_EOP_MASK = 0x01;
    protected static final int BLOCK_PKG_IDX_SHIFT = 1;
    protected static final int BLOCK_IDX_POS = Byte.BYTES;
    protected static final int BLOCK_IDX_BITS = Byte.SIZE;

    public static final int MAX_BLOCK_QTY = 256;
    public static final int MIN_BLOCK_QTY = 4;
    public static final int DEF_BLOCK_QTY = 32;

    protected static final int BLOCK_CHECKSUM_POS = BLOCK_IDX_POS + Byte.BYTES;
    protected static final int BLOCK_DATA_POS = BLOCK_CHECKSUM_POS + Byte.BYTES;
    public static final int BLOCK_DATA_LEN = 1437;

//Acknowledge
    protected static final int BLK_ACK_HEAD_LEN = 4;
    protected static final int BLK_ACK_HEAD_POS = 0;
    protected static final int BLK_ACK_NEXT_PKG_POS = 0;
    protected static final int BLK_ACK_NEXT_PKG_AMB_MASK = 0x01;
    protected static final int BLK_ACK_AMB_DEFAULT = 0;
    protected static final int BLK_ACK_AMB_NEXT_PKG_ONLY = 1;
    protected static final int BLK_ACK_NEXT_PKG_IDX_SHIFT = 1;



    protected static final int BLK_ACK_PKG_POS = 1;
    protected static final int BLK_ACK_PKG_LEN = Short.BYTES;
    /**
     * Seven package-index bits plus nine arrived-block bits fill the two bytes of BLK_ACK_PKG_LEN;
     * nine bits are needed because a count of 256 blocks does not fit in eight.
     */
    protected static final int BLK_ACK_PKG_ARV_BLOCK_BITS = BLOCK_IDX_BITS + 1;
    protected static final int BLK_ACK_PKG_ARV_BLOCK_SHIFT = Byte.SIZE - 1;
    protected static final int BLK_ACK_BLOCK_POS = BLK_ACK_PKG_POS + BLK_ACK_PKG_LEN;

//BLK_FIN
    protected static final int STM_FIN_HEAD_LEN = Byte.BYTES;
    protected static final int STM_FIN_HEAD_POS = 0;

    /**
     * Equal to 1, this serves both as the mask of bit 0 and as the shift down to the package
     * index.
     */
    protected static final int STM_FIN_FM_BITS = 1 /*Boolean*/;//finish action who send, if 1 mean who begin finish
    protected static final int STM_OUT_FIN = -1, STM_IN_FIN = -2;

//STM_FAK
    protected static final int STM_FAK_HEAD_LEN = Byte.BYTES/*FM 1 bits*/;
    protected static final int STM_FAK_HEAD_POS = 0;
    protected static final int STM_IN_FAK = -3, STM_OUT_FAK = -4;


/************************************************************************************
 * Block payload
 * byte 0   bit 0 end of package flag, bits 1-7 package index
 * byte 1   block index
 * byte 2   checksum
 * byte 3.. data
 *
 * Acknowledge payload
 * byte 0    bit 0 next package only flag, bits 1-7 next package index
 * byte 1-2  bits 0-6 package index, bits 7-15 arrived blocks
 * byte 3    block index
 */
    static int encodeBlock(byte[] block, boolean eop, int pIdx, int bIdx, byte checksum, byte[] data, int offset, int length)
    {
        //write head, the payload follows a 20-byte head
        block[BLOCK_PKG_POS + Data.LTX_DATA_HEAD_LEN] = (byte) ((eop ? BLOCK_PKG_EOP_MASK : 0) | pIdx << BLOCK_PKG_IDX_SHIFT);
        // The package byte above puts the flag in bit 0 and the index above it, so eop true with
        // pIdx 5 gives 1 | 10 = 0x0B. The block index takes one byte, so bIdx must be 0 to 255.
        block[BLOCK_IDX_POS + Data.LTX_DATA_HEAD_LEN] = (byte) bIdx;
        block[BLOCK_CHECKSUM_POS + Data.LTX_DATA_HEAD_LEN] = checksum;

        int l;
        // At most BLOCK_DATA_LEN bytes are copied and their count l is returned: length 2000 gives
        // l = 1437 and leaves 563 bytes uncopied. The array must hold LTX_DATA_HEAD_LEN + 3 + l
        // bytes.
        if (length > BLOCK_DATA_LEN)
        {
            l = BLOCK_DATA_LEN;
            Bytecode.memcpy(block, BLOCK_DATA_POS + Data.LTX_DATA_HEAD_LEN, data, offset, BLOCK_DATA_LEN);
        }
        else
        {
            l = length;
            Bytecode.memcpy(block, BLOCK_DATA_POS + Data.LTX_DATA_HEAD_LEN, data, offset, length);
        }
        //length field in the first two bytes, not counting itself
        Bytecode.toBytes(BLOCK_DATA_POS + Data.LTX_DATA_HEAD_LEN + l - Data.LTX_PAK_SIZE_LEN, block, 0, Data.LTX_PAK_SIZE_LEN);
        return l;
    }
    void readBlock(boolean eop, int pIdx, int bIdx, byte checksum, Data block)
    {
    }

    public void decodeBlock(Data block)
    {
        // The byte read here is sign-extended: flag clear with index 127 is stored as 0xFE and
        // read as -2, and -2 >> 1 & 127 gives back 127, which is why the mask comes after the
        // shift.
        int pIdx = block.getByteInPayload(BLOCK_PKG_POS);
        boolean eop = (pIdx & BLOCK_PKG_EOP_MASK) == BLOCK_PKG_EOP_MASK;
        // & 0xFF turns block index 255, read as -1, back into 255.
        readBlock(eop, pIdx >> BLOCK_PKG_IDX_SHIFT & PKG_IDX_MASK, block.getByteInPayload(BLOCK_IDX_POS) & 0xFF, block.getByteInPayload(BLOCK_CHECKSUM_POS), block);
    }


    void readAcknowledge(boolean notNextPkgOnly, int nextPkgIdx, int pkgIdx, int arrivedBlocks, int bIdx, Data ackData)
    {
    }

    public void decodeAcknowledge(Data ackData)
    {
        // Bit 0 set means next-package-only, so notNextPkgOnly is true when it is 0. The two
        // package bytes split into the low 7 bits for the index and the bits from 7 up for the
        // arrived-block count.
        int nextPkg = ackData.getByteInPayload(BLK_ACK_NEXT_PKG_POS);
        int pkg = ackData.getIntInPayload(BLK_ACK_PKG_POS, BLK_ACK_PKG_LEN);
        readAcknowledge((nextPkg & BLK_ACK_NEXT_PKG_AMB_MASK) == BLK_ACK_AMB_DEFAULT, nextPkg >> BLK_ACK_NEXT_PKG_IDX_SHIFT & PKG_IDX_MASK, pkg & PKG_IDX_MASK, pkg >> BLK_ACK_PKG_ARV_BLOCK_SHIFT, ackData.getByteInPayload(BLK_ACK_BLOCK_POS) & 0xFF, ackData);
    }


    /**
     * For example, pkgIdx 3 with arrivedBlocks 256 packs to 3 | 256 << 7 = 32771 in the two
     * package bytes.
     */
    void encodeAcknowledge(byte[] ackData, boolean notNextPkgOnly, int nextPkgIdx, int pkgIdx, int arrivedBlocks, int bIdx)
    {
        ackData[BLK_ACK_HEAD_POS + Data.LTX_DATA_HEAD_LEN] = (byte) ((notNextPkgOnly ? BLK_ACK_AMB_DEFAULT : BLK_ACK_AMB_NEXT_PKG_ONLY) | nextPkgIdx << BLK_ACK_NEXT_PKG_IDX_SHIFT);
        Bytecode.toBytes(pkgIdx & PKG_IDX_MASK | arrivedBlocks << BLK_ACK_PKG_ARV_BLOCK_SHIFT, ackData, Data.LTX_DATA_HEAD_LEN + BLK_ACK_PKG_POS, BLK_ACK_PKG_LEN);
        ackData[BLK_ACK_BLOCK_POS + Data.LTX_DATA_HEAD_LEN] = (byte) bIdx;
    }

    byte[] encodeFinish(byte[] finHead, int side, int pIdx)
    {
        // Bit 0 is 0 only for STM_IN_FIN and 1 for any other side, with pIdx above it: STM_OUT_FIN
        // with pIdx 5 gives 1 | 10 = 11. The result is a new array, the head of finHead followed
        // by this one byte.
        byte bits = side == STM_IN_FIN ? 0 : (byte) 1;
        bits |= pIdx << STM_FIN_FM_BITS;
        byte[] data = new byte[Data.LTX_DATA_HEAD_LEN + STM_FIN_HEAD_LEN];
        Bytecode.memcpy(data, 0, finHead, 0, Data.LTX_DATA_HEAD_LEN);
        data[Data.LTX_DATA_HEAD_LEN] = bits;
        return data;
    }

    void readFinish(int side, int pIdx)
    {
    }

    public void decodeFinish(Data data)
    {
        byte head = data.getByteInPayload(STM_FIN_HEAD_POS);
        // Bit 0 clear maps back to STM_IN_FIN and set maps to STM_OUT_FIN; masking after the shift
        // drops sign-extended bits.
        readFinish((head & STM_FIN_FM_BITS) == 0 ? STM_IN_FIN : STM_OUT_FIN, head >> STM_FIN_FM_BITS & PKG_IDX_MASK);
    }

    byte[] encodeFinishAcknowledge(byte[] fakData, int side)
    {
        // The single payload byte is 0 for STM_IN_FAK and 1 for any other side;
        // decodeFinishAcknowledge reads only its bit 0.
        return newData(fakData, new byte[]{side == STM_IN_FAK ? (byte) 0 : (byte) 1});
    }

    void readFinishAcknowledge(int side)
    {
    }

    public void decodeFinishAcknowledge(Data data)
    {
        byte head = data.getByteInPayload(STM_FAK_HEAD_POS);
        readFinishAcknowledge((head & STM_FIN_FM_BITS) == 0 ? STM_IN_FAK : STM_OUT_FAK);
    }
}
