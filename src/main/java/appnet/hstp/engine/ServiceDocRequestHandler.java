/*
 * Request handler that holds a handler holder, but whose onRequest returns at once without
 * responding.
 */
package appnet.hstp.engine;

import appnet.hstp.ServiceRequest;
import appnet.hstp.ServiceRequestHandler;

public class ServiceDocRequestHandler implements ServiceRequestHandler {


    private ServiceRequestHandlerHolder holder;

    public ServiceDocRequestHandler(ServiceRequestHandlerHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onRequest(ServiceRequest request) throws Exception {
    }

}
