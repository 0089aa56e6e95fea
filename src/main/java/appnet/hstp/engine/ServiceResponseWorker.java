/*
 * Wraps one ServiceResponseHandler call as a Runnable holding the engine, service and handler it
 * was built with; run passes the engine and service to onResponse.
 */
package appnet.hstp.engine;

import appnet.hstp.Service;
import appnet.hstp.ServiceEngine;
import appnet.hstp.ServiceResponseHandler;

/**
 * Runs a caller's ServiceResponseHandler on the engine's pool.
 */
public class ServiceResponseWorker implements Runnable {

    private final ServiceEngine _engine;
    private final Service _service;
    private final ServiceResponseHandler _handler;

    public ServiceResponseWorker(ServiceEngine engine, Service service, ServiceResponseHandler handler) {
        _engine = engine;
        _service = service;
        _handler = handler;
    }

    @Override
    public void run() {
        // Any Throwable, Errors included, is logged with the request USL and swallowed, so nothing
        // escapes run into the executing thread.
        try {
            _handler.onResponse(_engine, _service);
        } catch (Throwable t) {
            HstpServiceEngine.LOG.error("onResponse({})", _service.getRequestUSL(), t);
        }
    }
}
