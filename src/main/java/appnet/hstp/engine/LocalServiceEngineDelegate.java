/*
 * Registers request handlers under service paths for one local service and runs incoming requests
 * against them on a shared thread pool, entirely in-process. loadService and
 * parseServiceRequestMapping turn a class or object into bindings: a ServiceRequestHandler is
 * bound directly, and any other object is wrapped once in a ServiceRequestMappingHandler cached
 * per object. request() builds a ServiceRequestImpl, which pairs a caller-side LocalService with a
 * handler-side LocalServiceResponse; each owns a ServiceContent buffer and writes into the
 * other's, forming a two-way pipe. A ServiceRequestWorker looks up the handler when it is built
 * and runs it on the pool. The first response is stored in the LocalService under its lock, which
 * wakes blocked getters and queues any ServiceResponseHandler on the pool.
 */
package appnet.hstp.engine;

import appnet.hstp.Service;
import appnet.hstp.ServiceEngine;
import appnet.hstp.ServiceHeaders;
import appnet.hstp.ServiceMode;
import appnet.hstp.ServiceRegisterListener;
import appnet.hstp.ServiceRequest;
import appnet.hstp.ServiceRequestHandler;
import appnet.hstp.ServiceResponse;
import appnet.hstp.ServiceResponseHandler;
import appnet.hstp.USL;
import appnet.hstp.annotation.ServiceRequestMapping;
import appnet.hstp.exception.ServiceEngineException;
import appnet.hstp.exception.ServiceNotFoundException;
import appnet.hstp.exception.ServiceUnauthorizedException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

public class LocalServiceEngineDelegate implements ServiceEngineDelegate {

    /**
     * Shared by request workers and response callbacks, so handler code and onResponse callbacks
     * both run on pool threads.
     */
    private final ThreadPoolExecutor _pool;
    private final String _id;
    /**
     * Path-to-handler bindings; every lookup, registration and removal in this class goes through
     * it.
     */
    private final ServicePathBindings<ServiceRequestHandlerHolder> _requests;
    private final String _serviceName;
    private final ServiceEngine _engine;

    /**
     * Groups registered paths by handler class name, unwrapping mapping handlers so the user
     * object's class is reported. Two paths /a and /b bound to one class Foo yield a single item
     * {name=Foo, paths=[/a,/b]}. The default groupingBy map is a HashMap, so item order is not
     * defined.
     */
    public List<Map<String, Object>> getRequestMap() {

        Map<String, List<String>> map = _requests.getResources().stream()
            .collect(Collectors.groupingBy(resource -> {
                ServiceRequestHandler handler = resource.getResource().getServiceRequestHandler();
                if (handler instanceof ServiceRequestMappingHandler) {
                    return ((ServiceRequestMappingHandler) handler).getHandler().getClass().getName();
                } else {
                    return handler.getClass().getName();
                }
            }, Collectors.mapping(ServicePathResource::getPath, Collectors.toList())));

        return map.entrySet().stream()
            .map(entry -> {
                Map<String, Object> listItem = new HashMap<>();
                listItem.put("name", entry.getKey());
                listItem.put("paths", entry.getValue());
                return listItem;
            })
            .collect(Collectors.toList());

    }

    /**
     * Lists one path per registered binding, in the order the bindings return them.
     */
    public List<String> getRequestPaths() {
        return _requests.getResources().stream()
            .map(ServicePathResource::getPath)
            .collect(Collectors.toList());
    }

    public LocalServiceEngineDelegate(ServiceEngine engine, String serviceName, ThreadPoolExecutor pool, String id) {
        _engine = engine;
        _serviceName = serviceName;
        _pool = pool;
        _id = id;
        _requests = new ServicePathBindings<>();
    }

