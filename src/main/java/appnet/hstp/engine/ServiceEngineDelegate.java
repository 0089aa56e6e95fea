/*
 * Operations a delegate offers: looking up a handler holder by service name, sending requests, and
 * reporting its engine id and whether it is still usable.
 */
package appnet.hstp.engine;

import appnet.hstp.Service;
import appnet.hstp.ServiceHeaders;
import appnet.hstp.ServiceRequest;
import appnet.hstp.ServiceResponse;
import appnet.hstp.ServiceResponseHandler;
import appnet.hstp.USL;
import appnet.hstp.exception.ServiceException;

public interface ServiceEngineDelegate {

    ServiceRequestHandlerHolder getServiceRequestHandlerHolder(String serviceName);

    Service request(String code, USL usl, ServiceHeaders headers, byte[] message,
                    ServiceResponseHandler responseHandler, Object attachment)
            throws ServiceException;

    void request(ServiceRequest requeststub, ServiceResponse responsePacket, ServiceResponseMessageHandler messageHandler) throws ServiceException;

    String getEngineId();

    /**
     * ServiceEngineDelegatePool.get drops a delegate from its pool the first time this returns
     * false.
     */
    boolean isValid();
}
