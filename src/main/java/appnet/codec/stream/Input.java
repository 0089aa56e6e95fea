/*
 * Receives one direction of a stream. readBlock places each incoming block into a package at its
 * index in a ring, admits new packages only through a window of limited size, and answers every
 * block with an acknowledge. read drains packages in index order from _readPosition; for a package
 * that is missing, it sends an acknowledge for it and waits up to a second. A drained package is
 * put in standby and parked for reuse. A ReentrantLock and its condition guard the ring and
 * counters shared by the receiving thread and the reader. The finish handshake keeps its state in
 * _fin, and finish sends a FIN that resend repeats until STM_OUT_FAK is recorded.
 */
package appnet.codec.stream;

import appnet.codec.Data;
import appnet.util.event.Event;
import appnet.util.event.EventFactory;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class Input extends StreamCodec implements Retransmit {
    /**
     * Milliseconds that must pass between two FIN resends in resend.
     */
    static final int RTT = 100;
    static final String LOG_CATEGORY = Input.class.getName();

    private final ReentrantLock _lock = new ReentrantLock();
    private final Condition _cond = _lock.newCondition();

    private final StreamTransmitter _transmitter;
    private final byte[] _ackData;
    private final byte[] _finData;
    private final byte[] _fakData;

    /**
     * Ring indexed by package index masked with PKG_IDX_MASK; a null or standby slot means that
     * package has not started arriving.
     */
    private final InputStreamPackage[] _pkgs;

    private int _pkgBufCap;
    private int _blkBufCap;
    private int _nextPkgIdx;
    private int _pkgBufLimit;
    private int _pkgBufSize;

    private int _readPosition;
    private int _recyclePosition;

    private long _receiveBytes;
    private long _readBytes;

    /**
     * Starts at 0 and moves through the STM_* finish states; any value below STM_OUT_FIN makes
     * read return -1 at once.
     */
    private int _fin;
    /**
     * Set by readFinish to the package index at which the peer's output ended, so read knows where
     * to stop.
     */
    private int _finPkgIdx = MAX_PKG_QTY;
    private int _retryTimes;

    public Input(StreamTransmitter transmitter, byte[] ackHead, byte[] finHead, byte[] fakHead) {
        _transmitter = transmitter;
        // The three reply blocks are built once here and rewritten in place by the encode calls
        // before each send.
        _ackData = newData(ackHead, new byte[BLK_ACK_HEAD_LEN]);
        _finData = newData(finHead, new byte[STM_FIN_HEAD_LEN]);
        _fakData = newData(fakHead, new byte[0]);
        _pkgs = new InputStreamPackage[MAX_PKG_QTY];
    }

    // 设置包缓冲容量和块缓冲容量，并预先分配第一个包。
    public void start(int pkgBufCap, int blkBufCap) {
        _pkgBufCap = pkgBufCap;
        _blkBufCap = blkBufCap;

        // The window starts at full capacity; setPackageBufferLimit can only narrow it, e.g.
        // capacity 8 with limit 20 leaves 8.
        _pkgBufLimit = pkgBufCap;

        _lock.lock();

        _pkgs[0] = new InputStreamPackage(_blkBufCap);

        _lock.unlock();
    }

    void setPackageBufferLimit(int limit) {
        _pkgBufLimit = Math.min(limit, _pkgBufCap);
    }

    @Override
    void readBlock(boolean eop, int pIdx, int bIdx, byte checksum, Data block) {
        // The block head of each payload is excluded from the byte count.
        _receiveBytes += (block.getPayloadLength() - BLOCK_HEAD_LEN);

        _lock.lock();

        try {
            InputStreamPackage pkg = _pkgs[pIdx];
            if (pkg == null || pkg.isStandby()) {
                // 移动式滑动窗口
                if (_pkgBufSize < _pkgBufLimit && (pIdx == _nextPkgIdx || (((_nextPkgIdx + 1) & PKG_IDX_MASK) == pIdx))) {
                    // A new package is taken only while the window has room and it is the expected
                    // index or the one after it; e.g. with _nextPkgIdx 4, index 5 is taken and
                    // becomes the expected index, while index 6 is refused.
                    if (pIdx != _nextPkgIdx) {
                        _nextPkgIdx = pIdx;
                    }

                    if (pkg == null) {
                        pkg = new InputStreamPackage(_blkBufCap);
                        _pkgs[pIdx] = pkg;
                        // _recyclePosition follows the newest allocated slot, which is where read
                        // later parks drained packages.
                        _recyclePosition = pIdx;
                    }

                    pkg.occupy(pIdx);
                    _pkgBufSize++;

                    // When this package fills the window, _nextPkgIdx stays on it, so no further
                    // index is admitted until read frees a place.
                    if (_pkgBufSize < _pkgBufLimit) {
                        _nextPkgIdx = (pIdx + 1) & PKG_IDX_MASK;
                    }

                    pkg.input(this, _ackData, checksum, bIdx, eop, block, _nextPkgIdx);
                    _cond.signalAll();
                } else {
                    // A refused block gets an acknowledge carrying false and _readPosition with
                    // zero counts.
                    encodeAcknowledge(_ackData, false, _readPosition, 0, 0, 0);
                }
            } else {
                pkg.input(this, _ackData, checksum, bIdx, eop, block, _nextPkgIdx);
            }

            // An acknowledge goes out for every block, accepted or not, while the lock is still
            // held, so read cannot rewrite _ackData during the send.
            _transmitter.send(_ackData);
        } catch (Throwable e) {
            if (EventFactory.listened(Event.ERROR)) {
                EventFactory.fire(Event.ERROR, "Input.readBlock", e);
            }
        } finally {
            _lock.unlock();
        }
    }

    public void setRetryTimes(int times) {
        _retryTimes = times < 0 ? 0 : times;
    }

    /**
     * Filled by InputStreamPackage.read: [0] a status, [1] the bytes copied, [2] a flag that ends
     * the call; the same array is reused by each read call.
     */
    private final int[] _readCount = new int[3];

    public int read(byte[] buffer, int offset, int length) {
        // Below STM_OUT_FIN this side has finished or the peer has confirmed, so reading stops.
        if (_fin < STM_OUT_FIN) {
            return -1;
        }
        //总的读取数量，如果是读完本包且数量够还好办，如果读完本包，但是数量不够，得继续申请读取；
        int c = 0;
        InputStreamPackage pkg;

        int retry = _retryTimes;
        // Each -2 status from a package uses up one retry, so setRetryTimes(0) still allows one
        // pass.
        while (length > 0 && retry >= 0) {
            try {
                _lock.lock();
                pkg = _pkgs[_readPosition];
                if (pkg == null || pkg.isStandby()) {
                    // 读到末尾且对方已发完
                    if (_readPosition == _finPkgIdx || (((_readPosition - 1) & PKG_IDX_MASK) == _finPkgIdx)) {
                        _fin = -3;
                        break;
                    }

                    // The package is missing: an acknowledge naming it is sent, then the reader
                    // waits up to one second for readBlock or a finish to signal.
                    encodeAcknowledge(_ackData, false, _readPosition, 0, 0, 0);
                    _transmitter.send(_ackData);
                    _cond.await(1, TimeUnit.SECONDS);
                    pkg = _pkgs[_readPosition];
                    // 没读到且没读完
                    if (pkg == null || pkg.isStandby()) {
                        // Returns what was copied so far, possibly 0, rather than -1, because the
                        // end of the stream has not been reached.
                        return c;
                    }
                }

                if (_fin < STM_OUT_FIN) {
                    return -1;
                }

            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt(); // kept for the caller
                }
                if (EventFactory.listened(Event.ERROR)) {
                    EventFactory.fire(Event.ERROR, "Input.read", e);
                }
                // the bytes already copied are the caller's
                break;
            } finally {
                _lock.unlock();
            }

            // Copying happens after the lock is released, so readBlock is not held up while bytes
            // are copied.
            pkg.read(_readCount, buffer, offset, length);

            switch (_readCount[0]) {
                case -3:
                    return -1;
                case -2:
                    retry--;
                    break;
                // 读完一个包之后，都要处理数据索引和包状态更新，将完成读取的包重置后添加到包池末尾。
                case -1:
                    // The package is fully read: its bytes are counted, then it is put in standby
                    // and moved from _readPosition to the slot after _recyclePosition, so
                    // readBlock can reuse it instead of allocating, and the window gains one
                    // place.
                    c += _readCount[1];
                    length -= _readCount[1];
                    offset += _readCount[1];

                    pkg.getIndex();

                    _lock.lock();

                    pkg.standby();

                    _pkgs[_readPosition++] = null;
                    _readPosition &= PKG_IDX_MASK;
                    _recyclePosition++;
                    _recyclePosition &= PKG_IDX_MASK;
                    _pkgs[_recyclePosition] = pkg;
                    _pkgBufSize--;

                    _lock.unlock();
                    break;
                default:
                    c += _readCount[1];
                    length -= _readCount[1];
                    offset += _readCount[1];
                    // Flag 1 ends this call even when the buffer still has room.
                    if (_readCount[2] == 1) {
                        length = 0;
                    }
                    break;
            }
        }

        _readBytes += c;
        return c;
    }

    public boolean isClosed() {
        return _fin < STM_OUT_FIN;
    }

    /**
     * The peer's output has finished, and no finish of this input waits for its acknowledge.
     */
    public boolean isFinished() {
        return _fin == STM_OUT_FIN || _fin < STM_IN_FIN;
    }

    /**
     * 结束输入数据。
     */
    public void finish() {
        _lock.lock();
        // Only the first call acts; any later call just wakes waiting readers.
        if (_fin > STM_IN_FIN) {
            _fin = STM_IN_FIN;
            InputStreamPackage pkg = _pkgs[_readPosition];
            if (pkg != null){
                pkg.destroy();
            }

            _transmitter.send(encodeFinish(_finData, STM_IN_FIN, 0));
            _transmitter.put(this);
            // Recording the send time starts the 100 ms spacing that resend keeps between FIN
            // repeats.
            _lastFinTimestamp = System.currentTimeMillis();
        }
        // Wakes any reader blocked in await so it can see the new finish state.
        _cond.signalAll();
        _lock.unlock();
    }

    @Override
    void readFinish(int side, int pIdx) {
        // Only the peer's output finish is recorded, and only once; the finish acknowledge below
        // is sent for every side.
        if (side == STM_OUT_FIN) {
            _lock.lock();
            if (_fin > STM_OUT_FIN) {
                _fin = STM_OUT_FIN;
                _finPkgIdx = pIdx;
            }
            _cond.signalAll();
            _lock.unlock();
        }
        _transmitter.send(encodeFinishAcknowledge(_fakData, STM_IN_FAK));
    }

    @Override
    void readFinishAcknowledge(int side) {
        if (side == STM_OUT_FAK) {
            _lock.lock();
            _fin = STM_OUT_FAK;
            _lock.unlock();
        }
    }

    private long _lastFinTimestamp;

    @Override
    public boolean resend(StreamTransmitter transmitter) {
        // Returns true while STM_OUT_FAK has not been recorded and false once it has.
        if (_fin != STM_OUT_FAK) {
            long now = System.currentTimeMillis();
            // Resends at most once per 100 ms.
            if (now - _lastFinTimestamp > RTT) {
                _transmitter.send(_finData);
                _lastFinTimestamp = now;
            }
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "LTXInput{" +
                "_pkgBufCap=" + _pkgBufCap +
                ", _blkBufCap=" + _blkBufCap +
                ", _nextPkgIdx=" + _nextPkgIdx +
                ", _pkgBufLimit=" + _pkgBufLimit +
                ", _pkgBufSize=" + _pkgBufSize +
                ", _readPosition=" + _readPosition +
                ", _recyclePosition=" + _recyclePosition +
                ", _receiveBytes=" + _receiveBytes +
                ", _readBytes=" + _readBytes +
                ", _fin=" + _fin +
                '}';
    }
}
