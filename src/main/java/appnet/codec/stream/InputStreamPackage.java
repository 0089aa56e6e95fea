/*
 * Receives the numbered blocks of one stream package from the peer, in any order, and hands their
 * bytes to a reader in block order. input stores each new block once, tracks the end-of-package
 * block and the highest index seen, and answers arrivals with an acknowledge whose bitmap covers
 * up to nine neighbouring blocks. read copies from the block at _readPosition onward and waits on
 * _cond for a missing block; input signals that wait when the block arrives, and destroy signals
 * it to abort. standby resets all counters so the same object can be occupied again under a new
 * package index.
 */
package appnet.codec.stream;

import appnet.codec.Data;
import appnet.util.bytecode.Bytecode;
import appnet.util.event.Event;
import appnet.util.event.EventFactory;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

class InputStreamPackage extends StreamPackage {
    private static final String LOG_CATEGORY = InputStreamPackage.class.getName();

    /**
     * Package index this object currently stands for; set by occupy and sent back in every
     * acknowledge.
     */
    private int _index;
    private final ReentrantLock _lock;
    private final Condition _cond;
    /**
     * Count of distinct blocks stored since standby; a repeated block is not counted again.
     */
    private int _inputCount;
    /**
     * Index of the block that read takes its next bytes from.
     */
    private int _readPosition;
    /**
     * Per block, how many of its bytes read has already handed out, so one block can be consumed
     * over several calls.
     */
    private final int[] _readOffsets;
    /**
     * Index of the block marked end of package; it stays MaxBlockIdx until such a block arrives.
     */
    private int _eopIdx;
    private int _greaterBlockIdx;
    /**
     * Highest start the acknowledge window may take: _greaterBlockIdx minus _ackBottomBlockIdx, so
     * a window starting there still reaches the highest block seen.
     */
    private int _ackTopBlockIdx;
    /**
     * Window width minus one; for example 32 blocks give min(32, 9) - 1 = 8, so each acknowledge
     * covers nine blocks, while a package of 4 blocks gives 3.
     */
    private final int _ackBottomBlockIdx;
    private int _status;

    public static final int DESTROYED = -1;
    public static final int STANDBY = 0;
    public static final int OCCUPIED = 1;
    /**
     * Checksum shared by all blocks of the current package; -1 means no block has fixed it yet.
     */
    public int _checksum;

    InputStreamPackage(int blockQty) {
        super(blockQty);

        _lock = new ReentrantLock();
        _cond = _lock.newCondition();

        _readOffsets = new int[Blocks.length];
        this._ackBottomBlockIdx = Math.min(Blocks.length, 9) - 1;

        this._checksum = -1;
        this.standby();
    }

    int getIndex() {
        return _index;
    }

    void occupy(int pIdx) {
        this._index = pIdx;
        _lock.lock();
        _status = OCCUPIED;
        _lock.unlock();
    }

    /**
     * Wakes any reader blocked in read so it sees DESTROYED and returns -3.
     */
    void destroy() {
        _lock.lock();
        this._status = DESTROYED;
        this._cond.signalAll();
        _lock.unlock();
    }

    boolean isStandby() {
        return _status == STANDBY;
    }

    /**
     * Clears everything tied to one use: a length of -1 marks every block as missing, and the
     * checksum is unset again.
     */
    void standby() {
        _lock.lock();
        this._inputCount = 0;
        this._checksum = -1;

        this._eopIdx = MaxBlockIdx;
        Arrays.fill(BlockLengths, -1);
        Arrays.fill(_readOffsets, 0);

        this._readPosition = 0;
        this._greaterBlockIdx = 0;

        this._status = STANDBY;
        _lock.unlock();
    }

