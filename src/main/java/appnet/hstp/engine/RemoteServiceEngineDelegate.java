/*
 * Engine delegate for one remote engine reached through a ServiceEndpointCodec at a fixed neighbor
 * address. request(String, ...) sends the call through the codec, which returns a
 * RemoteServiceDescription. It then blocks in that description's getService for up to 30 seconds
 * until the codec supplies the service. isValid reports whether the codec's LTX port status is
 * above zero.
 */
package appnet.hstp.engine;

import appnet.codec.EndpointAddress;
import appnet.hstp.Service;
import appnet.hstp.ServiceHeaders;
import appnet.hstp.ServiceRequest;
import appnet.hstp.ServiceResponse;
import appnet.hstp.ServiceResponseHandler;
import appnet.hstp.USL;
import appnet.hstp.exception.ServiceException;
import appnet.hstp.exception.UnknownServiceProviderException;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class RemoteServiceEngineDelegate implements ServiceEngineDelegate {
    private EndpointAddress _eptAddr;
    private final ReentrantLock _lock = new ReentrantLock();
    private final Condition _cond = _lock.newCondition();
    private final ServiceEndpointCodec _codec;
    private final String _engineId;
    private final String _enginePublicKey;

    public RemoteServiceEngineDelegate(String engineId, String enginePublicKey, ServiceEndpointCodec router, long neighborAddress) {
        _engineId = engineId;
        _enginePublicKey = enginePublicKey;
        _codec = router;
        // The neighbor address is wrapped once and reused for every request through this delegate.
        _eptAddr = new EndpointAddress(neighborAddress);
    }

    @Override
    public boolean isValid() {
        return _codec.getLTXPort().getStatus() > 0;
    }

    @Override
    public ServiceRequestHandlerHolder getServiceRequestHandlerHolder(String path) {
        return null;
    }

    @Override
    public void request(ServiceRequest serviceRequest, ServiceResponse serviceResponse, ServiceResponseMessageHandler serviceResponseMessageHandler) {

    }

    @Override
    public Service request(String serviceActivityId, USL usl, ServiceHeaders reqHeaders, byte[] reqMsg, ServiceResponseHandler onResponse, Object attachment) throws ServiceException {
        if (_eptAddr == null)
            throw new UnknownServiceProviderException(usl);

        // Null request headers go out as ServiceHeaders.EMPTY; an unreachable service surfaces
        // here as the ServiceUnreachableException thrown by getService.
        RemoteServiceDescription description = _codec.request(serviceActivityId, _eptAddr, usl, reqHeaders != null ? reqHeaders : ServiceHeaders.EMPTY, reqMsg, onResponse, attachment);
        return description.getService();
    }

    @Override
    public String getEngineId() {
        // RemoteServiceMap matches on the end of this id when it looks up a codec.
        return _engineId;
    }

    public ServiceEndpointCodec getServiceEndpointCodec() {
        return _codec;
    }
}
