/*
 * Answers service-description requests by running each one as a worker on the supplied thread
 * pool. Both request overloads submit a ServiceRequestWorker. The worker calls the current handler
 * holder, makes sure a response was sent, and reports failures as error codes through a message
 * handler. The holder starts as a DocServiceRequestHandler over the engine and can be replaced
 * through setServiceDescriptionRequestHandler, and every path lookup returns that same holder.
 */
package appnet.hstp.engine;

import appnet.hstp.Service;
import appnet.hstp.ServiceDescriptionRequestHandler;
import appnet.hstp.ServiceEngine;
import appnet.hstp.ServiceHeaders;
import appnet.hstp.ServiceMode;
import appnet.hstp.ServiceRequest;
import appnet.hstp.ServiceResponse;
import appnet.hstp.ServiceResponseHandler;
import appnet.hstp.USL;
import appnet.hstp.exception.ServiceNotFoundException;
import appnet.hstp.exception.ServiceUnauthorizedException;

import java.util.concurrent.ThreadPoolExecutor;

public class DocServiceEngineDelegate implements ServiceEngineDelegate
{
    private final ThreadPoolExecutor _pool; 
    private final String _id;
    private final ServiceEngine _engine;
    private ServiceRequestHandlerHolder _handler;
    

    public DocServiceEngineDelegate(ServiceEngine engine, ThreadPoolExecutor pool, String id)
    {
        _engine = engine;
        _pool = pool;
        _id = id;
        _handler = new ServiceRequestHandlerHolder(new DocServiceRequestHandler(engine),null,ServiceMode.MESSAGE);
    }

    public void setServiceDescriptionRequestHandler(ServiceDescriptionRequestHandler handler)
    {
        // A null handler is ignored, so the existing holder stays in place. The field is simply
        // reassigned, so a worker reads whichever holder is current when it reaches onRequest.
        if (handler!=null)
            _handler = new ServiceRequestHandlerHolder(handler, null, ServiceMode.MESSAGE);
    }
    
    public ServiceDescriptionRequestHandler getServiceDescriptionRequestHandler()
    {
        // The cast holds because each holder assigned in this class wraps a
        // ServiceDescriptionRequestHandler.
        return (ServiceDescriptionRequestHandler)_handler.getServiceRequestHandler();
    }
    
    @Override
    public boolean isValid()
    {
        return true;
    }

    @Override
    public String getEngineId()
    {
        return _id;
    }

    @Override
    public ServiceRequestHandlerHolder getServiceRequestHandlerHolder(String path)
    {
        // The path is not consulted: every path resolves to the one description handler.
        return _handler;
    }

            
    @Override
    public Service request(String serviceActivityId, USL usl, ServiceHeaders headers, byte[] content,ServiceResponseHandler onResponse, Object attachment) throws ServiceNotFoundException
    {        
        // The new request supplies its own local response, and its respond method serves as the
        // message handler, so any error code goes back through the request itself.
        LocalServiceEngineDelegate.ServiceRequestImpl request = new LocalServiceEngineDelegate.ServiceRequestImpl(_engine,_pool,serviceActivityId,onResponse,usl,attachment,headers,content);
        _pool.submit(new ServiceRequestWorker(request, request._localResponse, request::respond));
        // Returns as soon as the worker is queued; the handler runs later on a pool thread.
        return request._service;
    }
    
    @Override
    public void request(ServiceRequest request, ServiceResponse response, ServiceResponseMessageHandler messageHandler) throws ServiceNotFoundException
    {
        _pool.submit(new ServiceRequestWorker(request, response, messageHandler));
    }

    private class ServiceRequestWorker implements Runnable
    {
        ServiceRequest _request;
        ServiceResponse _response;
        ServiceResponseMessageHandler _messageHandler;
        
        ServiceRequestWorker(ServiceRequest request, ServiceResponse response,ServiceResponseMessageHandler messageHandler)
        {
            _request = request;
            _response = response;
            _messageHandler = messageHandler;
        }

        @Override
        public void run()
        {                      
            int code=0;
            String error=null;
            
            try
            {
                _handler.onRequest(_request);
                // If the handler sent nothing, an empty response with null content is sent so the
                // caller still gets a reply.
                if (!_request.isResponded())
                    _request.respond(ServiceHeaders.EMPTY,null);
                if (_response.isAutoClose())
                    _response.close();
            }
            catch(ServiceUnauthorizedException e)
            {
                // Unauthorized failures map to code 252. Any other throwable maps to 250 and is
                // logged with the path and the holder.
                code=252;
                error=e.getMessage();
            }
            catch(Throwable t)
            {
                code=250;
                error=t.getMessage();
                // A throwable can carry a null message, for example a NullPointerException created
                // without one, so toString supplies at least the class name.
                if (error==null)
                    error=t.toString();
                HstpServiceEngine.LOG.error("onRequest({},{})", _request.getUSL().getPath(),_handler, t);
            }
            // The code stays 0 only when the handler path completed. On failure, the response is
            // closed before the error is sent, whether or not it is auto-close.
            if (code!=0)
            {
                _response.close();
                _messageHandler.respond(code,error);
            }
        }
    }
}
