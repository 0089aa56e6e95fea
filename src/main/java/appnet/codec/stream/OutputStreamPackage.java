/*
 * Holds the blocks of one outgoing package, sends each block as it is written and resends those
 * the peer has not acknowledged. occupy assigns an index, a block limit and a new checksum byte.
 * write and finish encode blocks under _lock and record their send times, and acknowledge applies
 * arrival bitmaps and smooths the round trip estimate. resend, called through Retransmit, repeats
 * stale blocks until all are acknowledged, and standby resets the object for reuse.
 */
package appnet.codec.stream;

import appnet.codec.Data;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

class OutputStreamPackage extends StreamPackage implements Retransmit {

    private final ReentrantLock _lock;
    private final byte[] _blockHead;
    private int _limit;
    private int _limitPosition;
    private int _writePosition;
    private int _status;

    public static final int DESTROYED = -1;
    public static final int STANDBY = 0;
    public static final int OCCUPIED = 1;

    /**
     * Time each block was first sent, in milliseconds.
     */
    private final long[] _sendTimestamps;
    /**
     * Round trip measured for each block, or -1 while it is unacknowledged.
     */
    private final long[] _acknowledgeTimes;
    private int _acknowledgeCount;

    private int _index;
    private byte _checksum;
    private long _rtt;
    private long _lastSendTimestamp;
    private long _writeBytes;
    /**
     * Number of block resends since standby.
     */
    int _rendCount;

    OutputStreamPackage(int blockQty, byte[] blockHead, long rtt) {
        super(blockQty);
        this._blockHead = blockHead;
        this._rtt = rtt;
        _sendTimestamps = new long[BlockQty];
        _acknowledgeTimes = new long[BlockQty];
        _lock = new ReentrantLock();
    }

    long getRTT() {
        return _rtt;
    }

    boolean isStandby() {
        return _status == STANDBY;
    }

    void standby() {
        this._lock.lock();
        this._acknowledgeCount = 0;
        this._status = STANDBY;

        this._writePosition = 0;
        this._writeBytes = 0;
        this._rendCount = 0;
        Arrays.fill(BlockLengths, 0);
        Arrays.fill(_sendTimestamps, 0);
        Arrays.fill(_acknowledgeTimes, -1);
        this._lock.unlock();
    }

    boolean isOccupied() {
        return _status == OCCUPIED;
    }

    void occupy(int idx, int limit) {
        this._lock.lock();
        this._status = OCCUPIED;

        // A byte taken from the clock on every occupy and carried in each block by encodeBlock.
        this._checksum = (byte) ((System.currentTimeMillis() >> 8) & 0xff);

        this._index = idx;
        // _limit is capped at the block array length, while _limitPosition, the last writable
        // block index, comes from limit itself.
        this._limit = Math.min(limit, Blocks.length);
        this._limitPosition = limit - 1;
        this._lock.unlock();
    }

    void destroy() {
        this._lock.lock();
        this._status = DESTROYED;
        this._lock.unlock();
    }

    @Override
    public boolean resend(StreamTransmitter transmitter) {
        // Returns true while the package is occupied and not fully acknowledged, and false once
        // resending should end. At most every 200 ms it sends again each written block that is
        // unacknowledged and was first sent over 100 ms ago; the send time is not refreshed.
        if (isOccupied() && _acknowledgeCount < _limit) {
            boolean send = false;
            long now = System.currentTimeMillis();
            if ((now - _lastSendTimestamp) > Output.RTT * 2) {
                for (int i = 0; i < _writePosition; ++i) {
                    if (_acknowledgeTimes[i] < 0 && (now - _sendTimestamps[i]) > Output.RTT) {
                        transmitter.send(Blocks[i], 0, BlockLengths[i]);
                        ++_rendCount;
                        send = true;
                    }
                }
                this._lastSendTimestamp = now;
            }
            return true;
        }
        return false;
    }