    /**
     * A Class key matches only the exact runtime class, not subclasses; a String key matches the
     * fully qualified class name; any other key is compared to the handler with equals. Mapping
     * handlers are unwrapped first, so keys refer to the user object. Returns at the first match.
     */
    public boolean contains(Object key) {
        for (ServicePathResource<ServiceRequestHandlerHolder> mapping : _requests.getResources()) {
            Object handler = mapping.getResource().getServiceRequestHandler();
            if (handler instanceof ServiceRequestMappingHandler) {
                handler = ((ServiceRequestMappingHandler) handler).getHandler();
            }
            if (key instanceof Class) {
                if (handler.getClass().equals(key)) {
                    return true;
                }
            } else if (key instanceof String) {
                if (handler.getClass().getName().equals(key)) {
                    return true;
                }
            } else if (handler.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches keys exactly as contains does, but collects the path of every match; the list is
     * empty when nothing matches.
     */
    public List<String> getPaths(Object key) {
        List<String> paths = new ArrayList<>();
        for (ServicePathResource<ServiceRequestHandlerHolder> mapping : _requests.getResources()) {
            String path = mapping.getPath();
            Object handler = mapping.getResource().getServiceRequestHandler();
            if (handler instanceof ServiceRequestMappingHandler) {
                handler = ((ServiceRequestMappingHandler) handler).getHandler();
            }
            if (key instanceof Class) {
                if (handler.getClass().equals(key)) {
                    paths.add(path);
                }
            } else if (key instanceof String) {
                if (handler.getClass().getName().equals(key)) {
                    paths.add(path);
                }
            } else if (handler.equals(key)) {
                paths.add(path);
            }
        }
        return paths;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public String getEngineId() {
        return _id;
    }

    public void addServiceRequestHandler(ServicePathSpec pathSpec, ServiceRequestHandler handler, ServiceMode serviceMode) {
        // register returns false when the path is taken; the earlier binding stays in place and
        // only a warning is logged.
        boolean success = _requests.register(pathSpec, new ServiceRequestHandlerHolder(handler, null, serviceMode));
        if (!success) {
            ServiceRequestHandler serviceRequestHandler = _requests.find(pathSpec.getFullPath()).getResource().getServiceRequestHandler();
            // The warning names the old handler by full class name and the new one by simple name.
            String className = handler.getClass().getSimpleName();
            String oldClass;
            if (serviceRequestHandler instanceof ServiceRequestMappingHandler) {
                oldClass = ((ServiceRequestMappingHandler) serviceRequestHandler).getHandler().getClass().getName();
            } else {
                oldClass = serviceRequestHandler.getClass().getName();
            }
            HstpServiceEngine.SERVICE_REGISTER_LOG.warn("{}.duplicate({},{},{})", _serviceName, pathSpec.getFullPath(), oldClass, className);
        }
    }

    /**
     * Returns the user object behind the removed binding, unwrapping mapping handlers, or null
     * when nothing was bound there.
     */
    public Object removeServiceRequestHandler(String requestPath) {
        // Prefixing a missing slash makes "x" and "/x" remove the same binding.
        if (requestPath.indexOf("/") != 0) {
            requestPath = "/" + requestPath;
        }
        Object obj = null;
        ServicePathResource<ServiceRequestHandlerHolder> r = _requests.remove(requestPath);
        if (r != null) {
            ServiceRequestHandler handler = r.getResource().getServiceRequestHandler();
            if (handler instanceof ServiceRequestMappingHandler) {
                obj = ((ServiceRequestMappingHandler) handler).getHandler();
            } else {
                obj = handler;
            }
            // The service description is dropped only when a binding was actually removed.
            _engine.getServiceDescriptionRequestHandler().removeServiceDescription(_serviceName, requestPath);
        }
        return obj;
    }

    @Override
    public ServiceRequestHandlerHolder getServiceRequestHandlerHolder(String path) {
        ServicePathResource<ServiceRequestHandlerHolder> res = _requests.find(path);
        return res != null ? res.getResource() : null;
    }

    @Override
    public Service request(String serviceActivityId, USL usl, ServiceHeaders headers, byte[] content, ServiceResponseHandler onResponse, Object attachment) throws ServiceNotFoundException {
        ServiceRequestImpl request = new ServiceRequestImpl(_engine, _pool, serviceActivityId, onResponse, usl, attachment, headers, content);
        _pool.submit(new ServiceRequestWorker(request, request._localResponse, request::respond));
        return request._service;
    }

    @Override
    public void request(ServiceRequest request, ServiceResponse response, ServiceResponseMessageHandler messageHandler) throws ServiceNotFoundException {
        _pool.submit(new ServiceRequestWorker(request, response, messageHandler));
    }

    /**
     * Binds one request to its handler and runs it on the pool; error codes go to the message
     * handler rather than being thrown.
     */
    private class ServiceRequestWorker implements Runnable {

        ServiceRequest _request;
        ServiceResponse _response;
        ServiceRequestHandlerHolder _handler;
        ServiceResponseMessageHandler _messageHandler;

        ServiceRequestWorker(ServiceRequest request, ServiceResponse response, ServiceResponseMessageHandler messageHandler) throws ServiceNotFoundException {
            _request = request;
            _response = response;
            _messageHandler = messageHandler;
            ServicePathResource<ServiceRequestHandlerHolder> res = _requests.find(_request.getUSL().getPath());
            if (res != null) {
                _handler = res.getResource();
            } else {
                USL usl = _request.getUSL();
                // Closing the response before throwing ends any stream a peer may be reading from
                // it.
                _response.close();
                throw new ServiceNotFoundException(usl.toString());
            }
        }

        @Override
        public void run() {
            int code = 0;
            String error = null;
            if (_handler != null) {
                try {
                    _handler.onRequest(_request);
                    // A handler that never responds still produces an empty reply, so getters
                    // blocked on the LocalService wake instead of waiting for their timeout.
                    if (!_request.isResponded()) {
                        _request.respond(ServiceHeaders.EMPTY, null);
                    }
                    // With auto-close off the stream stays open after onRequest returns, and the
                    // handler must close it itself.
                    if (_response.isAutoClose()) {
                        _response.close();
                    }
                } catch (ServiceUnauthorizedException e) {
                    code = 252;
                    error = e.getMessage();
                } catch (Throwable t) {
                    code = 250;
                    error = t.getMessage();
                    if (error == null) {
                        error = t.toString();
                    }
                    HstpServiceEngine.LOG.error("onRequest({},{})", _request.getUSL().getPath(), _handler, t);
                }
            } else {
                code = 253;
                error = "service unavailable";
            }
            // On failure the error code is sent before the stream is closed, so the peer has the
            // code when it sees the end of the stream.
            if (code != 0) {
                _messageHandler.respond(code, error);
                _response.close();
            }
        }
    }

    /**
     * Caller-side view of a local request. The response fields are written once by setResponse
     * under _lock, and the four response getters block on _cond until then. _self holds what the
     * handler writes; _peer is the handler's buffer, wired in by ServiceRequestImpl.
     */
    public static class LocalService implements Service {

        private ServiceHeaders _respHeaders = ServiceHeaders.EMPTY;
        private final ServiceContent _self;
        private ServiceContent _peer;
        byte[] _respMessage;
        USL _usl;
        int _errorCode;
        String _errorMessage;
        boolean _responded;
        private final ReentrantLock _lock;
        private final Condition _cond;
        private final ServiceResponseHandler _onResponse;
        /**
         * Hashtable synchronizes each put and get, so attributes can be touched from the caller
         * and pool threads.
         */
        private final Hashtable<Object, Object> _attributes = new Hashtable<>();
        private final Object _attachment;
        private final byte[] _reqMessage;
        private final ServiceHeaders _reqHeaders;

        LocalService(USL usl,
                     ServiceHeaders reqHeaders, byte[] reqMsg,
                     Object attachment, ServiceResponseHandler onResponse) {
            _usl = usl;
            _reqHeaders = reqHeaders;
            _reqMessage = reqMsg;
            _attachment = attachment;
            _onResponse = onResponse;
            _self = new ServiceContent();
            _lock = new ReentrantLock();
            _cond = _lock.newCondition();
        }

        @Override
        public Object getAttachment() {
            return _attachment;
        }

        public void setAttribute(Object key, Object value) {
            _attributes.put(key, value);
        }

        public Object getAttribute(Object key) {
            return _attributes.get(key);
        }

        /**
         * Headers stay EMPTY rather than null when the responder passes none; every waiter wakes.
         */
        void setResponse(ServiceHeaders headers, byte[] message, int errorCode, String errorMessage) {
            _lock.lock();
            if (headers != null) {
                _respHeaders = headers;
            }
            // Message and error fields are replaced unconditionally, null included; only the
            // headers keep their EMPTY default.
            _respMessage = message;
            _errorCode = errorCode;
            _errorMessage = errorMessage;
            _responded = true;
            _cond.signalAll();
            _lock.unlock();
        }

        @Override
        public ServiceHeaders getResponseHeaders() throws InterruptedException {
            _lock.lock();
            try {
                while (!_responded && _cond.await(30, TimeUnit.MINUTES)) {
                    // woken before the response: wait on
                }
            } finally {
                _lock.unlock();
            }
            return _respHeaders;
        }

        @Override
        public USL getRequestUSL() {
            return _usl;
        }

        @Override
        public ServiceHeaders getRequestHeaders() {
            return _reqHeaders;
        }

        @Override
        public byte[] getRequestMessage() {
            return _reqMessage;
        }

        @Override
        public byte[] getResponseMessage() throws InterruptedException {
            _lock.lock();
            try {
                while (!_responded && _cond.await(30, TimeUnit.MINUTES)) {
                    // woken before the response: wait on
                }
            } finally {
                _lock.unlock();
            }
            return _respMessage;
        }

        /**
         * Waits as getResponseHeaders does; after a timeout with no response the result is 0, the
         * same value a successful response stores.
         */
        public int getErrorCode() throws InterruptedException {
            _lock.lock();
            try {
                while (!_responded && _cond.await(30, TimeUnit.MINUTES)) {
                    // woken before the response: wait on
                }
            } finally {
                _lock.unlock();
            }
            return _errorCode;
        }

        /**
         * Waits as getResponseHeaders does; null is returned both on success and after a timeout.
         */
        public String getErrorMessage() throws InterruptedException {
            _lock.lock();
            try {
                while (!_responded && _cond.await(30, TimeUnit.MINUTES)) {
                    // woken before the response: wait on
                }
            } finally {
                _lock.unlock();
            }
            return _errorMessage;
        }

        /**
         * Writes into the handler's buffer, which the handler reads through
         * LocalServiceResponse.read; -1 once that buffer is closed.
         */
        public int write(byte[] buffer, int off, int len) {
            return _peer.send(buffer, off, len);
        }

        /**
         * Reads what the handler wrote through LocalServiceResponse.write.
         */
        public int read(byte[] buffer, int off, int len) {
            return _self.receive(buffer, off, len);
        }
    }

    /**
     * Handler-side request that owns both ends of the local pipe. _responded lets only the first
     * respond call record a result and queue the callback; later calls change nothing.
     */
    public static class ServiceRequestImpl implements ServiceRequest {

        private final USL _usl;
        private final String _remoteServiceId;
        private final ServiceHeaders _requestHeaders;
        private final byte[] _requestMessage;
        final LocalServiceResponse _localResponse;
        LocalService _service;
        ServiceEngine _engine;
        ThreadPoolExecutor _pool;
        boolean _responded;

        ServiceRequestImpl(ServiceEngine engine, ThreadPoolExecutor pool,
                           String remoteServiceId,
                           ServiceResponseHandler onResponse, USL usl,
                           Object attachment, ServiceHeaders headers, byte[] requestMessage) {
            _engine = engine;
            _pool = pool;
            _remoteServiceId = remoteServiceId;
            _usl = usl;
            _requestHeaders = headers;
            _requestMessage = requestMessage;
            _service = new LocalService(usl, headers, requestMessage, attachment, onResponse);
            _localResponse = new LocalServiceResponse();
            // Cross-wiring: the response writes into the service's buffer, which the caller reads,
            // and the service writes into the response's buffer, which the handler reads.
            _localResponse._peer = _service._self;
            _service._peer = _localResponse._self;
        }

        @Override
        public ServiceHeaders getRequestHeaders() {
            return _requestHeaders;
        }

        @Override
        public byte[] getRequestMessage() {
            // Hands out a copy so the handler cannot alter the array the LocalService exposes; a
            // null body becomes an empty array.
            return _requestMessage != null ? Arrays.copyOf(_requestMessage, _requestMessage.length) : new byte[0];
        }

        @Override
        public USL getUSL() {
            return _usl;
        }

        public String getRequestEngineId() {
            return _remoteServiceId;
        }

        /**
         * Used for worker error codes. The error text is kept only when the system property
         * appnet.hstp.engine.debug parses as true; otherwise the caller sees just the code.
         */
        void respond(int code, String error) {
            if (error != null) {
                boolean debug = false;
                // If reading the property throws, debug stays false and the text is dropped.
                try {
                    debug = Boolean.parseBoolean(System.getProperty("appnet.hstp.engine.debug"));
                } catch (Exception ignore) {

                }
                if (!debug) {
                    error = null;
                }
            }
            // If the handler already responded and then threw, the 250 passed here is ignored,
            // because the earlier response was recorded first.
            if (!_responded) {
                _responded = true;
                _service.setResponse(null, null, code, error);
                if (_service._onResponse != null) {
                    // The callback runs on the pool, not on the responding thread.
                    _pool.submit(new ServiceResponseWorker(_engine, _service, _service._onResponse));
                }
            }
        }

        @Override
        public boolean isResponded() {
            return _responded;
        }

        @Override
        public ServiceResponse respond(ServiceHeaders headers, byte[] message) {
            if (!_responded) {
                _responded = true;
                _service.setResponse(headers, message, 0, null);
                if (_service._onResponse != null) {
                    _pool.submit(new ServiceResponseWorker(_engine, _service, _service._onResponse));
                }
            }
            return _localResponse;
        }

        /**
         * Reads what the caller wrote through LocalService.write.
         */
        public int read(byte[] buffer, int off, int len) {
            return _localResponse.read(buffer, off, len);
        }
    }

    /**
     * One direction of the local pipe, backed by a StreamBuffer created with 8192. _type starts as
     * SC_TYPE_NULL and becomes SC_TYPE_STREAM on the first send or receive; any other type makes
     * both calls return -1.
     */
    public static class ServiceContent {

        boolean _closed;
        int _type = SC_TYPE_NULL;
        StreamBuffer _buffer;

        ServiceContent() {
            _buffer = new StreamBuffer(8192);
        }

        int send(byte[] data, int off, int length) {
            // Sending after close returns -1, and nothing is written.
            if (_closed || (_type != SC_TYPE_NULL && _type != SC_TYPE_STREAM)) {
                return -1;
            }
            _type = SC_TYPE_STREAM;
            return _buffer.write(data, off, length);
        }

        int receive(byte[] data, int offset, int length) {
            // receive does not check _closed, so reads after close are left to the StreamBuffer.
            if (_type != SC_TYPE_NULL && _type != SC_TYPE_STREAM) {
                return -1;
            }
            _type = SC_TYPE_STREAM;
            return _buffer.read(data, offset, length);
        }

        void close() {
            _closed = true;
            if (_buffer != null) {
                _buffer.close();
            }
        }
    }

    /**
     * Handler-side stream: the handler writes to the caller's buffer and reads its own.
     */
    public static class LocalServiceResponse implements ServiceResponse {

        private final Hashtable<Object, Object> _attributes;
        private final ServiceContent _self;
        private ServiceContent _peer;

        public LocalServiceResponse() {
            _attributes = new Hashtable<>();
            _self = new ServiceContent();
        }

        public void setAttribute(Object key, Object value) {
            _attributes.put(key, value);
        }

        public Object getAttribute(Object key) {
            return _attributes.get(key);
        }

        public int write(byte[] data, int offset, int length) {
            return _peer.send(data, offset, length);
        }

        public int read(byte[] data, int offset, int length) {
            return _self.receive(data, offset, length);
        }

        /**
         * Closes both directions, so the caller's reads end and the caller's writes fail with -1.
         */
        @Override
        public void close() {
            _peer.close();
            _self.close();
        }

        /**
         * Defaults to true, so the worker closes the stream as soon as onRequest returns.
         */
        boolean _autoClose = true;

        @Override
        public boolean isAutoClose() {
            return _autoClose;
        }

        /**
         * 默认情况下，为自动关闭
         */
        public void setAutoClose(boolean auto) {
            _autoClose = auto;
        }
    }

    /**
     * Content type markers used by ServiceContent.
     */
    private static final int SC_TYPE_NULL = 0;
    private static final int SC_TYPE_STREAM = 3;

    /**
     * Skips abstract classes and interfaces and returns false for them. It builds one instance per
     * class through the public no-argument constructor (getConstructor finds only public ones) and
     * caches it in serviceClassMap after parsing. A cached instance is parsed again with a
     * throwaway map, so its init methods are not collected twice. Reflection failures become a
     * ServiceEngineException naming the class.
     */
    boolean loadService(Class<?> serviceClass, String servicePath, Map<Object, List<Method>> initMethods, Map<Class<?>, Object> serviceClassMap) throws ServiceEngineException {
        boolean loaded = false;
        int modifiers = serviceClass.getModifiers();
        ServiceRequestMapping annotation = serviceClass.getAnnotation(ServiceRequestMapping.class);
        if (!Modifier.isAbstract(modifiers) && !Modifier.isInterface(modifiers)) {
            try {
                Object obj = serviceClassMap.get(serviceClass);
                if (obj == null) {
                    Constructor<?> constructor = serviceClass.getConstructor();
                    constructor.setAccessible(true);
                    obj = constructor.newInstance();
                    loaded = parseServiceRequestMapping(annotation, servicePath, obj, initMethods);
                    if (loaded) {
                        serviceClassMap.put(serviceClass, obj);
                    }
                } else {
                    loaded = parseServiceRequestMapping(annotation, servicePath, obj, new HashMap<>());
                }
            } catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
                throw new ServiceEngineException(serviceClass.toString(), e);
            }
        }
        return loaded;
    }

    /**
     * Registers a ready-made instance without the per-class cache; serviceObjMap still prevents a
     * second mapping handler for the same object.
     */
    boolean loadService(Object obj, String servicePath, Map<Object, List<Method>> initMethods) throws ServiceEngineException {
        Class<?> c = obj.getClass();
        int modifiers = c.getModifiers();
        boolean loaded = false;
        if (!Modifier.isAbstract(modifiers) && !Modifier.isInterface(modifiers)) {
            ServiceRequestMapping annotation = c.getAnnotation(ServiceRequestMapping.class);
            loaded = parseServiceRequestMapping(annotation, servicePath, obj, initMethods);
        }
        return loaded;
    }

    public void resetServiceRequestMapping() {
        // Clears every binding but leaves serviceObjMap, so reloading a known object publishes its
        // existing mapping handler instead of parsing it again.
        _requests.reset();
    }

    public void removeServiceRequestMapping(Class<?> type) {
        _requests.remove(type);
    }

    /**
     * One mapping handler per user object, keyed by the object's equals and hashCode; every value
     * stored is a ServiceRequestMappingHandler.
     */
    private final Map<Object, ServiceRequestHandler> serviceObjMap = new ConcurrentHashMap<>();

    /**
     * An explicit servicePath wins and gets a leading slash. Otherwise the annotation's value and
     * path are merged into a set, so {"/a"} plus {"/a","/b"} gives two paths, and with neither a
     * single "" path is used. Returns true whenever it does not throw.
     */
    private boolean parseServiceRequestMapping(ServiceRequestMapping annotation,
                                               String servicePath, Object obj,
                                               Map<Object, List<Method>> initMethods) throws ServiceEngineException {

        HashSet<String> paths = new HashSet<>();
        if (servicePath != null) {
            if (!servicePath.startsWith("/")) {
                servicePath = "/" + servicePath;
            }
            paths.add(servicePath);
        } else if (annotation != null) {
            // Annotation paths are not slash-prefixed here, unlike servicePath.
            paths.addAll(Arrays.asList(annotation.value()));
            paths.addAll(Arrays.asList(annotation.path()));
        }
        if (paths.isEmpty()) {
            paths.add("");
        }

        for (String path : paths) {
            if (obj instanceof ServiceRequestHandler handler) {
                HstpServiceEngine.SERVICE_REGISTER_LOG.info("{}\n{}@:\n      {}", handler.getClass().getName(), _serviceName, path);
                // Without an annotation a direct handler is bound in MESSAGE mode.
                ServiceMode mode = annotation != null ? annotation.serviceMode() : ServiceMode.MESSAGE;
                addServiceRequestHandler(new ServicePathSpec(null, path), handler, mode);
            } else {
                ServiceRequestMappingHandler mappingHandler = (ServiceRequestMappingHandler) serviceObjMap.get(obj);
                if (mappingHandler == null) {
                    mappingHandler = new ServiceRequestMappingHandler(_engine, _requests, obj);
                    serviceObjMap.put(obj, mappingHandler);
                    // Init methods are recorded only when the object is first parsed; later paths
                    // just publish the same handler under another path.
                    initMethods.put(obj, mappingHandler.parse(_serviceName, path));
                } else {
                    mappingHandler.publish(_serviceName, path);
                }
            }
            if (obj instanceof ServiceRegisterListener) {
                // Runs once per path, so an object bound under several paths is handed to the
                // engine several times.
                _engine.addServiceRegisterListener((ServiceRegisterListener) obj);
            }
        }
        return true;
    }
}