    /**
     * Stores one arriving block and ends by encoding an acknowledge into ackData; only an
     * out-of-range bIdx gets no answer. A block that repeats one already stored is not copied
     * again but is still acknowledged, so a lost acknowledge gets repeated.
     */
    void input(StreamCodec codec, byte[] ackData, int checksum, int bIdx, boolean eop, Data blockData, int nextPkgIdx) {
        if (bIdx < 0 || bIdx >= Blocks.length || bIdx >= BlockLengths.length) {
            return;
        }
        // The first block after standby fixes the checksum; a block with another checksum is
        // refused with a negative acknowledge and nothing is stored.
        if (_checksum == -1) {
            this._checksum = checksum;
        } else if (_checksum != checksum) {
            codec.encodeAcknowledge(ackData, false, nextPkgIdx, _index, 0x01, 0);
            return;
        }

        int arrivedBlocks = 0x00;

        if (BlockLengths[bIdx] < 0) {
            if (eop) {
                _eopIdx = bIdx;
                // An end block below MaxBlockIdx means the package is shorter than its full
                // capacity, which is reported as a warning.
                if (_eopIdx < MaxBlockIdx && EventFactory.listened(Event.WARNING)) {
                    EventFactory.fire(Event.WARNING, "InputStreamPackage.input", bIdx);
                }
            }
            byte[] block = Blocks[bIdx];
            if (block == null) {
                block = new byte[StreamCodec.BLOCK_DATA_LEN];
                Blocks[bIdx] = block;
            }
            // Raising the highest index also raises the window's top start; for example, with
            // _ackBottomBlockIdx 8, block 20 sets it to 12.
            if (bIdx > _greaterBlockIdx) {
                this._greaterBlockIdx = bIdx;
                this._ackTopBlockIdx = _greaterBlockIdx - _ackBottomBlockIdx;
            }

            // The stored length is what copyPayloadTo returns, and from then on the block no
            // longer counts as missing.
            BlockLengths[bIdx] = blockData.copyPayloadTo(StreamCodec.BLOCK_DATA_POS, block, 0, StreamCodec.BLOCK_DATA_LEN);

            _inputCount += 1;

            // A block stored while block 0 is still missing is reported as a warning.
            if (BlockLengths[0] == -1 && EventFactory.listened(Event.WARNING)) {
                EventFactory.fire(Event.WARNING, "InputStreamPackage.input", blockData);
            }

            _lock.lock();
            try {
                // Only the arrival of the block the reader is waiting on needs a wakeup.
                if (bIdx == this._readPosition) {
                    _cond.signalAll();
                }
            } catch (Throwable e) {
                if (EventFactory.listened(Event.ERROR)) {
                    EventFactory.fire(Event.ERROR, "InputStreamPackage.input", e);
                }
            } finally {
                _lock.unlock();
            }
        }

        // acknowledge
        int ackBlockIdx;
        // Window start: a block near the front anchors it at 0, a block past the top start anchors
        // it there, and any other block sits fifth in the window. With _ackBottomBlockIdx 8 and
        // _ackTopBlockIdx 12, bIdx 3 gives 0 (blocks 0 to 8), bIdx 10 gives 6 (6 to 14), bIdx 15
        // gives 12 (12 to 20).
        if (bIdx < _ackBottomBlockIdx) {
            ackBlockIdx = 0;
        } else if (bIdx > _ackTopBlockIdx) {
            ackBlockIdx = _ackTopBlockIdx;
        } else {
            ackBlockIdx = bIdx - 4;
        }

        // Bit i is set when block ackBlockIdx + i has been stored.
        for (int i = 0; i <= _ackBottomBlockIdx; ++i) {
            if (this.BlockLengths[ackBlockIdx + i] > -1) {
                arrivedBlocks |= (0x01 << i);
            }
        }

        codec.encodeAcknowledge(ackData, true, nextPkgIdx, _index, arrivedBlocks, ackBlockIdx);
    }

    int getInputBlockCount() {
        return _inputCount;
    }

    /**
     * True once as many blocks have been stored as there are in 0.._eopIdx; for example end block
     * 5 and six stored blocks.
     */
    boolean isFull() {
        return _inputCount > _eopIdx;
    }