    void acknowledge(int bIdx, int arrivedBlocks) {
        long now = System.currentTimeMillis();
        // The bitmap covers at most nine blocks starting at bIdx, the same width as the receiving
        // side's window.
        final int l = Math.min(9, _limit);
        if (bIdx < 0) {
            return;
        }
        for (int i = 0; i < l && bIdx + i < _acknowledgeTimes.length; ++i) {
            // A block counts only on its first acknowledge, and the estimate moves halfway to each
            // sample: 100 and a 40 ms sample give 70.
            if (_acknowledgeTimes[bIdx + i] < 0 && (arrivedBlocks >> i & 0x01) == 1) {
                ++_acknowledgeCount;
                _acknowledgeTimes[bIdx + i] = now - _sendTimestamps[bIdx + i];
                _rtt = (_rtt + _acknowledgeTimes[bIdx + i]) / 2;
            }
        }
    }

    long getSendTimestamp(int idx) {
        return _sendTimestamps[idx];
    }

    long getSendAcknowledgeTime(int idx) {
        return _acknowledgeTimes[idx];
    }

    void complete() {
        // Counts every block as acknowledged, which makes resend return false.
        this._acknowledgeCount = _limit;
    }

    boolean isCompleted() {
        // True once more blocks are acknowledged than the last block index; after finish shortens
        // the package to end block 5, for example, six acknowledges suffice.
        return _acknowledgeCount > _limitPosition;
    }

    boolean isFull() {
        return _writePosition > _limitPosition;
    }

    boolean isEmpty() {
        return _writeBytes == 0;
    }

    int write(byte[] head, byte[] data, int offset, int length, StreamTransmitter transmitter) {
        int c = 0;

        this._lock.lock();

        // Stops when the package is full, when the data is used up, or when the package is no
        // longer occupied.
        while (_writePosition <= _limitPosition && length > 0 && _status == OCCUPIED) {
            byte[] block = Blocks[_writePosition];
            if (block == null) {
                block = newData(_blockHead);
                Blocks[_writePosition] = block;
            }

            // The block at the last position is flagged as the end; encodeBlock returns how many
            // data bytes it took.
            int len = StreamCodec.encodeBlock(block, _writePosition == _limitPosition, _index, _writePosition, _checksum, data, offset, length);

            // The stored length is the whole frame to send: the head, the block header up to
            // BLOCK_DATA_POS, and the payload.
            BlockLengths[_writePosition] = Data.LTX_DATA_HEAD_LEN + StreamCodec.BLOCK_DATA_POS + len;

            length -= len;
            offset += len;
            c += len;

            _lastSendTimestamp = System.currentTimeMillis();
            _sendTimestamps[_writePosition] = _lastSendTimestamp;

            transmitter.send(block, 0, BlockLengths[_writePosition]);

            ++_writePosition;
        }
        this._lock.unlock();

        this._writeBytes += c;
        return c;
    }

    /**
     * Sends an empty end block at the next free position and makes it the last one, so the package
     * ends early; a full package gets nothing.
     */
    void finish(StreamTransmitter transmitter) {
        this._lock.lock();
        if (_writePosition <= _limitPosition) {
            byte[] block = Blocks[_writePosition];
            if (block == null) {
                block = newData(_blockHead);
                Blocks[_writePosition] = block;
            }

            StreamCodec.encodeBlock(block, true, _index, _writePosition, _checksum, new byte[0], 0, 0);

            BlockLengths[_writePosition] = Data.LTX_DATA_HEAD_LEN + StreamCodec.BLOCK_DATA_POS;

            _lastSendTimestamp = System.currentTimeMillis();
            _sendTimestamps[_writePosition] = _lastSendTimestamp;

            transmitter.send(block, 0, BlockLengths[_writePosition]);

            _limitPosition = _writePosition;

            ++_writePosition;
        }

        this._lock.unlock();
    }

    @Override
    public String toString() {
        return "LTXOutputStreamPackage{" +
                "_limit=" + _limit +
                ", _limitPosition=" + _limitPosition +
                ", _writePosition=" + _writePosition +
                ", _status=" + _status +
                ", _acknowledgeCount=" + _acknowledgeCount +
                ", _index=" + _index +
                ", _checksum=" + _checksum +
                ", _rtt=" + _rtt +
                ", _lastSendTimestamp=" + _lastSendTimestamp +
                ", _writeBytes=" + _writeBytes +
                '}';
    }
}
