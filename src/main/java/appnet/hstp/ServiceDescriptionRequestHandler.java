package appnet.hstp;

import java.util.Collection;

/**
 * Keeps the service descriptions and answers hstp-doc requests with them.
 */
public interface ServiceDescriptionRequestHandler extends ServiceRequestHandler {

    /**
     * Keyed by service name and path, as ServiceDescription equality is.
     */
    void addServiceDescription(String serviceName, String servicePath, String description, String requestSchema, String responseSchema);

    /**
     * All of the service's descriptions when the path is null or "/".
     */
    Collection<ServiceDescription> getServiceDescriptions(String serviceName, String servicePath);

    void setServiceDescription(String serviceName, String servicePath, String description, String requestSchema, String responseSchema);

    /**
     * Takes the same name and path the description was added with.
     */
    void removeServiceDescription(String serviceName, String servicePath);
}