    /**
     * Copies up to length bytes into buffer at offset and reports through readCount. Slot 0 is 0
     * normally, -1 once the end block has been consumed, -2 when the next block stayed missing for
     * a second before anything was copied, and -3 when destroyed. Slot 1 holds the byte count, and
     * slot 2 is set to 1 when the read stopped early at a missing block or on an error.
     */
    void read(final int[] readCount, byte[] buffer, int offset, int length) {
        if (_readPosition > _eopIdx) {
            readCount[0] = -1;
            return;
        }
        int c = 0;
        while (_readPosition <= _eopIdx) {
            try {
                _lock.lock();
                if (BlockLengths[_readPosition] < 0) {
                    // Bytes already copied are returned at once rather than waiting on a gap.
                    if (c > 0) {
                        readCount[2] = 1;
                        break;
                    }
                    // Waits at most one second; input or destroy can wake it earlier.
                    _cond.await(1, TimeUnit.SECONDS);
                    if (BlockLengths[_readPosition] < 0) {
                        readCount[0] = _status == DESTROYED ? -3 : -2;
                        return;
                    }
                }
                if (_status == DESTROYED) {
                    readCount[0] = -3;
                    return;
                }
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt(); // kept for the caller
                }
                if (EventFactory.listened(Event.ERROR)) {
                    EventFactory.fire(Event.ERROR, "InputStreamPackage.read", e);
                }
                // what was copied so far, and the read ends there
                readCount[0] = 0;
                readCount[1] = c;
                readCount[2] = 1;
                return;
            } finally {
                _lock.unlock();
            }

            int len = BlockLengths[_readPosition];
            if (len < 0) {
                readCount[0] = c;
                return;
            }

            // The bytes still unread in this block are its length minus the offset already handed
            // out.
            int off = _readOffsets[_readPosition];
            len -= off;
            // A request smaller than the rest of the block copies part of it and remembers the
            // offset: length 100, offset 30 and a request of 50 copy bytes 30 to 79 and store 80.
            // Otherwise the rest is copied, the read moves to the next block, and the request
            // shrinks by what was copied.
            if (length < len) {
                Bytecode.memcpy(buffer, offset, Blocks[_readPosition], off, length);
                _readOffsets[_readPosition] = off + length;

                c += length;
                break;
            } else {
                try {
                    if ((buffer == null || Blocks[_readPosition] == null) && EventFactory.listened(Event.ERROR)) {
                        EventFactory.fire(Event.ERROR, "InputStreamPackage.read", buffer, Blocks[_readPosition]);
                    }
                    Bytecode.memcpy(buffer, offset, Blocks[_readPosition], off, len);
                    _readOffsets[_readPosition] = off + len;

                    c += len;
                    ++_readPosition;

                    offset += len;
                    length -= len;
                } catch (Exception e) {
                    if (EventFactory.listened(Event.ERROR)) {
                        EventFactory.fire(Event.ERROR, "InputStreamPackage.read", e);
                    }
                    // a buffer too small for offset and length: the same copy would fail again
                    throw e;
                }
            }
        }
        readCount[0] = 0;
        readCount[1] = c;
        // -1 tells the caller this package is fully consumed.
        if (_readPosition > _eopIdx) {
            readCount[0] = -1;
        }
    }

    @Override
    public String toString() {
        return "LTXInputStreamPackage{" +
                "_index=" + _index +
                ", _inputCount=" + _inputCount +
                ", _readPosition=" + _readPosition +
                ", _eopIdx=" + _eopIdx +
                ", _greaterBlockIdx=" + _greaterBlockIdx +
                ", _ackTopBlockIdx=" + _ackTopBlockIdx +
                ", _ackBottomBlockIdx=" + _ackBottomBlockIdx +
                ", _status=" + _status +
                ", _checksum=" + _checksum +
                ", BlockQty=" + BlockQty +
                ", MaxBlockIdx=" + MaxBlockIdx +
                '}';
    }
}
