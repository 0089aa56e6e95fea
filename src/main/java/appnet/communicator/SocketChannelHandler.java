/*
 * Exposes a connected socket channel as a Port, optionally over TLS when the handler factory
 * supplies an SSLEngine. Inbound bytes go through read(): plain reads land in a direct receive
 * buffer, while TLS records are unwrapped into peerAppData and copied into that same buffer before
 * the handler's onData sees them. Outbound data is written straight out when possible, otherwise
 * staged in a pooled send buffer with overflow byte arrays queued in _data. writeToChannel and
 * writeToSSLChannel drain that staging and switch the selection key between read-only and
 * read-plus-write interest. One ReentrantLock guards the send buffer, the engine and close, and
 * until the handshake finishes each read or write readiness advances it by one step.
 */
package appnet.communicator;

import appnet.port.Port;
import appnet.port.PortHandlerFactory;
import appnet.port.PortIdle;
import appnet.util.event.Event;
import appnet.util.event.EventFactory;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class SocketChannelHandler extends SelectableChannelHandler<SocketChannel> implements Port {
    private final static Logger LOG = LoggerFactory.getLogger(SocketChannelHandler.class);
    private final ByteBufferPool _pool;

    /**
     * Tracks one direction's idleness; _idle is the threshold in milliseconds, and zero disables
     * triggering.
     */
    static class LTXPortIdleEventImpl implements PortIdle {
        long _last_update, _last_trigger, _idle;

        LTXPortIdleEventImpl() {
            _last_update = System.currentTimeMillis();
            _last_trigger = System.currentTimeMillis();
        }

        @Override
        public void setInterval(int interval) {
            _idle = interval * 1000L;
        }

        /**
         * Fires only when the rounded idle seconds exceed the interval and the last trigger is
         * older than the interval. Example: setInterval(30) gives _idle 30000; after 30.4 s idle()
         * is 30, so 30000 > 30000 fails; after 30.5 s it is 31 and fires if reset() was not called
         * in the last 30 s.
         */
        boolean trigger() {
            return _idle > 0 && idle() * 1000L > _idle && System.currentTimeMillis() - _last_trigger > _idle;
        }

        void update() {
            _last_update = System.currentTimeMillis();
        }

        @Override
        public void reset() {
            _last_trigger = System.currentTimeMillis();
        }

        @Override
        public int getInterval() {
            return (int) (_idle / 1000);
        }

        @Override
        public int idle() {
            // Rounds elapsed milliseconds to the nearest second by adding 500 before the integer
            // division.
            return (int) ((System.currentTimeMillis() - _last_update + 500) / 1000);
        }
    }

    ByteBuffer _receiveBuffer = ByteBuffer.allocateDirect(Communicator.SOCKET_RECV_BUF_SIZE);
    LTXPortIdleEventImpl _rx_idle, _tx_idle;
    ReentrantLock _lock;
    Condition _cond;
    ByteBuffer _sendBuffer;
    /**
     * 0 while open, -1 after a normal close and -2 after a close caused by event -100; send and
     * write refuse work once it is negative.
     */
    int _status;
    long _last_status;
    private final SSLEngine sslEngine;
    private ByteBuffer netBuffer;     // For outgoing encrypted data
    private ByteBuffer peerAppData;   // For incoming decrypted data
    private final ByteBuffer peerNetData;    // For incoming encrypted data
    private boolean handshakeComplete = false;
    private final ArrayDeque<byte[]> _data = new ArrayDeque<>();

    /**
     * TLS buffers are sized from the engine session: packet size for the encrypted sides and
     * application size for decrypted data; without an engine only peerNetData is set, to null, as
     * the final field requires.
     */
    SocketChannelHandler(ByteBufferPool pool, SocketChannel channel, int ops, PortHandlerFactory handler, boolean isClient) {
        super(channel, ops, handler);
        _pool = pool;
        _lock = new ReentrantLock();
        _cond = _lock.newCondition();
        _status = 0;
        _last_status = System.currentTimeMillis();
        _rx_idle = new LTXPortIdleEventImpl();
        _tx_idle = new LTXPortIdleEventImpl();

        sslEngine = handler.createSSLEngine(isClient);
        if (sslEngine != null) {
            int appBufferSize = sslEngine.getSession().getApplicationBufferSize();
            int netBufferSize = sslEngine.getSession().getPacketBufferSize();

            netBuffer = ByteBuffer.allocate(netBufferSize);
            peerAppData = ByteBuffer.allocate(appBufferSize);
            peerNetData = ByteBuffer.allocate(netBufferSize);
        } else {
            peerNetData = null;
        }
    }

    @Override
    public SocketAddress getRemoteAddress() throws IOException {
        return _channel.getRemoteAddress();
    }

    abstract void fire(int event, String cause);

    @Override
    public int getStatus() {
        return _status;
    }

    @Override
    public PortIdle getRxIdle() {
        return _rx_idle;
    }

    @Override
    public PortIdle getTxIdle() {
        return _tx_idle;
    }

    @Override
    public int send(ByteBuffer buffer) {
        // Returns the bytes accepted, 0 when there is no room and the caller should retry after
        // write readiness, or -1 when closed or on failure.
        int c = -1;

        if (_status > -1) {
            _lock.lock();

            try {
                c = buffer.remaining();

                if (_sendBuffer == null) {
                    // With TLS every send goes through a pooled buffer, because plaintext must be
                    // wrapped by the engine rather than written directly.
                    if (sslEngine != null) {
                        _sendBuffer = _pool.get();
                    } else {
                        //try to write it out
                        _channel.write(buffer);
                        _tx_idle.update();

                        //still remains
                        if (buffer.hasRemaining()) {
                            // Leftover bytes are staged in a pooled buffer and write interest is
                            // enabled so the selector calls write() to finish them.
                            _sendBuffer = _pool.get();
                            _sendBuffer.put(buffer);
                            _key.interestOps(5); //SelectionKey.OP_WRITE | SelectionKey.OP_READ
                        }
                    }
                }

                // Also reached right after staging the leftovers above; the source is then empty,
                // so the put adds nothing and the drain simply tries the channel again.
                if (_sendBuffer != null) {
                    // All the data fits in the send buffer, which is in write mode: its room is
                    // from position to limit
                    if (_sendBuffer.remaining() >= buffer.remaining()) {
                        _sendBuffer.put(buffer);
                        if(sslEngine !=null){
                            writeToSSLChannel();
                        }else{
                            writeToChannel();
                        }
                    } else {
                        //tell Port user to invoke write()
                        c = 0;
                        _key.interestOps(5); //SelectionKey.OP_WRITE | SelectionKey.OP_READ
                    }
                }

            } catch (Throwable t) {
                // Any failure while writing closes the port with event -100, which leaves status
                // -2.
                c = -1;

                if (EventFactory.listened(Event.WARNING))
                    EventFactory.fire(Event.WARNING, "channel.write()", t);

                close(-100, t.getMessage());
            } finally {
                _lock.unlock();
            }
        }

        return c;
    }

    @Override
    public int send(byte[] data, int off, int len) {
        // Returns len once the bytes are staged or queued, and -1 when closed, when len exceeds
        // the pooled buffer's capacity, or on failure.
        if (_status < 0)
            return -1;

        try {
            _lock.lock();

            if (_sendBuffer == null) {
                _sendBuffer = _pool.get();
                // A chunk larger than a whole pooled buffer can never fit, so the buffer goes back
                // to the pool and nothing is kept.
                if (_sendBuffer.capacity() < len) {
                    _pool.put(_sendBuffer);
                    _sendBuffer = null;
                    return -1;
                }
                _sendBuffer.put(data, off, len);

            } else if (_sendBuffer.capacity() - _sendBuffer.limit() >= len) {
                // Raises the limit by len so the put has room beyond the current limit.
                _sendBuffer.limit(_sendBuffer.limit() + len);
                _sendBuffer.put(data, off, len);
            } else {
                if (_sendBuffer.capacity() < len)
                    return -1;

                //queue until the send buffer drains, behind what is queued already
                _data.add(Arrays.copyOfRange(data, off, off + len));
            }

            // One drain attempt per call; whatever the channel does not take stays staged until
            // write readiness.
            if(sslEngine !=null){
                writeToSSLChannel();
            }else{
                writeToChannel();
            }
        } catch (Throwable t) {
            // Failures here are reported but the port is not closed.
            len = -1;

            if (EventFactory.listened(Event.WARNING))
                EventFactory.fire(Event.WARNING, "channel.write()", t);
        } finally {
            _lock.unlock();
        }

        return len;
    }

    @Override
    public void close() {
        close(-1, _channel + " closed");
    }

    /**
     * Event -100 marks an error close and maps to status -2; any other event gives -1. fire runs
     * only while _channel is still set, and the finally block clears it, so a repeat close fires
     * nothing.
     */
    public void close(int event, String cause) {
        _lock.lock();

        try {
            // The pooled send buffer is returned before the key and channel go away.
            if (_sendBuffer != null)
                _pool.put(_sendBuffer);

            _sendBuffer = null;

            if (_key != null)
                _key.cancel();

            if (_channel != null) {
                _status = event == -100 ? -2 : -1;
                _last_status = System.currentTimeMillis();

                try {
                    _channel.close();
                } catch (Throwable t) {
                    if (EventFactory.listened(Event.WARNING))
                        EventFactory.fire(Event.WARNING, "channel.close()", t);
                }

                fire(event, cause);
            }
        } catch (Throwable t) {
            if (EventFactory.listened(Event.WARNING))
                EventFactory.fire(Event.WARNING, "channel.close()", t);
        } finally {
            _key = null;
            _channel = null;
            _receiveBuffer = null;

            if (_sendBuffer != null)
                _pool.put(_sendBuffer);

            _sendBuffer = null;

            _lock.unlock();
        }
    }

    public void read() {
        _rx_idle.update();

        try {
            // Before the handshake completes, each read readiness only advances the handshake by
            // one step.
            if (sslEngine != null) {
                // sslEngine.unwrap operation
                // 1. if handshake not completed, unwrap it
                if (!handshakeComplete) {
                    doHandshake();
                    return; // Return after handshake progress
                }

                // 2. If handshake Complete
                int bytesRead = _channel.read(peerNetData);
                // End of stream from the peer becomes an exception so the catch closes with event
                // -100.
                if (bytesRead == -1) {
                    // -1 Normally TCP/IP  Connection closed ,it is raised by the TCP/IP stack
                    throw new EOFException("Connection closed");
                }

                // Flip to prepare for reading
                peerNetData.flip();

                while (peerNetData.hasRemaining()) {
                    // Each record is unwrapped into an emptied peerAppData, so nothing left there
                    // survives into the next record.
                    peerAppData.clear();
                    var result = sslEngine.unwrap(peerNetData, peerAppData);

                    switch (result.getStatus()) {
                        case OK:
                            // Data unwrapped successfully, process data; a record larger than the
                            // receive buffer goes to the handler a buffer's room at a time
                            peerAppData.flip();
                            while (peerAppData.hasRemaining()) {
                                // Pass received data to the _handler (onData method)
                                int limit = peerAppData.limit();
                                // Caps the copy at the receive buffer's free room, then restores
                                // the limit. Example: 20000 decrypted bytes and 8192 bytes free
                                // deliver 8192 bytes to onData, then repeat until peerAppData is
                                // drained.
                                peerAppData.limit(peerAppData.position() + Math.min(peerAppData.remaining(), _receiveBuffer.remaining()));
                                _receiveBuffer.put(peerAppData);
                                peerAppData.limit(limit);
                                _receiveBuffer.flip();
                                _handler.onData(_receiveBuffer, _receiveBuffer.remaining());

                                //compact receive buffer
                                if (_receiveBuffer.hasRemaining())
                                    _receiveBuffer.compact();
                                else
                                    _receiveBuffer.clear();
                            }
                            break;
                        case BUFFER_UNDERFLOW:
                            // Wait for more data to arrive
                            peerNetData.compact();
                            return;
                        case BUFFER_OVERFLOW:
                            // Handle buffer overflow (enlarge peerAppData if needed)
                            peerAppData = enlargeBuffer(peerAppData, sslEngine.getSession().getApplicationBufferSize());
                            break;
                        case CLOSED:
                            throw new EOFException("SSL connection closed");
                    }
                }
                // Compact peerNetData in case there are leftover encrypted bytes
                peerNetData.compact();
            } else {
                // In plain mode a read of 0 or -1 bytes closes the port with event -2, which gives
                // status -1.
                int len = _channel.read(_receiveBuffer);

                //update receive buffer index
                _receiveBuffer.flip();

                if (len > 0) {
                    //fire onData event
                    _handler.onData(_receiveBuffer, len);

                    //compact receive buffer
                    if (_receiveBuffer.hasRemaining())
                        _receiveBuffer.compact();
                    else
                        _receiveBuffer.clear();
                } else
                    close(-2, _channel + " broken");
            }
        } catch (Throwable t) {
            if (EventFactory.listened(Event.WARNING))
                EventFactory.fire(Event.WARNING, "channel.read()", t);

            close(-100, t.getMessage());
        }
    }

    /**
     * Runs on write readiness: it advances a pending handshake or drains the staged send buffer
     * under the lock.
     */
    void write() {
        if (_status < 0)
            return;

        _lock.lock();

        try {
            if (sslEngine != null) {
                // 1. if handshake not completed, unwrap it
                if (!handshakeComplete) {
                    // No return here, so a read following in the same selector pass can still make
                    // progress.
                    doHandshake();
                    // next step maybe rx,no need to return
                } else if (_sendBuffer != null) {
                    writeToSSLChannel();
                }
            } else {
                if (_sendBuffer != null)
                    writeToChannel();
            }

        } catch (Throwable t) {
            if (EventFactory.listened(Event.WARNING))
                EventFactory.fire(Event.WARNING, "channel.write()", t);

            close(-100, t.getMessage());
        }

        _lock.unlock();
    }

    /**
     * Flips staged bytes to read mode and writes once; leftovers are compacted back to write mode
     * and keep write interest.
     */
    private void writeToChannel() throws IOException{
        _tx_idle.update();

        _sendBuffer.flip();
        _channel.write(_sendBuffer);
        //compact or clear
        if (_sendBuffer.hasRemaining()) {
            _sendBuffer.compact();
            _key.interestOps(5); //SelectionKey.OP_WRITE | SelectionKey.OP_READ
        } else if (!_data.isEmpty()) {
            _sendBuffer.clear();
            // Refills the emptied buffer from the queue in FIFO order, stopping at the first array
            // that does not fit so queued data stays in order.
            while (!_data.isEmpty() && _data.peek().length <= _sendBuffer.remaining())
                _sendBuffer.put(_data.poll());
            _key.interestOps(5); //SelectionKey.OP_WRITE | SelectionKey.OP_READ
        } else {
            // Nothing is left to send, so the buffer goes back to the pool and write interest is
            // dropped.
            _pool.put(_sendBuffer);
            _sendBuffer = null;
            //remove OP_WRITE and keep OP_READ
            _key.interestOps(1); //SelectionKey.OP_READ
        }
    }

    public SSLEngine getSSLEngine() {
        return sslEngine;
    }


    public void beginHandshake() {
        try {
            // A checked SSLException is rethrown unchecked, so callers see a RuntimeException.
            sslEngine.beginHandshake();
            handshakeComplete = false;
            LOG.info("sslEngine.beginHandshake()");
        } catch (SSLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Performs exactly one step chosen by the engine's current handshake status and relies on
     * later read or write readiness to call it again.
     */
    public void doHandshake() throws IOException {
        // Under the lock, as a send may wrap on the engine from another thread.
        _lock.lock();
        try {
            _tx_idle.update();

            switch (sslEngine.getHandshakeStatus()) {
                case NEED_UNWRAP:
                    int bytesRead = _channel.read(peerNetData);
                    if (bytesRead == -1) {
                        // -1 Normally TCP/IP  Connection closed ,it is raised by the TCP/IP stack
                        throw new EOFException("Connection closed during handshake");
                    }

                    peerNetData.flip();
                    // Handshake records carry no application data, and compact keeps any partial
                    // record for the next call.
                    sslEngine.unwrap(peerNetData, peerAppData); // Data not used during handshake
                    peerNetData.compact();
                    break;

                case NEED_WRAP:
                    netBuffer.clear();
                    // Wrapping an empty source makes the engine emit its next handshake message;
                    // the loop writes until the whole message has been written.
                    var result = sslEngine.wrap(ByteBuffer.allocate(0), netBuffer);
                    if (result.getStatus() == SSLEngineResult.Status.OK) {
                        netBuffer.flip();
                        while (netBuffer.hasRemaining()) {
                            _channel.write(netBuffer);
                        }
                    }
                    break;

                case NEED_TASK:
                    Runnable task;
                    while ((task = sslEngine.getDelegatedTask()) != null) {
                        // Delegated tasks run on the calling thread while the lock is held.
                        task.run();
                    }
                    break;

                case FINISHED:
                case NOT_HANDSHAKING:
                    // Once complete, the next read() unwraps application data instead of calling
                    // back into here.
                    handshakeComplete = true;
                    LOG.info("sslEngine.handshakeComplete");
                    onHandshakeCompleted();
                    break;
            }
        } finally {
            _lock.unlock();
        }
    }

    // Callback method for subclasses to override
    public void onHandshakeCompleted() {
        // Default implementation does nothing
    }

    public boolean isHandshakeComplete() {
        return handshakeComplete;
    }

    // Allocates a larger buffer
    private ByteBuffer enlargeBuffer(ByteBuffer buffer, int sessionProposedCapacity) {
        // Contents are not copied. The session size wins if it is larger, otherwise capacity
        // doubles. Example: 1000 capacity with a session size of 800 gives 2000.
        if (sessionProposedCapacity > buffer.capacity()) {
            buffer = ByteBuffer.allocate(sessionProposedCapacity);
        } else {
            buffer = ByteBuffer.allocate(buffer.capacity() * 2);
        }
        return buffer;
    }

    private void writeToSSLChannel() throws IOException {
        _tx_idle.update();
        _sendBuffer.flip(); // Prepare _sendBuffer for wrapping

        boolean hasRemaining = true;
        // The loop ends after the first successful wrap, so each call sends at most one record;
        // remaining plaintext waits for the next write readiness.
        while (hasRemaining) {
            netBuffer.clear();
            SSLEngineResult result = sslEngine.wrap(_sendBuffer, netBuffer);

            switch (result.getStatus()) {
                case OK:
                    // Data wrapped successfully, send it
                    netBuffer.flip();
                    while (netBuffer.hasRemaining()) {
                        // The encrypted record is written in full before continuing, so records
                        // are never interleaved on the wire.
                        _channel.write(netBuffer);
                    }
                    hasRemaining = false; // No more data to wrap
                    break;
                case BUFFER_UNDERFLOW:
                    throw new SSLException("Buffer underflow during wrap");
                case BUFFER_OVERFLOW:
                    // Handle buffer overflow (enlarge netBuffer if needed)
                    netBuffer = enlargeBuffer(netBuffer, sslEngine.getSession().getPacketBufferSize());
                    break;
                case CLOSED:
                    throw new EOFException("SSL connection closed");
            }
        }

        // Handle remaining data in _sendBuffer
        if (_sendBuffer.hasRemaining()) {
            // Unwrapped plaintext is compacted back to write mode and keeps write interest.
            _sendBuffer.compact();
            _key.interestOps(5); // SelectionKey.OP_WRITE | SelectionKey.OP_READ
        } else if (!_data.isEmpty()) {
            _sendBuffer.clear();
            while (!_data.isEmpty() && _data.peek().length <= _sendBuffer.remaining())
                _sendBuffer.put(_data.poll());
            _key.interestOps(5); // SelectionKey.OP_WRITE | SelectionKey.OP_READ
        } else {
            _pool.put(_sendBuffer);
            _sendBuffer = null;
            _key.interestOps(1); // SelectionKey.OP_READ
        }
    }


    @Override
    public String toString() {
        return "SocketChannelHandler{" +
                "status=" + _status +
                ",channel=" + _channel +
                '}';
    }
}
