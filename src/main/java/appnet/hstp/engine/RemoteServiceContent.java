/*
 * Reassembles a payload sent as numbered blocks. A syn call fixes the block count, each block is
 * stored under the two-byte index at the start of its payload, and toBytes joins the blocks in
 * index order once all slots are filled.
 */
package appnet.hstp.engine;

import appnet.codec.Data;

public class RemoteServiceContent {
    // block indexes are carried in two bytes
    private static final int MAX_BLOCKS = 0x10000;

    private int _size;
    private byte[][] _buffer;
    private int _available;

    private void write(int idx, Data data) {
        // Blocks that come before a syn, carry an index past the count, or repeat a filled slot
        // are dropped, so _size counts distinct blocks only; with a count of 3, a second block 1
        // is ignored and isFull waits for block 2.
        if (_buffer == null || idx < 0 || idx >= _buffer.length || _buffer[idx] != null)
            return;
        // payload after the two-byte block index
        _buffer[idx] = data.copyPayload(2);
        _available += _buffer[idx].length;
        _size++;
    }

    public void onRspSyn(int size) {
        _buffer = new byte[checkBlockCount(size)][];
    }

    public void onReqSyn(int uslBlockQty) {
        _buffer = new byte[checkBlockCount(uslBlockQty)][];
    }

    private static int checkBlockCount(int count) {
        if (count < 0 || count > MAX_BLOCKS)
            throw new IllegalArgumentException("block count: " + count);
        return count;
    }

    public void onCnt(Data data) {
        // first two payload bytes hold the block index
        write(data.getIntInPayload(0, 2) & 0xFFFF, data);
    }

    boolean isFull() {
        return _buffer.length == _size;
    }

    public byte[] toBytes() {
        int off = 0;
        byte[] array = new byte[_available];
        for (byte[] bytes : _buffer) {
            System.arraycopy(bytes, 0, array, off, bytes.length);
            off += bytes.length;
        }
        return array;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (byte[] bytes : _buffer)
            b.append(new String(bytes));
        return b.toString();
    }
}
