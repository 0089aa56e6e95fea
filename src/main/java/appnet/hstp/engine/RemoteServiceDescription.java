/*
 * Pending outbound request that hands its caller the service once the codec knows what kind it is.
 * The caller blocks in getService while another thread calls one of the create methods. That
 * method builds a NoSuchService, RemoteMessageService or RemoteStreamService from the stored
 * request data, stores it in _service and signals the condition. getService throws
 * ServiceUnreachableException if nothing is stored when the wait ends.
 */
package appnet.hstp.engine;

import appnet.codec.EndpointAddress;
import appnet.hstp.Service;
import appnet.hstp.ServiceHeaders;
import appnet.hstp.ServiceResponseHandler;
import appnet.hstp.USL;
import appnet.hstp.exception.ServiceUnreachableException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class RemoteServiceDescription {
    private final ReentrantLock _sLock = new ReentrantLock();
    private final Condition _sCond = _sLock.newCondition();
    private final ServiceEndpointCodec _router;
    private final byte[] _rspAckHead;
    private final int _sessionId;
    private final EndpointAddress _remoteAddress;
    private final USL _usl;
    private final Object _attachment;
    private final ServiceResponseHandler _onResponse;
    private final ServiceHeaders _reqHeaders;
    private final byte[] _reqMsg;
    /**
     * Each create call replaces it; getService returns whichever service is set when its wait
     * ends.
     */
    private RemoteService _service;

    public RemoteServiceDescription(ServiceEndpointCodec router,
                                    int sessionId, EndpointAddress remoteAddress,
                                    byte[] rspAckHead, USL usl,
                                    ServiceHeaders reqHeaders, byte[] reqMsg,
                                    Object attachment, ServiceResponseHandler onResponse) {
        _router = router;
        _sessionId = sessionId;
        _remoteAddress = remoteAddress;
        _rspAckHead = rspAckHead;
        _usl = usl;
        _attachment = attachment;
        _reqHeaders = reqHeaders;
        _reqMsg = reqMsg;
        _onResponse = onResponse;
    }

    /**
     * Waits one time, for at most 30 seconds, unless the service has already arrived.
     */
    public Service getService() throws ServiceUnreachableException {
        try {
            _sLock.lock();
            try {
                // Checked under the lock that the create methods signal under, so a service set
                // earlier skips the wait, and a signal cannot fall between this check and the
                // await.
                if (_service == null)
                    _sCond.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and is kept for the caller, so the result
                // depends only on whether _service was set.
                Thread.currentThread().interrupt();
            }
        } finally {
            _sLock.unlock();
        }

        if (_service == null) {
            throw new ServiceUnreachableException(_usl.toString());
        }
        return _service;
    }

    public void createNoSuchService() {
        // Built only from the request's USL, headers, message and attachment, with no codec,
        // session or handler.
        _service = new NoSuchService(_usl, _reqHeaders, _reqMsg, _attachment);
        _sLock.lock();
        _sCond.signalAll();
        _sLock.unlock();
    }

    public RemoteMessageService createRemoteMessageService() {
        // Also given the codec, session id, acknowledgement head and handler, so its checkCnt can
        // acknowledge and run the handler.
        RemoteMessageService resp = new RemoteMessageService(_router, _sessionId, _rspAckHead, _usl, _reqHeaders, _reqMsg, _attachment, _onResponse);
        _service = resp;
        _sLock.lock();
        _sCond.signalAll();
        _sLock.unlock();
        return resp;
    }

    public RemoteStreamService createRemoteStreamService() {
        // Built like the message service, but also given the remote address.
        RemoteStreamService resp = new RemoteStreamService(_router, _sessionId, _remoteAddress, _rspAckHead, _usl, _reqHeaders, _reqMsg, _attachment, _onResponse);
        _service = resp;
        _sLock.lock();
        _sCond.signalAll();
        _sLock.unlock();
        return resp;
    }
}
