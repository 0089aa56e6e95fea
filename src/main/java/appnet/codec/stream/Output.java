/*
 * Sends a byte stream as a ring of packages, each holding a fixed number of blocks, and drives the
 * finish handshake. The peer grants packages through readAcknowledge: a grant for _nextPkgIdx
 * occupies a slot and wakes a writer waiting in write, and block acknowledges go to the package
 * they name, which returns to standby once complete. write fills the package at _writePosition and
 * moves on to the next slot when it is full. finish closes the last package with an end block and
 * sends a finish message that resend repeats, and readFinish and readFinishAcknowledge handle the
 * peer's finish messages. _lock guards the ring, the positions and _fin.
 */
package appnet.codec.stream;

import appnet.codec.Data;
import appnet.util.bytecode.Bytecode;
import appnet.util.event.Event;
import appnet.util.event.EventFactory;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class Output extends StreamCodec implements Retransmit {

    /**
     * Base round trip in milliseconds for OutputStreamPackage.resend: blocks first sent more than
     * RTT ago are resent, at most once per 2 × RTT.
     */
    static final int RTT = 100;

    static final String LOG_CATEGORY = Output.class.getName();

    private final ReentrantLock _lock;
    private final Condition _cond;
    private final StreamTransmitter _transmitter;
    /**
     * Private copy of the block head, shared by every package as the head of its blocks.
     */
    private final byte[] _blockHead;
    private final byte[] _finData;
    private final byte[] _fakData;
    private final OutputStreamPackage[] _pkgs;

    /**
     * Number of slots behind a grant that readAcknowledge checks for full packages to complete.
     */
    private int _pkgBufCap;
    private int _blkBufCap;
    private long _rtt;
    /**
     * Index the next grant must carry; starts at 1 because start already occupies package 0.
     */
    private int _nextPkgIdx = 1;
    /**
     * Ring slot the writer fills; it wraps with PKG_IDX_MASK.
     */
    private int _writePosition;
    /**
     * Ring slot where a completed package is parked for reuse.
     */
    private int _recyclePosition;
    /**
     * Finish state: 0 while open, then the STM_ constant of the last finish step; any negative
     * value makes write return -1.
     */
    private int _fin;

    private long _lastFinTimestamp;

    public Output(StreamTransmitter transmitter, byte[] blockHead, byte[] finHead, byte[] fakHead) {
        this._lock = new ReentrantLock();
        this._cond = _lock.newCondition();

        this._transmitter = transmitter;
        this._blockHead = new byte[Data.LTX_DATA_HEAD_LEN];
        // Copies the first Data.LTX_DATA_HEAD_LEN bytes, so later changes to the caller's array do
        // not reach the blocks.
        Bytecode.memcpy(this._blockHead, 0, blockHead, 0, Data.LTX_DATA_HEAD_LEN);

        this._finData = newData(finHead, new byte[STM_FIN_HEAD_LEN]);
        this._fakData = newData(fakHead, new byte[0]);
        _pkgs = new OutputStreamPackage[MAX_PKG_QTY];
    }

    /**
     * Prepares package 0 for writing; without it write finds slot 0 empty and returns 0 after a
     * one second wait.
     */
    public void start(int pkgQty, int blockQty, long rtt) {
        this._writePosition = 0;
        this._pkgBufCap = pkgQty;
        this._blkBufCap = blockQty;
        this._rtt = rtt;
        this._lock.lock();

        this._pkgs[0] = new OutputStreamPackage(_blkBufCap, _blockHead, rtt);
        this._pkgs[0].standby();
        this._pkgs[0].occupy(0, blockQty);
        this._cond.signalAll();
        this._lock.unlock();
    }

    @Override
    void readAcknowledge(boolean notNextPkgOnly, int nextPkgIdx, int pkgIdx, int arrivedBlocks, int bIdx, final Data ackData) {
        if (nextPkgIdx < 0 || nextPkgIdx >= _pkgs.length) {
            return;
        }
        this._lock.lock();

        // package indices wrap around a ring of 128 slots
        if (notNextPkgOnly) {
            // A grant is honoured only for exactly the expected index and only while no finish has
            // begun; an empty slot gets a fresh package, and a slot holding a standby package is
            // reused as it is.
            if (nextPkgIdx == _nextPkgIdx && _fin == 0) {
                OutputStreamPackage nextPkg = _pkgs[nextPkgIdx];
                if (nextPkg == null) {
                    nextPkg = new OutputStreamPackage(_blkBufCap, _blockHead, _rtt);
                    nextPkg.standby();
                    _pkgs[nextPkgIdx] = nextPkg;
                    _nextPkgIdx = (_nextPkgIdx + 1) & PKG_IDX_MASK;
                    _recyclePosition = _nextPkgIdx;

                    nextPkg.occupy(nextPkgIdx, _blkBufCap);
                    _cond.signalAll();
                } else if (nextPkg.isStandby()) {
                    _nextPkgIdx = (_nextPkgIdx + 1) & PKG_IDX_MASK;
                    nextPkg.occupy(nextPkgIdx, _blkBufCap);
                    _cond.signalAll();
                }
            }
            OutputStreamPackage pkg = (pkgIdx >= 0 && pkgIdx < _pkgs.length) ? _pkgs[pkgIdx] : null;
            if (pkg != null) {
                pkg.acknowledge(bIdx, arrivedBlocks);
                // A fully acknowledged package returns to standby and moves to the slot after
                // _recyclePosition, where a later grant finds it.
                if (pkg.isCompleted()) {
                    pkg.standby();
                    _pkgs[pkgIdx] = null;
                    _recyclePosition = (_recyclePosition + 1) & PKG_IDX_MASK;
                    _pkgs[_recyclePosition] = pkg;
                    _cond.signalAll();
                }
            }
        } else if (arrivedBlocks == 0) {
            // An acknowledge with no arrived blocks is a grant only; when it does not match the
            // expected index, the package in that slot is passed to the transmitter's put again.
            if (nextPkgIdx == _nextPkgIdx && _fin == 0) {
                OutputStreamPackage nextPkg = _pkgs[nextPkgIdx];
                if (nextPkg == null) {
                    nextPkg = new OutputStreamPackage(_blkBufCap, _blockHead, _rtt);
                    nextPkg.standby();
                    _pkgs[nextPkgIdx] = nextPkg;
                    _nextPkgIdx = (_nextPkgIdx + 1) & PKG_IDX_MASK;
                    _recyclePosition = _nextPkgIdx;

                    nextPkg.occupy(nextPkgIdx, _blkBufCap);
                    _cond.signalAll();
                } else if (nextPkg.isStandby()) {
                    _nextPkgIdx = (_nextPkgIdx + 1) & PKG_IDX_MASK;
                    nextPkg.occupy(nextPkgIdx, _blkBufCap);
                    _cond.signalAll();
                }
            } else {
                OutputStreamPackage pkg = _pkgs[nextPkgIdx];
                if (pkg != null && pkg.isOccupied()) {
                    _transmitter.put(pkg);
                }
            }
            // Fully written packages up to _pkgBufCap - 1 slots behind the grant are marked
            // complete, which stops their resending.
            for (int i = 1; i < _pkgBufCap; ++i) {
                OutputStreamPackage pkg = _pkgs[(nextPkgIdx - i) & PKG_IDX_MASK];
                if (pkg != null && pkg.isOccupied() && pkg.isFull()) {
                    pkg.complete();
                }
            }
        }

        this._lock.unlock();
    }

    public int write(byte[] bytes) {
        return this.write(bytes, 0, bytes.length);
    }

    /**
     * Returns the bytes taken, which can be fewer than length when the current package fills; the
     * rest has to be passed in again. It returns 0 when no package was granted within one second
     * or the wait failed, and -1 once closed.
     */
    public int write(byte[] bytes, int offset, int length) {
        if (_fin < 0) {
            return -1;
        }
        if (length < 0x01) {
            return 0;
        }

        OutputStreamPackage pkg;
        try {
            this._lock.lock();
            pkg = _pkgs[_writePosition];
            // Waits at most one second for the peer to grant the package for this slot.
            if (pkg == null || pkg.isStandby()) {
                _cond.await(1, TimeUnit.SECONDS);
                pkg = _pkgs[_writePosition];
                if (pkg == null || pkg.isStandby()) {
                    return 0;
                }
            }
            if (_fin < 0) {
                return -1;
            }
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt(); // kept for the caller
            }
            if (EventFactory.listened(Event.ERROR)) {
                EventFactory.fire(Event.ERROR, "Output.write", e);
            }
            return 0;
        } finally {
            _lock.unlock();
        }

        // A package is passed to the transmitter's put only before its first bytes are written.
        if (pkg.isEmpty()) {
            _transmitter.put(pkg);
        }

        // pkg.write sends each block as it is filled and runs without _lock held, so acknowledges
        // can be processed meanwhile.
        int c = pkg.write(_blockHead, bytes, offset, length, _transmitter);

        // The write position moves to the next slot only once this package has no room left, or
        // once it was acknowledged in full and recycled while this call was writing its last block.
        _lock.lock();
        if (pkg.isFull() || _pkgs[_writePosition] != pkg) {
            ++_writePosition;
            _writePosition &= PKG_IDX_MASK;
        }
        _lock.unlock();

        return c;
    }

    public boolean isClosed() {
        return _fin < 0;
    }

    /**
     * This side's finish acknowledged and no package left unacknowledged, or the peer's input
     * finished.
     */
    public boolean isFinished() {
        _lock.lock();
        boolean finished = _fin < STM_OUT_FIN;
        for (int i = 0; finished && i < _pkgs.length; i++) {
            finished = _pkgs[i] == null || !_pkgs[i].isOccupied();
        }
        _lock.unlock();
        return finished;
    }

    public void finish() {
        _lock.lock();
        // Acts only once, because afterwards _fin equals STM_OUT_FIN and the test fails.
        if (_fin > STM_OUT_FIN) {
            this._fin = STM_OUT_FIN;
            OutputStreamPackage pkg = _pkgs[_writePosition];
            // A partly written package gets an end block, so the peer knows where it stops.
            if (pkg != null && pkg.isOccupied() && !pkg.isFull()) {
                pkg.finish(_transmitter);
                _transmitter.put(pkg);
            }

            // The finish message carries the write slot, and this object joins the resend cycle so
            // the message is repeated while _fin stays STM_OUT_FIN.
            _transmitter.send(encodeFinish(_finData, STM_OUT_FIN, _writePosition));
            _transmitter.put(this);
            this._lastFinTimestamp = System.currentTimeMillis();
        }
        _lock.unlock();
    }

    @Override
    void readFinish(int side, int pIdx) {
        // Side STM_IN_FIN closes the stream from the peer: all occupied packages are destroyed
        // and a finish acknowledge is sent.
        if (side == STM_IN_FIN) {
            this._lock.lock();
            this._fin = STM_OUT_FAK;
            _transmitter.send(encodeFinishAcknowledge(_fakData, STM_OUT_FAK));
            for (OutputStreamPackage pkg : _pkgs) {
                if (pkg != null && pkg.isOccupied()) {
                    pkg.destroy();
                }
            }
            this._lock.unlock();
        }
    }

    @Override
    void readFinishAcknowledge(int side) {
        if (side == STM_IN_FAK) {
            this._lock.lock();
            // Moving _fin off STM_OUT_FIN ends the resending of the finish message.
            this._fin = STM_IN_FAK;
            // packages granted but never written to are not to be resent
            for (OutputStreamPackage pkg : _pkgs) {
                if (pkg != null && pkg.isOccupied() && pkg.isEmpty()) {
                    pkg.destroy();
                }
            }
            this._lock.unlock();
        }
    }

    @Override
    public boolean resend(StreamTransmitter transmitter) {
        if (_fin == STM_OUT_FIN) {
            long now = System.currentTimeMillis();
            // The finish message is resent when more than 200 ms have passed since it was last
            // sent; true keeps this object in the resend cycle.
            if ((now - _lastFinTimestamp) > 200) {
                this._transmitter.send(encodeFinish(_finData, STM_OUT_FIN, _writePosition));
                this._lastFinTimestamp = now;
            }
            return true;
        }
        return false;
    }
}
