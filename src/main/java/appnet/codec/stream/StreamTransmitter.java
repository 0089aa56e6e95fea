/*
 * Sends stream messages through an LTX port and re-sends queued Retransmit packages. put enqueues
 * a package unless an equal one is already queued. Each run takes at most as many packages as were
 * queued when it began, calls resend on each and requeues those for which it returns true, so a
 * requeued package waits for the next run.
 */
package appnet.codec.stream;

import appnet.codec.Data;
import appnet.port.Port;

import java.util.concurrent.ConcurrentLinkedQueue;

public class StreamTransmitter extends StreamCodec implements Runnable {
    private Port _ltxPort;
    private int _pkgQty = DEF_PKG_QTY;
    private int _blockQty = DEF_BLOCK_QTY;
    private final ConcurrentLinkedQueue<Retransmit> _queue = new ConcurrentLinkedQueue<>();

    public void setPackageBufferSize(int pkgQty) {
        // Clamped to 4..128, so 200 becomes 128 and 2 becomes 4; setBlockBufferSize clamps to
        // 4..256 in the same way.
        _pkgQty = Math.max(Math.min(pkgQty, MAX_PKG_QTY), MIN_PKG_QTY);
    }

    public void setBlockBufferSize(int blockQty) {
        _blockQty = Math.max(Math.min(blockQty, MAX_BLOCK_QTY), MIN_BLOCK_QTY);
    }

    public int getPackageBufferSize() {
        return _pkgQty;
    }

    public int getBlockBufferSize() {
        return _blockQty;
    }

    public void setLTXPort(Port port) {
        _ltxPort = port;
    }

    /**
     * Unlike run, send does not check the port, so setLTXPort must be called first.
     */
    public void send(byte[] data) {
        _ltxPort.send(data);
    }

    public void send(byte[] data, int off, int len) {
        _ltxPort.send(data, off, len);
    }

    /**
     * Synchronized so that the contains check and the add happen as one step among put callers.
     */
    public synchronized void put(Retransmit pkg) {
        if (!_queue.contains(pkg)) {
            _queue.add(pkg);
        }
    }

    @Override
    public void run() {
        if (_ltxPort == null) {
            return;
        }
        int size = _queue.size();
        for (int i = 0; i < size; i++) {
            Retransmit pkg = _queue.poll();
            if (pkg == null) {
                break;
            }
            // resend returning true keeps the package queued for another round, once even if it
            // was put again meanwhile.
            if (pkg.resend(this)) {
                put(pkg);
            }
        }
    }

    public void finishStream(Data data, boolean isData,/*or is control*/byte type, byte fakAction) {
        byte[] fakData = data.getGoBackHead(type, fakAction);
        int side;
        if (isData) {
            side = STM_IN_FAK;
        }else
        {
            // A finish with bit 0 clear, as encodeFinish writes for STM_IN_FIN, is answered with
            // STM_OUT_FAK and payload byte 1. A finish with bit 0 set, and any data message, gets
            // STM_IN_FAK and byte 0.
            byte head = data.getByteInPayload(STM_FIN_HEAD_POS);
            if ((head & STM_FIN_FM_BITS) == 0)
            {
                side = STM_OUT_FAK;
            }else
            {
                side = STM_IN_FAK;
            }
        }
        send(encodeFinishAcknowledge(fakData, side));
    }
}
