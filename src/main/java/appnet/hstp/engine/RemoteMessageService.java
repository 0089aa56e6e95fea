/*
 * Client-side holder for the response to one outbound message request: onSyn sizes a
 * RemoteServiceContent, onCnt fills it block by block, and checkCnt, once every block is in,
 * decodes the response arguments into the code, error, content and headers fields. Threads calling
 * the response getters block on the shared lock and condition until checkCnt clears
 * _serviceContent and signals, or until 30 minutes pass. After decoding, checkCnt acknowledges the
 * response through the codec. If a response handler was given, it then runs a
 * ServiceResponseWorker on the endpoint's thread pool.
 */
package appnet.hstp.engine;

import appnet.codec.Arguments;
import appnet.codec.Data;
import appnet.hstp.ServiceHeaders;
import appnet.hstp.ServiceResponseHandler;
import appnet.hstp.USL;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class RemoteMessageService implements RemoteService {
    private final int _sessionId;
    private final USL _usl;
    private final ServiceResponseHandler _onResponse;
    private byte[] _content;
    private ServiceHeaders _headers = ServiceHeaders.EMPTY;
    int _code;
    String _error;
    /**
     * Non-null while the response is still arriving; checkCnt sets it to null, and the getters
     * test that to skip waiting.
     */
    private RemoteServiceContent _serviceContent;
    private final byte[] _rspAckHead;
    private final ServiceEndpointCodec _codec;

    private final ReentrantLock _lock;
    private final Condition _cond;
    private final Object _attachment;
    private final ServiceHeaders _reqHeaders;
    private final byte[] _reqMsg;
    private final Hashtable<Object, Object> _attributes;
    private final ServiceResponseWorker _respWorker;
    private boolean _closed;

    RemoteMessageService(ServiceEndpointCodec codec, int sessionId, byte[] rspAckHead, USL usl, ServiceHeaders reqHeaders, byte[] reqMsg, Object attachment, ServiceResponseHandler onResponse) {
        _attributes = new Hashtable<>();
        _reqHeaders = reqHeaders;
        _reqMsg = reqMsg;
        _attachment = attachment;
        _sessionId = sessionId;
        _codec = codec;
        _rspAckHead = rspAckHead;
        _usl = usl;
        _onResponse = onResponse;
        _serviceContent = new RemoteServiceContent();
        _lock = new ReentrantLock();
        _cond = _lock.newCondition();
        // No worker is built without a handler, so checkCnt then only wakes blocked getters and
        // acknowledges.
        _respWorker = _onResponse == null ? null : new ServiceResponseWorker((HstpServiceEngine) codec.getServiceDirectory(), this, onResponse);
    }

    public int getSessionId() {
        return _sessionId;
    }

    public void setAttribute(Object name, Object value) {
        _attributes.put(name, value);
    }

    public Object getAttribute(Object name) {
        return _attributes.get(name);
    }

    @Override
    public ServiceHeaders getRequestHeaders() {
        return _reqHeaders;
    }


    @Override
    public byte[] getRequestMessage() {
        return _reqMsg;
    }

    @Override
    public Object getAttachment() {
        return _attachment;
    }

    @Override
    public USL getRequestUSL() {
        return _usl;
    }

    @Override
    public ServiceHeaders getResponseHeaders() throws InterruptedException {
        _lock.lock();
        try {
            // Waits once, up to 30 minutes; on timeout the getter returns whatever the field
            // holds, which is ServiceHeaders.EMPTY until a four-item response is decoded.
            if (_serviceContent != null)
                _cond.await(30, TimeUnit.MINUTES);
        } finally {
            _lock.unlock();
        }

        return _headers;
    }

    @Override
    public byte[] getResponseMessage() throws InterruptedException {
        _lock.lock();
        try {
            if (_serviceContent != null)
                _cond.await(30, TimeUnit.MINUTES);
        } finally {
            _lock.unlock();
        }

        return _content;
    }

    public int getErrorCode() throws InterruptedException {
        _lock.lock();
        try {
            // Same single wait as the other getters; if it times out before decoding, the code is
            // still 0.
            if (_serviceContent != null)
                _cond.await(30, TimeUnit.MINUTES);
        } finally {
            _lock.unlock();
        }

        return _code;
    }

    public String getErrorMessage() throws InterruptedException {
        _lock.lock();
        try {
            if (_serviceContent != null)
                _cond.await(30, TimeUnit.MINUTES);
        } finally {
            _lock.unlock();
        }
        return _error;
    }

    /**
     * Returns -1 for any arguments; a message service passes its data whole through the request
     * and response message getters.
     */
    public int write(byte[] data, int offset, int length) {
        return -1;
    }

    public int read(byte[] buffer, int offset, int length) {
        return -1;
    }

    public ServiceResponseHandler getServiceResponseHandler() {
        return _onResponse;
    }

    @Override
    public boolean isClosed() {
        return _closed;
    }

    @Override
    public void checkCnt() {
        // Nothing happens until every announced block has arrived, so this can be called after
        // each onCnt.
        if (_serviceContent.isFull()) {
            try {
                _lock.lock();

                byte[] data = _serviceContent.toBytes();
                Arguments args = Arguments.decode(data, 0);
                int size = args.size();
                // Cases fall through, so a response of n items fills items n-1 down to 0: item 0
                // is the code, 1 the error, 2 the content and 3 the headers. For example, a
                // one-item response from Arguments.encode(254) sets only _code to 254, leaving
                // _content null and _headers EMPTY; a size of 0 or above 4 matches no case and
                // sets nothing.
                switch (size) {
                    case 4:
                        _headers = ServiceHeaders.parse(args.getString(3));
                    case 3:
                        _content = args.getBytes(2);
                    case 2:
                        _error = args.getString(1);
                    case 1:
                        _code = args.getInt(0);
                }
                _serviceContent = null;
                _closed = true;
            } finally {
                // Signalled in finally, so blocked getters wake even if decoding throws; the
                // exception then skips the acknowledgement and worker below.
                _cond.signalAll();
                _lock.unlock();
            }

            // Acknowledgement and hand-off happen after unlocking, so the codec call is not made
            // while the lock is held.
            responseAcknowledge();
            if (_respWorker != null) {
                _codec.getServiceEndpoint().getThreadPoolExecutor().execute(_respWorker);
            }
        }
    }

    @Override
    public void onSyn(int size) {
        _serviceContent.onRspSyn(size);
    }

    @Override
    public void onCnt(Data data) {
        _serviceContent.onCnt(data);
    }

    @Override
    public void responseAcknowledge() {
        // A failed acknowledgement is logged with the USL and not rethrown, so checkCnt still goes
        // on to start the worker.
        try {
            _codec.responseAcknowledge(_rspAckHead);
        } catch (Exception e) {
            HstpServiceEngine.LOG.error("responseAcknowledge({})", _usl, e);
        }
    }

}
