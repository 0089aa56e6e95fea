/*
 * Holds each block's bytes and length for one package; the block count is clamped to 4..256, so
 * 1000 gives 256 blocks and MaxBlockIdx 255.
 */
package appnet.codec.stream;

import appnet.codec.Encoder;

class StreamPackage extends Encoder {
    protected final int BlockQty;
    protected final byte[][] Blocks;
    protected final int[] BlockLengths;
    protected int MaxBlockIdx;

    StreamPackage(int blockQty) {
        BlockQty = Math.max(Math.min(blockQty, StreamCodec.MAX_BLOCK_QTY), StreamCodec.MIN_BLOCK_QTY);
        MaxBlockIdx = BlockQty - 1;
        Blocks = new byte[BlockQty][];
        BlockLengths = new int[BlockQty];
    }

}
