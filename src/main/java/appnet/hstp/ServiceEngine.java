package appnet.hstp;

import appnet.hstp.engine.ServiceEngineEventHandler;
import appnet.hstp.exception.ServiceEngineException;
import appnet.hstp.exception.ServiceException;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * An engine made by ServiceEngineFactory: it serves the services registered in it and calls
 * services by USL, in itself or in the engines it is connected to.
 */
public interface ServiceEngine {

    /**
     * Key of this engine in ServiceEngineFactory; the example reaches it from another engine with
     * this id as the USL domain.
     */
    String getEngineId();

    /**
     * Calls a service; a message call's response getters wait for the reply, a stream call's
     * Service writes and reads the stream at once. The handler, if any, runs once the reply is in.
     */
    Service request(USL usl, ServiceHeaders headers, byte[] content, Object attachment, ServiceResponseHandler handler) throws ServiceException;

    /**
     * Scans "[name@]package[/path]"; a trailing "." keeps to the package itself, "!" excludes,
     * "$" names one class.
     */
    void registerService(String serviceName, String servicePackage) throws ServiceEngineException;

    /**
     * Registers a package text as above, an annotated class, or a handler object under the path.
     */
    void registerService(String serviceName, String servicePath, Object service) throws ServiceEngineException;

    /**
     * Takes the same name and path that were given to registerService.
     */
    Object unregisterService(String serviceName, String servicePath);

    void registerServiceAddress(String serviceAddress) throws ServiceEngineException;

    void unregisterServiceAddress(String serviceAddress) throws ServiceEngineException;

    List<Map<String, Object>> getLocalServicePaths();

    List<Map<String, Object>> getLocalServiceHandlers();

    List<Map<String, Object>> getRemoteServiceMap();

    /**
     * "a/b" or "a.b" reads the nested property b of a.
     */
    Object getProperty(String key);

    /**
     * Sets "a.b" and tells the @ServiceEngineProperty("a.b") methods; returns the old value.
     */
    Object addProperty(String keyPath, Object value) throws Exception;

    void broadcast(USL usl, String message);

    void joinBroadcastGroup(USL target, String key, int audiences, ServiceBroadcastListener listener);

    void quitBroadcastGroup(USL target, String key, ServiceBroadcastListener listener);

    /**
     * Also told when a peer engine connects or leaves, with a null name and domain.
     */
    void addServiceRegisterListener(ServiceRegisterListener listener);

    void setServiceEngineRegisterHandler(ServiceEngineRegisterHandler handler);

    Collection<ServiceDescription> getServiceDescription(String serviceName, String servicePath);

    void setServiceDescription(String serviceName, String servicePath, String description, String requestSchema, String responseSchema);

    void setServiceDescriptionRequestHandler(ServiceDescriptionRequestHandler handler);

    ServiceDescriptionRequestHandler getServiceDescriptionRequestHandler();

    /**
     * A null factory and config give a plain TCP link, as in the example; a config's "name" picks
     * a registered SSLContextFactory.
     */
    void connect(String host, int port, SSLContextFactory sslContextFactory, Map<String, String> sslConfig) throws IOException;

    /**
     * The port must be free; the example finds one with a ServerSocket on port 0.
     */
    void listen(String host, int port, SSLContextFactory sslContextFactory, Map<String, String> sslConfig) throws IOException;

    void setEventListener(ServiceEngineEventHandler listener);

    void stop();
}
