/*
 * Keeps a registry of service descriptions and answers each request with a JSON list of the
 * entries matching the request's service name and path. The set is static, so every instance
 * shares one registry. Each method locks the set while it adds, updates, removes or streams
 * entries. onRequest builds one object per match, whose usl joins the service name, this
 * instance's engine id and the stored path.
 */
package appnet.hstp.engine;

import appnet.hstp.ServiceDescription;
import appnet.hstp.ServiceDescriptionRequestHandler;
import appnet.hstp.ServiceEngine;
import appnet.hstp.ServiceRequest;
import appnet.hstp.engine.util.JSON;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class DocServiceRequestHandler implements ServiceDescriptionRequestHandler
{
    /**
     * The wrapper locks single calls only; iteration and streaming still need the explicit lock
     * taken in the methods below.
     */
    static final Set<ServiceDescription> _serviceDescriptions = Collections.synchronizedSet(new HashSet<>());
    
    final ServiceEngine _engine;
    
    DocServiceRequestHandler(ServiceEngine engine)
    {
        _engine=engine;
    }
    
    public ServiceEngine getServiceEngine()
    {
        return _engine;
    }

    @Override
    public void addServiceDescription(String serviceName,  String servicePath, String description, String requestSchema, String responseSchema)
    {
        synchronized(_serviceDescriptions)
        {
            // Whether a repeated name and path is stored twice depends on how ServiceDescription
            // defines equality.
            _serviceDescriptions.add(new ServiceDescription(serviceName,  servicePath, description, requestSchema, responseSchema));
        }
    }

    @Override
    public Collection<ServiceDescription> getServiceDescriptions(String serviceName, String servicePath)
    {
        // A null service name yields an empty list rather than every description.
        if (serviceName!=null)
        {
            // With no path or "/", all descriptions for the service match; otherwise the path must
            // match exactly. The stream runs under the set's lock.
            synchronized(_serviceDescriptions)
            {
                return _serviceDescriptions.stream().filter(d->servicePath==null || servicePath.equals("/") ? d.serviceName.equals(serviceName) : d.serviceName.equals(serviceName) && d.servicePath.equals(servicePath)).collect(Collectors.toList());
            }
        }
        else
            return Collections.emptyList();
    }

    @Override
    public void setServiceDescription(String serviceName,String servicePath,String description,String requestSchema,String responseScheme)
    {
        synchronized(_serviceDescriptions)
        {
            for (ServiceDescription serviceDescription : _serviceDescriptions)
            {
                // The name is compared ignoring case while the path must match exactly; the loop
                // updates only the first match.
                if (serviceDescription.serviceName.equalsIgnoreCase(serviceName) &&
                        serviceDescription.servicePath.equals(servicePath))
                {
                    serviceDescription.description=description;
                    serviceDescription.requestSchema=requestSchema;
                    serviceDescription.responseSchema=responseScheme;
                    break;
                }
            }
        }
    }
    
    @Override
    public void removeServiceDescription(String serviceName,String requestPath)
    {
        synchronized(_serviceDescriptions)
        {
            // The probe carries only the name and path, so an entry is removed only if
            // ServiceDescription equality depends on those fields alone.
            _serviceDescriptions.remove(new ServiceDescription(serviceName,requestPath,null,null,null));
        }
    }

    @Override
    public void onRequest(ServiceRequest request) throws Exception
    {
        request.respond(null,JSON.toJsonBytes(getServiceDescriptions(request.getUSL().getServiceName(),request.getUSL().getPath()).stream().map(m->"{\"usl\":\"hstp://"+m.serviceName+"@"+_engine.getEngineId()+m.servicePath+"\",\"description\":\""+m.description+"\",\"requestSchema\":"+m.requestSchema+",\"responseSchema\":"+m.responseSchema+"}").collect(Collectors.toList())));
    }
}
