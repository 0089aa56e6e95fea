/*
 * Wraps a ServiceRequestHandler with its service mode and an optional method group. Each request
 * goes either to a mapping handler together with that group, or straight to a plain handler.
 */
package appnet.hstp.engine;

import appnet.hstp.ServiceMode;
import appnet.hstp.ServiceRequest;
import appnet.hstp.ServiceRequestHandler;

public class ServiceRequestHandlerHolder {

	private final ServiceRequestHandler _handler;
	private final ServiceMode _mode;
	private final ServiceRequestMappingHandler.MethodGroup _group;

	public ServiceRequestHandlerHolder(ServiceRequestHandler handler, ServiceRequestMappingHandler.MethodGroup group, ServiceMode mode) {
		this._handler = handler;
		this._group = group;
		// A null mode falls back to ServiceMode.MESSAGE.
		this._mode = mode == null ? ServiceMode.MESSAGE : mode;
	}

	public ServiceMode getServiceMode() {
		return _mode;
	}

	public void onRequest(ServiceRequest request) throws Exception {
		// Only a mapping handler receives the group; for any other handler the group is ignored.
		if (_handler instanceof ServiceRequestMappingHandler) {
			((ServiceRequestMappingHandler) _handler).onRequest(request, this._group);
		} else {
			_handler.onRequest(request);
		}
	}

	public ServiceRequestHandler getServiceRequestHandler() {
		return _handler;
	}

	@Override
	public String toString() {
		return _handler.toString();
	}
}
