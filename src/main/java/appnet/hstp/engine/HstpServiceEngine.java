package appnet.hstp.engine;

import appnet.communicator.Communicator;
import appnet.hstp.SSLContextFactory;
import appnet.hstp.Service;
import appnet.hstp.ServiceBroadcastListener;
import appnet.hstp.ServiceDescription;
import appnet.hstp.ServiceDescriptionRequestHandler;
import appnet.hstp.ServiceEngine;
import appnet.hstp.ServiceEngineConfiguration;
import appnet.hstp.ServiceEngineFactory;
import appnet.hstp.ServiceEngineRegisterHandler;
import appnet.hstp.ServiceHeaders;
import appnet.hstp.ServiceLocation;
import appnet.hstp.ServiceRegisterListener;
import appnet.hstp.ServiceResponseHandler;
import appnet.hstp.ServiceThreadFactory;
import appnet.hstp.USL;
import appnet.hstp.annotation.ServiceEngineProperty;
import appnet.hstp.annotation.ServiceName;
import appnet.hstp.annotation.ServiceRegister;
import appnet.hstp.annotation.ServiceRequestInit;
import appnet.hstp.annotation.ServiceRequestMapping;
import appnet.hstp.annotation.ServiceScan;
import org.reflections.Reflections;
import org.reflections.scanners.Scanners;
import appnet.hstp.engine.util.EngineIdGenerator;
import appnet.hstp.engine.util.JSON;
import appnet.hstp.engine.util.MDNS;
import appnet.hstp.engine.util.crypto.ECIES;
import appnet.hstp.exception.ServiceEngineException;
import appnet.hstp.exception.ServiceException;
import appnet.hstp.exception.ServiceNotFoundException;
import appnet.port.Port;
import appnet.port.PortHandler;
import appnet.port.PortHandlerFactory;
import appnet.util.bytecode.Bytecode;
import appnet.util.crypto.MD5;
import appnet.util.crypto.SHA256;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own ServiceEndpoint and ServiceDirectory: getServiceEndpoint and getServiceDirectory
 * return this, so connection handlers call the register, unregister and resolve methods below on
 * the same object that owns the maps.
 */
public class HstpServiceEngine implements ServiceEngine, ServiceEndpoint, ServiceEngineConsole, ServiceDirectory {

    public final static Logger SERVICE_REGISTER_LOG = LoggerFactory.getLogger("appnet.hstp.ServiceMapping");
    public final static Logger LOG = LoggerFactory.getLogger("appnet.hstp.ServiceEngine");
    /**
     * Property tree keyed by path segment: a value is either a leaf or a nested map, and
     * addProperty creates missing nested maps as ConcurrentHashMap. It starts with the
     * configuration's properties and is read by getProperty, getProperties and the init-method
     * injection in invokeInit.
     */
    final ConcurrentHashMap<String, Object> _engineProperties = new ConcurrentHashMap<>();
    private final Communicator _communicator;
    private final ScheduledThreadPoolExecutor _schedule;
    private final ThreadPoolExecutor _executor;
    private final String _engineId;
    private final String _engineIdSource;
    private final ECIES _ecies;
    /**
     * Local service names that have been announced. announceService adds to it, and
     * registerServiceAddress only maps a domain onto names already here, which is why the
     * constructor scans services before applying the configured addresses.
     */
    private final HashSet<String> _localServiceNames = new HashSet<>();
    /**
     * Domains this engine serves locally, collected by registerServiceAddress; the constructor
     * publishes this set as the providers entry of its discovery text.
     */
    private final HashSet<String> _localServiceDomains = new HashSet<>();
    /**
     * Address rules that name another engine. They are applied to that engine's delegates when it
     * registers services with no domain, and at once to its delegates already connected when the
     * rule is added.
     */
    private final HashSet<ServiceAddress> _serviceAddresses = new HashSet<>();
    private final ServiceEngineConfiguration _configuration;
    /**
     * Remote side of the directory: delegates per codec and per remote endpoint address, plus the
     * per-service specs that selectFromRemote picks from and that request waits on while a resolve
     * is pending.
     */
    private final RemoteServiceMap _remoteServiceMap = new RemoteServiceMap();
    /**
     * Filled by the delegates' loadService during class loading and read by
     * getServiceRequestHandler to find a handler instance by its class.
     */
    private final ConcurrentHashMap<Class<?>, Object> _serviceClassMap = new ConcurrentHashMap<>();
    /**
     * Codecs of links whose remote side reported itself as a service router, keyed by the codec's
     * endpoint address; request asks these first when a service can't be found.
     */
    private final ConcurrentHashMap<Long, ServiceEndpointCodec> _routers = new ConcurrentHashMap<>();
    /**
     * Codecs of connected engines keyed by engine id, filled from both dialled and accepted links;
     * request asks these after the routers, and broadcast uses one of them when the USL names an
     * endpoint.
     */
    private final ConcurrentHashMap<String, ServiceEndpointCodec> _peers = new ConcurrentHashMap<>();
    /**
     * Maps 'service@domain', and 'alias@domain' for aliased rules, to the local service name that
     * handles it. selectFromLocal and the onServiceResolve answers of both link kinds look keys up
     * here; register keeps the first name given for a key.
     */
    private final ConcurrentHashMap<String, String> _localServiceAddresses = new ConcurrentHashMap<>();
    private final ServiceEnginePropertyListenerHolder _propertyListener = new ServiceEnginePropertyListenerHolder();
    private final ServiceRegisterListenerHolder _registerListener = new ServiceRegisterListenerHolder();
    /**
     * Listeners receiving register changes. The event loop and addServiceRegisterListener both
     * hold its monitor while iterating or adding, which keeps iteration of the synchronized set
     * from overlapping an add.
     */
    private final Set<ServiceRegisterListener> _registerListeners = Collections.synchronizedSet(new HashSet<>());
    /**
     * Events wait here until the single event thread takes them, so events queued during
     * construction, before that thread starts, are still delivered in order.
     */
    private final LinkedBlockingQueue<ServiceEngineEvent> _eventQueue = new LinkedBlockingQueue<>();
    private final DocServiceEngineDelegate _docServiceEngineDelegate;
    /**
     * Engine ids whose lock file is held inside this JVM. The set is checked before the file is
     * opened, because a second lock attempt on the same file from the same JVM does not return
     * null the way a lock held by another process does.
     */
    private static final Set<String> LOCKED_ENGINE_IDS = ConcurrentHashMap.newKeySet();
    /**
     * Held from a successful isAppActive until stop or JVM exit; the channel has to stay open,
     * since closing it releases the lock.
     */
    private FileLock appLock;
    private FileChannel appLockChannel;
    private ServiceEngineEventHandler _eventListener;
    /**
     * Finds the configuration for a name. Candidates, in order: a saved dot-file in the working
     * directory, an environment variable, a system property, then a plain file in the working
     * directory. The first non-null candidate is loaded and later ones are not tried; with none,
     * the classpath resource is used, and with no resource a default configuration is returned.
     */
    private static ServiceEngineConfiguration loadServiceEngineConfiguration(String configName)
            throws ServiceEngineException {
        configName = configName == null ? "" : configName.trim();
        String filePath;
        // For the name 'dev' the saved file is '.dev-appnet-hstp-engine.json', the variable
        // 'APPNET_HSTP_ENGINE_CFG-DEV', the property 'appnet.hstp.engine.cfg.dev' and the local
        // file 'dev-appnet-hstp-engine.json'. With no name the prefix is empty and both suffixes
        // are dropped.
        filePath = configName.isEmpty() ? "" : configName + "-";
        String savedFilePath = "." + filePath + "appnet-hstp-engine.json";
        String localFilePath = filePath + "appnet-hstp-engine.json";
        String[] cfgFilePaths = new String[]{
                new File(savedFilePath).exists() ? savedFilePath : null,
                System.getenv("APPNET_HSTP_ENGINE_CFG" + (configName.isEmpty() ? "" : "-" + configName.toUpperCase())),
                System.getProperty("appnet.hstp.engine.cfg" + (configName.isEmpty() ? "" : "." + configName)),
                new File(localFilePath).exists() ? localFilePath : null
        };
        for (String cfgFilePath : cfgFilePaths) {
            if (cfgFilePath != null) {
                // A candidate is first tried as a URL, and any failure while converting, opening
                // or loading it ends the search with this exception. Only when toURL gives null is
                // the candidate read as a plain file path, which then has to exist.
                try {
                    URL url = ServiceEngineConfiguration.toURL(cfgFilePath);
                    if (url != null) {
                        InputStream inputStream = url.openStream();
                        return ServiceEngineConfiguration.load(inputStream);
                    }
                } catch (Exception e) {
                    throw new ServiceEngineException("config file " + cfgFilePath + " not exists");
                }
                File file = new File(cfgFilePath);
                if (!file.exists()) {
                    throw new ServiceEngineException("config file " + cfgFilePath + " not exists");
                }

                return ServiceEngineConfiguration.load(file);
            }
        }
        //load from class paths as recourse file
        InputStream resourceAsStream = ServiceEngineConfiguration.class.getResourceAsStream("/appnet-hstp-engine.json");
        if (resourceAsStream != null) {
            return ServiceEngineConfiguration.load(resourceAsStream); //NOSONAR
        }
        return new ServiceEngineConfiguration();
    }

    /**
     * Configuration, lock, scan and listen failures throw out of here, while gateway and discovery
     * errors are only logged and queued as CONNECT_ERROR events. A null cfg makes the engine load
     * a configuration by configName, with spaces stripped from the name first.
     */
    public HstpServiceEngine( ServiceEngineConfiguration cfg, String configName, String engineIdSeed) throws ServiceEngineException {
        configName = configName != null ? configName.replace(" ", "") : "";
        _configuration = cfg == null ? loadServiceEngineConfiguration(configName) : cfg.duplicate();

        // Looks for scan locations among the callers. Walking the stack from the innermost frame,
        // the first class carrying @ServiceScan adds its value and packages entries, or its own
        // package when both are empty, and the walk stops there. For example, an annotated
        // launcher in package com.example.app with no entries adds com.example.app. Any failure
        // ends this step silently.
        try {
            StackTraceElement[] stackTrace = new Exception().getStackTrace();
            HashSet<String> set = new HashSet<>();
            for (StackTraceElement stackTraceElement : stackTrace) {
                String className = stackTraceElement.getClassName();
                Class<?> aClass;
                try {
                    aClass = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    continue; // a frame of another class loader
                }
                Annotation[] annotations = aClass.getAnnotations();
                for (Annotation annotation : annotations) {
                    if (annotation instanceof ServiceScan) {
                        set.addAll(Arrays.asList(((ServiceScan) annotation).value()));
                        set.addAll(Arrays.asList(((ServiceScan) annotation).packages()));
                        if (set.isEmpty()) {
                            set.add(aClass.getPackage().getName());
                        }
                    }
                }
                if (!set.isEmpty()) {
                    break;
                }
            }
            for (String s : set) {
                _configuration.getServiceScans().add(new ServiceLocation(null, s, null));
            }
        } catch (Exception ignore) {
        }


        // The id source has the form 'user,home,creationMillis,seed'. The creation time is left
        // out when the file system can't report it, and a null seed appears as the text 'null', so
        // each seed gives a different input for the same user.
        String home = System.getProperty("user.home");
        try {
            BasicFileAttributes attrs = Files.readAttributes(Path.of(home), BasicFileAttributes.class);
            FileTime creationTime = attrs.creationTime();
            home = home + "," + creationTime.toMillis();
        } catch (Exception ignore) {
        }
        _engineIdSource = System.getProperty("user.name") + "," + home + "," + engineIdSeed;
        // The key seed is the MD5 of the id source joined with the per-user secret, and the engine
        // id is computed from the resulting public key, so the lock file taken next is tied to
        // this mix of user, home, seed and secret.
        _ecies = ECIES.generate(MD5.digest(_engineIdSource + "," + engineSecret()).getBytes());
        assert _ecies != null;
        _engineId = Long.toString(EngineIdGenerator.id(_ecies.publicKey));
        // Refuses a second engine with the same id while one runs, in this JVM or in another
        // process, before any pool, socket or thread is created.
        if (isAppActive()) {
            throw new ServiceEngineException("Service Engine #" + _engineId + " already started");
        }
        _engineProperties.putAll(_configuration.getProperties());
        // Three threads serve delayed work such as the five-second reconnects scheduled by
        // connect; stop cancels whatever is still pending with shutdownNow.
        _schedule = new ScheduledThreadPoolExecutor(3);
        _executor = ServiceThreadFactory.createThreadPoolExecutor(_engineId);
        _docServiceEngineDelegate = new DocServiceEngineDelegate(this, _executor, _engineId);
        // Must come before the address loop below: registerServiceAddress only maps domains onto
        // service names that this scan has already announced.
        scanServicePackages();
        for (String serviceAddress : _configuration.getServiceAddresses()) {
            registerServiceAddress(serviceAddress);
        }
        _communicator = new Communicator();
        HashSet<InetSocketAddress> hosts = _configuration.getHosts();
        // Each configured host is listened on, using TLS when the host has an SSL config whose
        // name selects a registered SSLContextFactory; a failure here aborts construction.
        for (InetSocketAddress host : hosts) {
            try {
                Map<String, String> sslConfig = _configuration.getHostSSLConfig(host);
                SSLContextFactory factory = null;
                if (sslConfig != null) {
                    String name = sslConfig.get("name");
                    factory = ServiceEngineFactory.getSSLContextFactory(name);
                }
                listen(host, factory, sslConfig);

            } catch (Exception e) {
                throw new ServiceEngineException("listen error", e);
            }
        }

        // Gateways are dialled with reconnect on, so a dropped link is retried. A failure is
        // logged and queued as a CONNECT_ERROR event instead of aborting; if no event listener is
        // set when the event thread takes that event, a listener set later never sees it.
        for (InetSocketAddress peer : _configuration.getGateways()) {
            try {
                Map<String, String> sslConfig = _configuration.getGatewaySSLConfig(peer);
                SSLContextFactory factory = null;
                if (sslConfig != null) {
                    String name = sslConfig.get("name");
                    factory = ServiceEngineFactory.getSSLContextFactory(name);
                }
                connect(peer, true, factory, sslConfig);
            } catch (Exception e) {
                LOG.error("connect({})", peer, e);
                _eventQueue.add(new ServiceEngineEvent.Error(ServiceEngineEvent.CONNECT_ERROR, e.getMessage(), e));
            }
        }
        // The holder of @ServiceRegister methods found by invokeInit joins the listener set, so
        // those methods hear the same register changes as listeners added later.
        _registerListeners.add(_registerListener);
        // Each event goes first to the event listener, on this thread with its errors swallowed.
        // Register and unregister events, and peer connect and disconnect events, are then handed
        // to every register listener as separate executor tasks, so listeners may run concurrently
        // and out of order; peer events reach them with null service and domain. Any exception
        // other than an interrupt or a rejection ends the loop by throwing.
        _eventThread = new Thread(() -> {
            while (true) {
                try {
                    ServiceEngineEvent event = _eventQueue.take();
                    if (_eventListener != null) {
                        try {
                            _eventListener.handleEvent(this, event);
                        } catch (Throwable e) {
                            // a failing event listener must not stop the event loop
                        }
                    }
                    synchronized (_registerListeners) {
                        if ((event.code == ServiceEngineEvent.SERVICE_REGISTER) || (event.code == ServiceEngineEvent.SERVICE_UNREGISTER)) {
                            ServiceEngineEvent.ServiceRegisterEvent se = (ServiceEngineEvent.ServiceRegisterEvent) event;
                            for (ServiceRegisterListener registerListener : _registerListeners) {
                                _executor.submit(() -> {
                                    registerListener.onServiceRegisterChanged(se.service, se.domain, se.engineId, event.code == ServiceEngineEvent.SERVICE_REGISTER);
                                });
                            }
                        } else if (event.code == ServiceEngineEvent.PEER_CONNECTED || event.code == ServiceEngineEvent.PEER_DISCONNECTED) {
                            ServiceEngineEvent.Peer se = (ServiceEngineEvent.Peer) event;
                            for (ServiceRegisterListener registerListener : _registerListeners) {
                                _executor.submit(() -> {
                                    registerListener.onServiceRegisterChanged(null, null, se.engineId, event.code == ServiceEngineEvent.PEER_CONNECTED);
                                });
                            }
                        }
                    }
                } catch (InterruptedException | RejectedExecutionException e) {
                    return; // stopped
                } catch (Exception e) {
                    throw new RuntimeException(e);//NOSONAR
                }
            }
        });
        _eventThread.start();

        try {
            // connect and listen above have normally started the communicator already; this covers
            // an engine with no hosts and no gateways.
            if (!started) {
                start();
            }
            // An extra listener on port 0 takes any free port, without TLS; that port number is
            // what the discovery record advertises, and it is what other engines dial on finding
            // this one.
            ServerSocketChannel channel = this._listen(new InetSocketAddress(0), null, null);
            // The start time travels in the discovery text and decides which of two engines that
            // find each other does the dialing.
            long timestamp = System.currentTimeMillis();
            HashMap<String, Object> map = new HashMap<>();
            map.put("timestamp", timestamp);
            map.put("providers", _localServiceDomains);
            try {
                map.put("port", ((InetSocketAddress) channel.getLocalAddress()).getPort());
            } catch (Exception ignore) {
            }
            // Discovery runs only when the configuration enables it. The callback skips this
            // engine's own record, reads the JSON after the first '{' of the record text,
            // registers each domain the other engine serves, and connects when the other engine
            // started earlier. With engine A at timestamp 100 and B at 200, B sees 100 < 200 and
            // dials A, while A sees that 200 is not below 100 and only registers.
            if (_configuration.getServiceDiscovery()) {
                _mdns = new MDNS("_appnet_hstp_service_engine._tcp.local.", _engineId, ((InetSocketAddress) channel.getLocalAddress()).getPort(), JSON.toJson(map)) {
                    @Override
                    public void onServiceEngineResolved(String engineId, Inet4Address address, int port, String text) {
                        int p;
                        if (!engineId.equalsIgnoreCase(_engineId)) {
                            if (text != null) {
                                if ((p = text.indexOf("{")) > -1) {
                                    try {
                                        HashMap<String, Object> map = JSON.fromJson(text.substring(p), new TypeReference<>() {
                                        });
                                        List<String> providers = (List<String>) map.get("providers");
                                        if (providers != null && !providers.isEmpty()) {
                                            for (String provider : providers) {
                                                registerServiceAddress(provider + ":" + engineId);
                                            }
                                        }
                                        // only the engine started later connects to the earlier one
                                        if ((long) map.get("timestamp") < timestamp) {
                                            // Goes through the synchronized two-argument connect,
                                            // which turns reconnect on, so the discovered engine
                                            // is added to the gateways and redialled after a drop.
                                            connect(address.getHostName(), port, null, null);
                                        }
                                        LOG.info(" onServiceEngineResolved({}, {}, {}}, {}})", engineId, address, port, text);
                                    } catch (Exception e) {
                                        LOG.warn(" onServiceEngineResolved({}, {}, {}, {})", engineId, address, port, text, e);
                                    }
                                }
                            }
                        }
                    }
                };
            }
        } catch (Exception e) {
            LOG.error("start()", e);
            _eventQueue.add(new ServiceEngineEvent.Error(ServiceEngineEvent.CONNECT_ERROR, e.getMessage(), e));
        }
    }

    /**
     * A random secret of this user, made once beside the engine locks and readable by the user
     * alone, so that an engine's key can't be worked out from its user name, home and seed.
     */
    private static synchronized String engineSecret() throws ServiceEngineException {
        Path file = Path.of(System.getProperty("user.home"), ".appnet/hstp/engine/secret");
        try {
            // The file is created on first use only, and later calls read the same bytes back. The
            // static lock keeps two engines built at once in this JVM from both creating it.
            if (Files.notExists(file)) {
                Files.createDirectories(file.getParent());
                byte[] secret = new byte[32];
                new SecureRandom().nextBytes(secret);
                Files.write(Files.createFile(file, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))), secret);
            }
            return Bytecode.toHex(Files.readAllBytes(file));
        } catch (IOException e) {
            throw new ServiceEngineException("engine secret " + file, e);
        }
    }

    /**
     * Returns true when an engine with this id already runs, either in this JVM (its id is in
     * LOCKED_ENGINE_IDS) or in another process (the file lock is taken), and also on any I/O
     * error. Returns false only after locking '<engineId>.lock' in the user's .appnet/hstp/engine
     * directory and adding a shutdown hook. Because success records the id, a second call on the
     * same engine returns true.
     */
    public boolean isAppActive() {
        try {
            File lockDir = new File(System.getProperty("user.home"), ".appnet/hstp/engine/");
            if (!lockDir.exists()) {
                lockDir.mkdirs();
            }
            File file = new File(lockDir, this._engineId + ".lock");
            if (!LOCKED_ENGINE_IDS.add(_engineId)) {
                // an engine of this JVM holds the lock; closing a channel of the file here would release it
                return true;
            }
            appLockChannel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // tryLock gives null when another process holds the lock; the id is then removed again
            // so a later attempt in this JVM can retry.
            appLock = appLockChannel.tryLock();
            if (appLock == null) {
                LOCKED_ENGINE_IDS.remove(_engineId);
                appLockChannel.close();
                // 已经有一个实例在运行
                return true;
            }
            // Releases the lock if the JVM exits without stop; stop releases it directly as well.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    if (appLock != null) {
                        appLock.release();
                        appLockChannel.close();
                    }
                } catch (IOException ignore) {
                }
            }));
            return false;
        } catch (IOException e) {
            LOCKED_ENGINE_IDS.remove(_engineId);
            return true;
        }
    }

    private void loadClass(ServiceLocation location, String className, boolean exclude, Map<String, HashSet<ServiceClass>> includeServiceScanMap, Map<String, HashSet<ServiceClass>> excludeServiceScanMap) {
        try {
            Class<?> c = Class.forName(className);
            ServiceRequestMapping[] annotationsByType = c.getAnnotationsByType(ServiceRequestMapping.class);
            if (annotationsByType.length > 0) {
                String serviceName = location.serviceName == null ? "" : location.serviceName;
                ServiceClass sc = new ServiceClass(location.servicePath, c);
                HashSet<ServiceClass> set = null;
                if (exclude) {
                    HashSet<ServiceClass> includeServiceScan = includeServiceScanMap.get(serviceName);
                    if (includeServiceScan != null) {
                        includeServiceScan.remove(sc);
                    }
                    set = excludeServiceScanMap.computeIfAbsent(serviceName, key -> new HashSet<>());
                } else {
                    HashSet<ServiceClass> excludeServiceScan = excludeServiceScanMap.get(serviceName);
                    if (excludeServiceScan == null || !excludeServiceScan.contains(sc)) {
                        set = includeServiceScanMap.computeIfAbsent(serviceName, key -> new HashSet<>());
                    }
                }
                if (set != null) {
                    set.add(sc);
                }
            } else {
                LOG.error("loadClass({}).invalid()", className);
            }
        } catch (Exception e) {
            LOG.error("loadClass.({})", className, e);
        }
    }

    private void loadPackage(ServiceLocation location, String servicePackage, boolean excluded, Map<String, HashSet<ServiceClass>> includeServiceScanMap, Map<String, HashSet<ServiceClass>> excludeServiceScanMap) {

        // a trailing "." limits the scan to the package itself
        boolean scanSubPackage = true;
        if (servicePackage.endsWith(".")) {
            servicePackage = servicePackage.substring(0, servicePackage.length() - 1);
            scanSubPackage = false;
        }
        Reflections reflections = new Reflections(servicePackage);
        Set<Class<?>> annotated = reflections.get(Scanners.SubTypes.of(Scanners.TypesAnnotated.with(ServiceRequestMapping.class)).asClass());

        if (annotated.isEmpty()) {
            SERVICE_REGISTER_LOG.warn("loadPackage({}).noServiceFound()", servicePackage);
        } else {
            for (Class<?> c : annotated) {
                HashSet<ServiceClass> set = null;
                String serviceName = location.serviceName == null ? "" : location.serviceName;
                ServiceClass sc = new ServiceClass(location.servicePath, c);
                if (excluded && (scanSubPackage || c.getPackageName().equals(servicePackage))) {
                    HashSet<ServiceClass> includeServiceScan = includeServiceScanMap.get(serviceName);
                    if (includeServiceScan != null) {
                        includeServiceScan.remove(sc);
                    }
                    set = excludeServiceScanMap.computeIfAbsent(serviceName, key -> new HashSet<>());
                } else if (excluded) {
                    HashSet<ServiceClass> excludeServiceScan = excludeServiceScanMap.get(serviceName);
                    if (excludeServiceScan == null || !excludeServiceScan.contains(sc)) {
                        set = includeServiceScanMap.computeIfAbsent(serviceName, key -> new HashSet<>());
                    }
                } else if (scanSubPackage || c.getPackageName().equals(servicePackage)) {
                    HashSet<ServiceClass> excludeServiceScan = excludeServiceScanMap.get(serviceName);
                    if (excludeServiceScan == null || !excludeServiceScan.contains(sc)) {
                        set = includeServiceScanMap.computeIfAbsent(serviceName, key -> new HashSet<>());
                    }
                } else {
                    HashSet<ServiceClass> includeServiceScan = includeServiceScanMap.get(serviceName);
                    if (includeServiceScan != null) {
                        includeServiceScan.remove(sc);
                    }
                    set = excludeServiceScanMap.computeIfAbsent(serviceName, key -> new HashSet<>());
                }
                if (set != null) {
                    set.add(sc);
                }
            }
        }
    }

    /**
     * Scan key pairing a class with the request path it is mounted under, which may be null.
     * Equality and hash use both fields, so the same class scanned at two paths counts as two
     * entries and include and exclude match it per path.
     */
    static class ServiceClass {
        public String path;
        public Class<?> type;

        public ServiceClass(String path, Class<?> type) {
            this.path = path;
            this.type = type;
        }

        @Override
        public boolean equals(Object o) {

            if (o instanceof ServiceClass that) {
                return Objects.equals(path, that.path) && Objects.equals(type, that.type);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(path, type);
        }
    }

    void loadService(String serviceName, ServiceClass serviceClass, Map<Object, List<Method>> initMethods) throws ServiceEngineException {
        HashSet<String> set = new HashSet<>();
        Class<?> c = serviceClass.type;
        int modifiers = c.getModifiers();
        if (!Modifier.isAbstract(modifiers) && !Modifier.isInterface(modifiers)) {
            if (!serviceName.isEmpty()) {
                set.add(serviceName);
            } else {
                Annotation[] annotations = c.getAnnotations();
                for (Annotation annotation : annotations) {
                    if (annotation instanceof ServiceName) {
                        set.addAll(Arrays.asList(((ServiceName) annotation).value()));
                        set.addAll(Arrays.asList(((ServiceName) annotation).name()));
                    }
                }
            }
            for (String name : set) {
                LocalServiceEngineDelegate led = _localLedMap.computeIfAbsent(name, key -> {
                    return new LocalServiceEngineDelegate(this, name, _executor, _engineId);
                });
                if (led.loadService(serviceClass.type, serviceClass.path, initMethods, _serviceClassMap)) {
                    announceService(name);
                }
            }
        }
    }

    /**
     * Rebuilds local services from all configured scan locations: request mappings of existing
     * delegates are reset first, every location is sorted into the include and exclude maps, and
     * only then are includes loaded, so an exclusion from any location applies. Init methods found
     * while loading run afterwards on invokeInit's own thread.
     */
    private void scanServicePackages() throws ServiceEngineException {
        for (Map.Entry<String, LocalServiceEngineDelegate> entry : _localLedMap.entrySet()) {
            entry.getValue().resetServiceRequestMapping();
        }
        Map<String, HashSet<ServiceClass>> excludeServiceScanMap = new HashMap<>();
        Map<String, HashSet<ServiceClass>> includeServiceScanMap = new HashMap<>();
        for (ServiceLocation scan : _configuration.getServiceScans()) {
            scanServicePackage(scan, includeServiceScanMap, excludeServiceScanMap);
        }
        Map<Object, List<Method>> initMethods = new HashMap<>();
        for (Map.Entry<String, HashSet<ServiceClass>> entry : includeServiceScanMap.entrySet()) {
            String serviceName = entry.getKey();
            for (ServiceClass serviceClass : entry.getValue()) {
                loadService(serviceName, serviceClass, initMethods);
            }
        }

        invokeInit(initMethods);
    }

    /**
     * Applies one scan location to the running engine without a reset: each excluded class is
     * removed from the delegate of the location's service name, the one named '' when the location
     * has none, and then the included classes are loaded as at start-up.
     */
    private void scanServiceLocation(ServiceLocation scan, Map<Object, List<Method>> initMethods) throws ServiceEngineException {

        Map<String, HashSet<ServiceClass>> includeServiceScanMap = new HashMap<>();
        Map<String, HashSet<ServiceClass>> excludeServiceScanMap = new HashMap<>();
        scanServicePackage(scan, includeServiceScanMap, excludeServiceScanMap);
        for (Map.Entry<String, HashSet<ServiceClass>> entry : excludeServiceScanMap.entrySet()) {
            LocalServiceEngineDelegate delegate = _localLedMap.get(entry.getKey());
            if (delegate != null) {
                for (ServiceClass serviceClass : entry.getValue()) {
                    delegate.removeServiceRequestMapping(serviceClass.type);
                }
            }

        }
        for (Map.Entry<String, HashSet<ServiceClass>> entry : includeServiceScanMap.entrySet()) {
            String serviceName = entry.getKey();
            for (ServiceClass serviceClass : entry.getValue()) {
                loadService(serviceName, serviceClass, initMethods);
            }
        }
    }


    // suffix "!" excludes the location, suffix "$" names a single class instead of a package
    private void scanServicePackage(ServiceLocation scan, Map<String, HashSet<ServiceClass>> includeServiceScanMap, Map<String, HashSet<ServiceClass>> excludeServiceScanMap) {
        // Suffixes are read from the end, '!' first and '$' second, so an excluded class is
        // written 'com.x.Svc$!'; 'com.x.Svc!$' is read as the include of a class literally named
        // 'com.x.Svc!'.
        String servicePackage = scan.servicePackage;
        if (servicePackage.endsWith("!")) {
            servicePackage = servicePackage.substring(0, servicePackage.length() - 1);
            if (servicePackage.endsWith("$")) {
                servicePackage = servicePackage.substring(0, servicePackage.length() - 1);
                loadClass(scan, servicePackage, true, includeServiceScanMap, excludeServiceScanMap);
            } else {
                loadPackage(scan, servicePackage, true, includeServiceScanMap, excludeServiceScanMap);
            }
        } else if (servicePackage.endsWith("$")) {
            servicePackage = servicePackage.substring(0, servicePackage.length() - 1);
            loadClass(scan, servicePackage, false, includeServiceScanMap, excludeServiceScanMap);

        } else {
            loadPackage(scan, servicePackage, false, includeServiceScanMap, excludeServiceScanMap);
        }
    }

    /**
     * Handler objects whose annotated methods were already processed; a handler met again in a
     * later scan is skipped, so its init calls and listener registrations are not repeated.
     */
    private final Set<Object> _serviceObjects = ConcurrentHashMap.newKeySet();

    private void invokeInit(Map<Object, List<Method>> initMethods) {
        new Thread(() -> {
            HashSet<String> propKeys = new HashSet<>();
            HashMap<String, HashMap<Object, List<Method>>> names = new HashMap<>();
            for (Map.Entry<Object, List<Method>> objectMethodEntry : initMethods.entrySet()) {
                Object handler = objectMethodEntry.getKey();
                if (!_serviceObjects.add(handler)) {
                    continue;
                }
                List<Method> values = objectMethodEntry.getValue();
                if (values != null) {
                    for (Method value : values) {
                        if (value.getAnnotation(ServiceRequestInit.class) != null) {
                            try {
                                Annotation[][] annotations = value.getParameterAnnotations();
                                Annotation[] parameterAnnotations = new Annotation[annotations.length];
                                for (int i = 0; i < annotations.length; i++) {
                                    Annotation[] aa = annotations[i];
                                    for (Annotation paramAnnotation : aa) {
                                        if (paramAnnotation instanceof ServiceEngineProperty) {
                                            parameterAnnotations[i] = paramAnnotation;
                                        }
                                    }
                                }
                                Class<?>[] parameterTypes = value.getParameterTypes();
                                if (parameterTypes.length == 0) {
                                    value.setAccessible(true);
                                    value.invoke(handler);
                                } else {
                                    // A ServiceEngine parameter gets this engine; one marked
                                    // @ServiceEngineProperty gets the property at its dotted key
                                    // read as a path, passed as is when assignable, as JSON text
                                    // for a String, or through JSON.convertTo otherwise; any other
                                    // parameter is null. An int parameter for 'db.port' holding an
                                    // Integer is converted, since int.class is not assignable from
                                    // Integer. A missing property leaves null, and for a primitive
                                    // parameter the invoke then fails and is logged.
                                    Object[] parameters = new Object[parameterTypes.length];
                                    for (int i = 0; i < parameterTypes.length; i++) {
                                        Class<?> type = parameterTypes[i];
                                        if (type.equals(ServiceEngine.class)) {
                                            parameters[i] = HstpServiceEngine.this;
                                        } else if (parameterAnnotations[i] instanceof ServiceEngineProperty) {
                                            String pk = ((ServiceEngineProperty) parameterAnnotations[i]).value();
                                            Object obj = getProperty(pk.replace(".", "/"));
                                            if (obj != null) {
                                                if (type.isAssignableFrom(obj.getClass())) {
                                                    parameters[i] = obj;
                                                } else if (type.equals(String.class)) {
                                                    parameters[i] = JSON.toJson(obj);
                                                } else {
                                                    parameters[i] = JSON.convertTo(obj, type);
                                                }
                                            }
                                        }
                                    }
                                    value.setAccessible(true);
                                    value.invoke(handler, parameters);
                                }
                            } catch (Exception e) {
                                LOG.error("{}.ServiceRequestInit", value, e);
                            }
                        }
                        ServiceEngineProperty annotation = value.getAnnotation(ServiceEngineProperty.class);
                        if (annotation != null) {
                            try {
                                String propKey = annotation.value();
                                propKeys.add(propKey);
                                _propertyListener.addListener(propKey, handler, value);
                            } catch (Exception e) {
                                LOG.error("{}.ServiceEngineProperty", value, e);
                            }
                        }

                        ServiceRegister regA = value.getAnnotation(ServiceRegister.class);
                        if (regA != null) {
                            try {
                                HashSet<String> set = new HashSet<>();
                                set.addAll(Arrays.asList(regA.address()));
                                set.addAll(Arrays.asList(regA.value()));
                                // With no addresses given, the method listens on the wildcard
                                // '*@*:*'.
                                if (set.isEmpty()) {
                                    set.add("*@*:*");
                                }
                                for (String s : set) {
                                    try {
                                        _registerListener.addListener(s, handler, value);
                                    } catch (ServiceEngineException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            } catch (Exception e) {
                                LOG.error("{}.ServiceRegister", value, e);
                            }
                        }
                        ServiceName nameA = value.getAnnotation(ServiceName.class);
                        if (nameA != null) {
                            HashSet<String> set = new HashSet<>();
                            set.addAll(Arrays.asList(nameA.value()));
                            set.addAll(Arrays.asList(nameA.name()));
                            for (String s : set) {
                                HashMap<Object, List<Method>> objectMap = names.computeIfAbsent(s, key -> new HashMap<>());
                                List<Method> methods = objectMap.computeIfAbsent(handler, key -> new ArrayList<>());
                                methods.add(value);
                            }
                        }
                    }
                }
            }
            for (String propKey : propKeys) {
                // listener keys are dotted, as addProperty takes them; getProperty walks "/"
                Object property = getProperty(propKey.replace(".", "/"));
                if (property != null) {
                    try {
                        if (propKey.endsWith("/*")) {
                            continue;
                        }
                        _propertyListener.fire(propKey, property, null);
                    } catch (Exception e) {
                        LOG.error("PropertyListener.fire({},{})", propKey, property, e);
                    }
                }
            }
            // For each announced local service, every @ServiceName method listing that name is
            // called with the name in each String parameter and null in the others.
            for (String localServiceName : _localServiceNames) {
                HashMap<Object, List<Method>> objectMap = names.get(localServiceName);
                if (objectMap != null) {
                    for (Map.Entry<Object, List<Method>> entry : objectMap.entrySet()) {
                        for (Method method : entry.getValue()) {
                            try {
                                Class<?>[] parameterTypes = method.getParameterTypes();
                                Object[] parameters = new Object[parameterTypes.length];
                                for (int i = 0; i < parameterTypes.length; i++) {
                                    if (parameterTypes[i].equals(String.class)) {
                                        parameters[i] = localServiceName;
                                    }
                                }
                                method.invoke(entry.getKey(), parameters);
                            } catch (Exception e) {
                                LOG.error("{}.ServiceName", method, e);
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Records an address rule. A domain that parses as a number is refused, since numeric
     * providers stand for engine ids in selectFromLocal; a null domain gets past that check,
     * because parseLong throws for null too, and is only warned about. A rule for this engine adds
     * the domain to the served set and maps 'name@domain', plus 'alias@domain' when aliased, for
     * each matching announced service, while a '*' domain maps nothing. A rule for another engine
     * is kept and applied at once to that engine's connected delegates.
     */
    @Override
    public void registerServiceAddress(String serviceAddress) throws ServiceEngineException {
        ServiceAddress route = ServiceAddress.parse(serviceAddress);
        String domainName = route.serviceDomain;
        try {
            Long.parseLong(domainName);
            LOG.error("route.register({}).throw(domain name can't be a number)", domainName);
            return;
        } catch (Exception ignore) {
        }
        if (domainName == null) {
            LOG.warn("localServiceAddress.invalid({})", serviceAddress);
        } else {
            if (route.engineId == null || route.engineId.equals(_engineId)) {
                if (!"*".equals(domainName)) {
                    _localServiceDomains.add(domainName);
                    for (String localServiceName : _localServiceNames) {
                        if (route.equalServiceName(localServiceName)) {
                            String key = localServiceName + "@" + domainName;
                            _localServiceAddresses.put(key, localServiceName);
                            LOG.info("ServiceAddress.localRegister({})", key);
                            if (route.serviceAlias != null) {
                                key = route.serviceAlias + "@" + domainName;
                                _localServiceAddresses.put(key, localServiceName);
                                LOG.info("ServiceAddressAlias.localRegister({})", key);
                            }
                        }
                    }
                }
            } else {
                _serviceAddresses.add(route);
                for (ConcurrentHashMap<Long, RemoteServiceEngineDelegate> value : _remoteServiceMap.getRemoteServiceEngineDelegates()) {
                    value.forEach((remoteKey, delegate) -> {
                        long remoteEptAddress = remoteKey;
                        String engineId = delegate.getEngineId();
                        if (route.equalsEngineId(engineId)) {
                            register(route.serviceName, route.serviceDomain, remoteEptAddress, engineId, delegate);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void unregisterServiceAddress(String serviceAddress) throws ServiceEngineException {
        ServiceAddress route = ServiceAddress.parse(serviceAddress);
        String serviceName = route.serviceName;
        String domainName = route.serviceDomain;
        if ("*".equals(domainName)) {
            return;
        }
        if (route.engineId != null && !route.engineId.equals(_engineId)) {
            _serviceAddresses.remove(route);
        } else {
            if (route.serviceName == null) {
                _localServiceAddresses.remove(domainName);
                domainName = "*@" + domainName;
            } else {
                domainName = Objects.requireNonNullElse(route.serviceAlias, serviceName) + "@" + domainName;
                // registered under its name as well as its alias
                _localServiceAddresses.remove(serviceName + "@" + route.serviceDomain);
            }
            _localServiceAddresses.remove(domainName);
            LOG.info("local.service.unregister({},{})", serviceName, domainName);
        }
    }

    public void registerService(String serviceName, String servicePackage) throws ServiceEngineException {
        String[] split = servicePackage.split("@");
        String packageName = null;
        if (split.length == 1) {
            packageName = split[0];
        } else if (split.length == 2) {
            serviceName = split[0];
            packageName = split[1];
        }
        if (packageName != null) {
            String servicePath = null;
            int i;
            if ((i = packageName.indexOf("/")) > -1) {
                servicePath = packageName.substring(i);
                packageName = packageName.substring(0, i);
            }
            Map<Object, List<Method>> initMethods = new HashMap<>();
            scanServiceLocation(new ServiceLocation(serviceName, packageName, servicePath), initMethods);
            invokeInit(initMethods);
        } else {
            throw new IllegalArgumentException("serviceScan(" + servicePackage + ")");
        }
    }

    @Override
    public void registerService(String serviceName, String servicePath, Object serviceScan) throws ServiceEngineException {
        Map<Object, List<Method>> initMethods = new HashMap<>();
        if (serviceScan instanceof String) {
            ServiceLocation serviceLocation = new ServiceLocation(serviceName, (String) serviceScan, servicePath);
            scanServiceLocation(serviceLocation, initMethods);
        } else if (serviceScan instanceof Class) {
            serviceName = serviceName == null ? "" : serviceName.replace(" ", "");
            loadService(serviceName, new ServiceClass(servicePath, (Class) serviceScan), initMethods);
        } else {
            if (serviceName == null || (serviceName = serviceName.replace(" ", "")).isEmpty()) {
                throw new ServiceEngineException("invalid serviceName");
            }
            String finalServiceName = serviceName;
            LocalServiceEngineDelegate led = _localLedMap.computeIfAbsent(serviceName, key -> {
                return new LocalServiceEngineDelegate(this, finalServiceName, _executor, _engineId);
            });
            if (led.loadService(serviceScan, servicePath, initMethods)) {
                announceService(serviceName);
            }
        }
        invokeInit(initMethods);
    }

    /**
     * Returns what the named delegate returns for removing the handler at the path, or null for a
     * null or unknown name. The name stays among the announced services.
     */
    @Override
    public Object unregisterService(String serviceName, String servicePath) {
        if (serviceName != null) {
            LocalServiceEngineDelegate led = _localLedMap.get(serviceName);
            if (led != null) {
                return led.removeServiceRequestHandler(servicePath);
            }
        }
        return null;
    }


    @Override
    public ServiceEngineDelegate getDocServiceEngineDelegate() {
        return _docServiceEngineDelegate;
    }


    /**
     * A local delegate with the 'hstp-doc' protocol is served by the doc delegate instead. If
     * nothing is found and the policy allows remote services, routers are asked to resolve the
     * name and then peers; each step runs waitingForResolve on the executor and waits up to one
     * minute for it, and on a true result only remote delegates are tried. The caller can thus
     * block for up to two minutes before ServiceNotFoundException.
     */
    public Service request(USL usl, ServiceHeaders headers, byte[] content, Object attachment, ServiceResponseHandler handler) throws ServiceException {

        ServiceEngineDelegate sed = select(usl);
        if (sed != null) {
            if (sed instanceof LocalServiceEngineDelegate && usl.getProtocol().equalsIgnoreCase("hstp-doc")) {
                return _docServiceEngineDelegate.request(_engineId, usl, headers, content, handler, attachment);
            } else {
                return sed.request(_engineId, usl, headers, content, handler, attachment);
            }
        }
        // localOnly, or remote services turned off, means nothing outside this engine is asked.
        if (_configuration.getServiceSelectionPolicy().localOnly() || !_configuration.getServiceSelectionPolicy().remoteEnable()) {
            throw new ServiceNotFoundException(usl.toString());
        }

        if (_configuration.getServiceSelectionPolicy().routerResolve() && !_routers.isEmpty()) {
            // The resolve callback sends the request to every router; a failing codec is logged
            // and the others are still asked.
            Future<Boolean> submit = this._executor.submit(()->_remoteServiceMap.waitingForResolve(usl.getServiceName(), usl.getDomainName(), () -> {
                for (ServiceEndpointCodec codec : _routers.values()) {
                    try {
                        codec.resolve(usl.getDomainName(), usl.getServiceName());
                    } catch (Exception ignore) {
                        LOG.error("router.resolve({})", usl);
                    }
                }
            }));
            try {
                Boolean b = submit.get(1, TimeUnit.MINUTES);
                if(b) {
                    sed = selectFromRemote(usl.getServiceName(), usl.getDomainName());
                    if(sed!=null) {
                        return sed.request(_engineId, usl, headers, content, handler, attachment);
                    }
                }
            }catch (Exception ignore){
                LOG.error("router.resolve.request({})", usl, ignore);
            }
        }

        if (_configuration.getServiceSelectionPolicy().peerResolve() && !_peers.isEmpty()) {
            Future<Boolean> submit = this._executor.submit(()->_remoteServiceMap.waitingForResolve(usl.getServiceName(), usl.getDomainName(), () -> {
                for (ServiceEndpointCodec codec : _peers.values()) {
                    try {
                        codec.resolve(usl.getDomainName(), usl.getServiceName());
                    } catch (Exception ignore) {
                        LOG.error("peer.resolve({})", usl);
                    }
                }
            }));
            try {
                Boolean b = submit.get(1, TimeUnit.MINUTES);
                if(b) {
                    sed = selectFromRemote(usl.getServiceName(), usl.getDomainName());
                    if(sed!=null) {
                        return sed.request(_engineId, usl, headers, content, handler, attachment);
                    }
                }
            }catch (Exception ignore){
                LOG.error("peer.resolve.request({})", usl, ignore);
            }
        }
        throw new ServiceNotFoundException(usl.toString());

    }

    /**
     * Copies only the top-level entries, so nested property maps appear as map values rather than
     * flattened keys.
     */
    public Properties getProperties() {
        Properties properties = new Properties();
        properties.putAll(_engineProperties);
        return properties;
    }

    /**
     * Walks the tree one segment at a time, splitting on '/' or '.', and returns the value at the
     * last segment, or null as soon as a segment is missing. With db mapped to a map holding port
     * 5432, both 'db/port' and 'db.port' give 5432 and 'db/host' gives null.
     */
    @Override
    public Object getProperty(String key) {
        Map<String, Object> parent = _engineProperties;
        String[] split = key.trim().split("[/.]");
        for (int i = 0; i < split.length; i++) {
            key = split[i];
            Object value = parent.get(key);
            if (value == null || i == split.length - 1) {
                return value;
            }
            if (value instanceof Map) {
                parent = (Map<String, Object>) value;
            }
        }
        return null;
    }

    /**
     * Sets, replaces or, for a null value, removes the leaf at a dotted path, creating missing
     * maps only when setting; a path through a non-map value changes nothing and gives null.
     * Listeners fire on removal and on a verified change, with new and previous values; an
     * unverified change is stored silently and an equal value changes nothing. Setting 'db.port'
     * to 5433 over 5432 fires ('db.port', 5433, 5432) and returns 5432.
     */
    public Object addProperty(String keyPath, Object value) throws Exception {
        Map<String, Object> parent = _engineProperties;
        String[] split = keyPath.trim().split("\\.");
        int i = 0;
        while (i < (split.length - 1)) {
            String key = split[i++];
            Object old = parent.get(key);
            if (old == null) {
                if (value == null) {
                    return null;
                }
                Map<String, Object> node = new ConcurrentHashMap<>();
                parent.put(key, node);
                parent = node;
            } else {
                if (old instanceof Map) {
                    parent = (Map) old;
                } else {
                    return null;
                }
            }
        }
        String key = split[i];
        Object old;
        if (value == null) {
            old = parent.remove(key);
            if (old != null) {
                _propertyListener.fire(keyPath, null, old);
            }
        } else if (!value.equals(old = parent.get(key))) {
            if (_propertyListener.verify(keyPath, value)) {
                _propertyListener.fire(keyPath, value, parent.put(key, value));
            } else {
                parent.put(key, value); // nobody listens to it
            }
        }
        return old;
    }

    private final ServiceBroadcastListenerHolder _serviceBroadcastListenerHolder = new ServiceBroadcastListenerHolder();

    /**
     * Does nothing when no group key is known for the USL's service address. Local listeners are
     * fired first with event code 2 and the SHA256 of the hashed group key followed by the
     * message; '.local' domains stop there. With an endpoint in the USL only that peer's codec is
     * used, and nothing is sent when it is not connected; otherwise every remote codec is used.
     * For '.peer' domains, codecs with a non-zero endpoint address are skipped.
     */
    public void broadcast(USL usl, String message) {
        String groupKey = _serviceBroadcastListenerHolder.getGroupKey(usl.getServiceAddress());
        if (groupKey == null) {
            return;
        }
        _serviceBroadcastListenerHolder.fire(2, _engineId, usl, SHA256.digest(SHA256.digest(groupKey) + message), 0, message);
        String domainName = usl.getDomainName();
        if (domainName.endsWith(".local")) {
            return;
        }
        String endpoint = usl.getEndpoint();
        if (endpoint != null) {

            ServiceEndpointCodec codec = _peers.get(endpoint);
            if (codec == null) {
                return;
            }
            if (domainName.endsWith(".peer") && codec.getEndpointAddress().getAddress() != 0) {
                return;
            }
            codec.broadcast(_engineId, usl.toString(), groupKey, message);
        } else {
            Enumeration<ServiceEndpointCodec> remoteServiceEndpointCodec = _remoteServiceMap.getRemoteServiceEndpointCodecs();
            while (remoteServiceEndpointCodec.hasMoreElements()) {
                ServiceEndpointCodec codec = remoteServiceEndpointCodec.nextElement();
                if (domainName.endsWith(".peer") && codec.getEndpointAddress().getAddress() != 0) {
                    continue;
                }
                codec.broadcast(_engineId, usl.toString(), groupKey, message);
            }

        }
    }

    public void joinBroadcastGroup(USL target, String key, int audiences, ServiceBroadcastListener listener) {

        _serviceBroadcastListenerHolder.addListener(target.getServiceAddress(), key, audiences, listener);
    }

    public void quitBroadcastGroup(USL target, String key, ServiceBroadcastListener listener) {
        _serviceBroadcastListenerHolder.removeListener(target, key, listener);
    }


    /**
     * Adds a listener and, only when it is new, replays current state to it as registered calls on
     * the caller's thread: each local service with this engine's id as domain, each local address
     * key, and each remote service key with every engine serving it. An exception from the
     * listener ends the replay silently.
     */
    @Override
    public void addServiceRegisterListener(ServiceRegisterListener listener) {
        synchronized (_registerListeners) {
            if (listener != null && _registerListeners.add(listener)) {
                HashSet<ServiceAddress> routes = new HashSet<>();
                String engineId = getEngineId();
                for (String s : _localLedMap.keySet()) {
                    routes.add(new ServiceAddress(engineId, engineId, s, null));
                }
                for (String s : _localServiceAddresses.keySet()) {
                    try {
                        routes.add(ServiceAddress.parse(s + ":" + engineId));
                    } catch (Exception ignore) {
                    }
                }
                for (Map.Entry<String, ServiceVersionSpec> entry : _remoteServiceMap.getServiceVersionSpecs()) {
                    for (RemoteServiceEngineDelegate r : entry.getValue().getRemoteServiceEngineDelegates()) {
                        try {
                            routes.add(ServiceAddress.parse(entry.getKey() + ":" + r.getEngineId()));
                        } catch (Exception ignore) {
                        }
                    }
                }
                try {
                    for (ServiceAddress route : routes) {
                        listener.onServiceRegisterChanged(route.serviceName, route.serviceDomain, route.engineId, true);
                    }
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Tasks already submitted to the executor for this listener still run after removal.
     */
    public boolean removeServiceRegisterListener(ServiceRegisterListener listener) {
        return _registerListeners.remove(listener);
    }

    /**
     * Dialled links by the text of the address; connect reuses an entry while its status is not
     * negative.
     */
    private final ConcurrentHashMap<String, Port> _connectedEptPorts = new ConcurrentHashMap<>();
    private ServiceEngineRegisterHandler _serviceEngineRegisterHandler;

    public void setServiceEngineRegisterHandler(ServiceEngineRegisterHandler handler) {
        _serviceEngineRegisterHandler = handler;
    }

    @Override
    public synchronized void connect(String host, int port, SSLContextFactory sslContextFactory, Map<String, String> sslConfig) throws IOException {
        InetSocketAddress busAddress = new InetSocketAddress(host, port);
        connect(busAddress, true, sslContextFactory, sslConfig);
    }

    /**
     * Dials an address unless a live port to it exists, a negative status counting as dead. With
     * reconnect on, the address is added to the gateways, and an event code below -1 on the link
     * queues a peer-disconnected event and schedules the same connect five seconds later.
     */
    public void connect(InetSocketAddress address, boolean reconnect, SSLContextFactory sslContextFactory, Map<String, String> sslConfig) throws IOException {
        if (!started) {
            start();
        }
        if (reconnect) {
            getConfiguration().getGateways().add(address);
        }
        Port eptPort = _connectedEptPorts.get(address.toString());
        if (eptPort == null || eptPort.getStatus() < 0) {
            SSLContext sslContext = sslContextFactory != null ? sslContextFactory.createSSLContext(sslConfig, true) : null;
            eptPort = _communicator.connect(address, new PortHandlerFactory() {
                @Override
                public SSLEngine createSSLEngine(boolean isClient) {
                    return sslContext != null ? sslContextFactory.createSSLEngine(sslContext, isClient) : null;
                }

                @Override
                public PortHandler createLTXPortHandler(Port ltxPort) {
                    return new ServiceEndpointPortHandler(HstpServiceEngine.this, ltxPort) {
                        @Override
                        public String onServiceResolve(String serviceName, String provider) {
                            return _localServiceAddresses.containsKey(serviceName + "@" + provider) ? _engineId : null;
                        }

                        @Override
                        public void onBroadcast(int event, String engineId, String group, String message) {
                            try {
                                String hash = "";
                                // Broadcasts arriving over a router link are fired with audience
                                // code 4, the others with 2.
                                _serviceBroadcastListenerHolder.fire(event, engineId, USL.create(group), hash, _routers.containsKey(getServiceEndpointCodec().getEndpointAddress().getAddress()) ? 4 : 2, message);
                            } catch (Exception ignore) {
                            }
                        }

                        @Override
                        public void onRegistered() {
                            // Once the remote side has registered, every announced local service
                            // is sent to it, and its codec is filed as a router by endpoint
                            // address or as a peer by engine id, according to the type it
                            // reported; other types are filed as neither.
                            String engineId = getEngineId();
                            _eventQueue.add(ServiceEngineEvent.Peer.connected(engineId));
                            announceService(getServiceEndpointCodec());

                            ServiceEndpointCodec codec = getServiceEndpointCodec();
                            if (getPeerType() == PEER_TYPE_SERVICE_ROUTER) {
                                _routers.put(codec.getEndpointAddress().getAddress(), codec);
                            } else if (getPeerType() == PEER_TYPE_SERVICE_ENGINE) {
                                _peers.put(engineId, codec);
                            }
                        }

                        @Override
                        public void onEvent(int code, String msg) {
                            super.onEvent(code, msg);
                            LOG.info("onServiceEndpointPortHandlerEvent({},{})", code, msg);
                            if (code < -1) {

                                try {
                                    String engineId = getEngineId();
                                    if (engineId != null) {
                                        _eventQueue.add(ServiceEngineEvent.Peer.disconnected(getEngineId()));
                                    }
                                } catch (Exception ignore) {

                                }
                                if (reconnect) {
                                    _schedule.schedule(() -> {
                                        try {
                                            connect(address, reconnect, sslContextFactory, sslConfig);
                                        } catch (IOException e) {
                                            LOG.error("connect({})", address, e);
                                        }
                                    }, 5, TimeUnit.SECONDS);
                                }
                            }
                        }
                    };
                }
            });


            _connectedEptPorts.put(address.toString(), eptPort);
            _configuration.getGateways().add(address);
        }
    }

    private final ConcurrentHashMap<InetSocketAddress, ServerSocketChannel> _listenedServerSocketChannels = new ConcurrentHashMap<>();

    /**
     * Unlike the InetSocketAddress overload, this neither starts the communicator nor adds the
     * address to the configured hosts; a null host binds every interface.
     */
    @Override
    public void listen(String host, int port, SSLContextFactory sslContextFactory, Map<String, String> sslConfig) throws IOException {
        InetSocketAddress address = host == null ? new InetSocketAddress(port) : new InetSocketAddress(host, port);
        _listenedServerSocketChannels.put(address, _listen(address, sslContextFactory, sslConfig));
    }

    /**
     * Accepted links by the engine id the remote side registered with; a later registration with
     * the same id replaces the entry.
     */
    private final ConcurrentHashMap<String, Port> _acceptedEptPorts = new ConcurrentHashMap<>();

    /**
     * Opens a listening channel whose accepted links use a server-side TLS context when a factory
     * is given. Each accepted link, once registered, is stored by engine id, queued as a connected
     * peer, sent every announced local service and filed as a peer, never as a router. On close,
     * the register handler, when set, gets the remote address (null if unreadable) and the engine
     * id, and a disconnected event is queued.
     */
    private ServerSocketChannel _listen(InetSocketAddress address, SSLContextFactory sslContextFactory, Map<String, String> sslConfig) throws IOException {
        SSLContext sslContext = sslContextFactory != null ? sslContextFactory.createSSLContext(sslConfig, false) : null;
        ServerSocketChannel channel = _communicator.listen(address, new PortHandlerFactory() {
            @Override
            public SSLEngine createSSLEngine(boolean isClient) {
                return sslContext != null ? sslContextFactory.createSSLEngine(sslContext, isClient) : null;
            }

            @Override
            public PortHandler createLTXPortHandler(Port ltxPort) {
                return new ServiceEndpointPortListener(HstpServiceEngine.this, ltxPort) {

                    @Override
                    public String onServiceResolve(String serviceName, String provider) {
                        LOG.info("onServiceResolve({},{}):{}", serviceName, provider, _localServiceAddresses.get(serviceName + "@" + provider));
                        return _localServiceAddresses.containsKey(serviceName + "@" + provider) ? _engineId : null;
                    }

                    @Override
                    public void onBroadcast(int event, String engineId, String group, String message) {
                        try {
                            String hash = "";
                            _serviceBroadcastListenerHolder.fire(event, engineId, USL.create(group), hash, 2, message);
                        } catch (Exception ignore) {
                        }
                    }

                    @Override
                    public void onRegistered() {
                        String engineId = getEngineId();
                        _acceptedEptPorts.put(engineId, ltxPort);
                        _eventQueue.add(ServiceEngineEvent.Peer.connected(engineId));
                        announceService(getServiceEndpointCodec());
                        ServiceEndpointCodec codec = getServiceEndpointCodec();
                        _peers.put(engineId, codec);
                    }

                    @Override
                    protected void onClose(int code, String reason) {
                        String engineId = getEngineId();
                        if (_serviceEngineRegisterHandler != null) {
                            SocketAddress socketAddress = null;
                            try {
                                socketAddress = ltxPort.getRemoteAddress();
                            } catch (Exception ignore) {
                            }
                            _serviceEngineRegisterHandler.engineUnregister(socketAddress, engineId);
                        }
                        _eventQueue.add(ServiceEngineEvent.Peer.disconnected(engineId));
                        super.onClose(code, reason);
                    }

                    @Override
                    public void onEvent(int code, String msg) {
                        super.onEvent(code, msg);
                        LOG.info("onServiceEndpointPortListenerEvent({},{})", code, msg);
                    }
                };
            }
        });
        LOG.info("host.listen({})", channel);
        return channel;

    }

    /**
     * Starts the communicator if needed and adds the address to the configured hosts before
     * listening.
     */
    public void listen(InetSocketAddress address, SSLContextFactory sslContextFactory, Map<String, String> sslConfig) throws IOException {
        if (!started) {
            start();
        }
        getConfiguration().getHosts().add(address);
        _listenedServerSocketChannels.put(address, _listen(address, sslContextFactory, sslConfig));
    }


    /**
     * Once stopped is set, start does nothing, so a stopped engine can't run again; started is set
     * by start and gates stop.
     */
    private boolean stopped;
    private boolean started;
    private Thread _eventThread;
    private MDNS _mdns;

    /**
     * Nothing happens if start never ran. Otherwise the communicator, listening channels, accepted
     * and dialled ports are closed in turn, then the factory entry and the lock go, with the id
     * leaving LOCKED_ENGINE_IDS so a new engine with this id can start in this JVM. The event
     * thread is interrupted, pending scheduled work such as reconnects is cancelled, the executor
     * stops taking tasks but finishes queued ones, and discovery is closed.
     */
    public void stop() {
        if (started) {
            _communicator.stop();
            for (Map.Entry<InetSocketAddress, ServerSocketChannel> entry : _listenedServerSocketChannels.entrySet()) {
                try {
                    entry.getValue().close();
                } catch (Exception e) {
                    LOG.error("stopListenedServerSocketChannel({})", entry.getKey(), e);
                }
            }
            for (Map.Entry<String, Port> en : _acceptedEptPorts.entrySet()) {
                try {
                    en.getValue().close();
                } catch (Exception e) {
                    LOG.error("stopAcceptedEptPort({})", en.getKey(), e);
                }
            }
            for (Map.Entry<String, Port> en : _connectedEptPorts.entrySet()) {
                try {
                    en.getValue().close();
                } catch (Exception e) {
                    LOG.error("stopConnectedEptPort({})", en.getKey(), e);
                }
            }
            stopped = true;
            ServiceEngineFactory.removeServiceEngine(this);
            try {
                appLock.release();
                appLockChannel.close();
            } catch (Exception ignore) {
            }
            LOCKED_ENGINE_IDS.remove(_engineId);
            _eventThread.interrupt();
            _schedule.shutdownNow();
            _executor.shutdown();
            if (_mdns != null) {
                _mdns.close();
            }
        }

    }

    public boolean isStopped() {
        return stopped;
    }

    public void start() throws IOException {
        if (!stopped) {
            _communicator.start();
            started = true;
        }

    }

    /**
     * Sends each announced local service, with no domain, to a newly registered link so the other
     * side learns what this engine already offers.
     */
    private void announceService(ServiceEndpointCodec codec) {
        for (String serviceName : _localServiceNames) {
            codec.register(null, serviceName, _engineId);
        }
    }

    // a service name new to this engine is announced to the engines already connected
    private void announceService(String serviceName) {
        if (_localServiceNames.add(serviceName)) {
            Stream.concat(_peers.values().stream(), _routers.values().stream()).forEach(codec -> codec.register(null, serviceName, _engineId));
        }
    }

    @Override
    public ScheduledThreadPoolExecutor getScheduledThreadPoolExecutor() {
        return _schedule;
    }

    @Override
    public ThreadPoolExecutor getThreadPoolExecutor() {
        return _executor;
    }

    @Override
    public ServiceDirectory getServiceDirectory() {
        return this;
    }

    @Override
    public String getEngineId() {
        return _engineId;
    }

    public ServiceEngineConfiguration getConfiguration() {
        return _configuration;
    }

    @Override
    public void setEventListener(ServiceEngineEventHandler listener) {
        _eventListener = listener;
    }

    /**
     * Read from the Maven pom.properties on the classpath in the static block; each is null when
     * that resource or key is missing, and toString then shows 'null'.
     */
    private static final String DEVELOPER;
    private static final String APP;
    private static final String VERSION;


    @Override
    public String toString() {
        return DEVELOPER + ":" + APP + ":" + VERSION;
    }

    @Override
    public ServiceEngineDelegate select(USL usl) {
        return select(usl.getProtocol(), usl.getServiceName(), usl.getDomainName(), false);
    }

    /**
     * A provider of 'local' or this engine's id selects by service name alone, and any other
     * numeric provider names another engine, so null comes back. Any other provider is a domain:
     * 'service@provider' is looked up in the address map and, without localDomainMatch, the bare
     * name is tried next. For 'orders' with 'shop', the mapping of 'orders@shop' is used if
     * present, else the delegate named 'orders'.
     */
    public ServiceEngineDelegate selectFromLocal(String service, String provider) {
        LocalServiceEngineDelegate led = null;

        if (provider.equalsIgnoreCase("local") || _engineId.equals(provider)) {
            led = _localLedMap.get(service);
        } else {
            try {
                Long.parseLong(provider);
            } catch (Exception ignore) {
                String s = _localServiceAddresses.get(service + "@" + provider);

                if (s != null && (led = _localLedMap.get(s)) != null) {
                    return led;
                }
                if (!_configuration.getServiceSelectionPolicy().localDomainMatch()) {
                    s = service;
                    if (s != null && (led = _localLedMap.get(s)) != null) {
                        return led;
                    }
                }
            }
        }
        return led;
    }


    /**
     * The spec for the service and provider chooses among its delegates; null when the pair is
     * unknown.
     */
    public ServiceEngineDelegate selectFromRemote(String service, String provider) {
        ServiceVersionSpec spec = _remoteServiceMap.getServiceVersionSpec(service, provider);
        return spec != null ? spec.select() : null;
    }

    /**
     * Local goes first when the provider is 'local', when localFirst is set, or when remote
     * services are off; remote is then tried only if nothing local matched, the provider isn't
     * 'local', localOnly is off and remote is on. Otherwise remote goes first and local is tried
     * afterwards unless remoteOnly is set.
     */
    private ServiceEngineDelegate select(String service, String provider) {
        ServiceEngineDelegate delegate;
        boolean localProvider = provider.equalsIgnoreCase("local");
        if (localProvider || _configuration.getServiceSelectionPolicy().localFirst() || !_configuration.getServiceSelectionPolicy().remoteEnable()) {
            delegate = selectFromLocal(service, provider);
            if (!localProvider && delegate == null && !_configuration.getServiceSelectionPolicy().localOnly() && _configuration.getServiceSelectionPolicy().remoteEnable()) {
                delegate = selectFromRemote(service, provider);
            }
        } else {
            delegate = selectFromRemote(service, provider);
            if (delegate == null && !_configuration.getServiceSelectionPolicy().remoteOnly()) {
                delegate = selectFromLocal(service, provider);
            }
        }
        return delegate;
    }

    /**
     * Lowercases both names before lookup, with a null service taken as ''; the provider must not
     * be null, and the protocol is not used here.
     */
    @Override
    public ServiceEngineDelegate select(String protocol, String service, String provider, boolean localOnly) {
        service = service == null || service.isEmpty() ? "" : service.toLowerCase();
        provider = provider.toLowerCase();
        return localOnly ? selectFromLocal(service, provider) : select(service, provider);
    }

    /**
     * Maps a domain onto a local service for resolves from outside. A numeric provider is refused
     * because numbers stand for engine ids, and this engine's own id needs no mapping. The name is
     * lowercased and an existing mapping for the same key is kept.
     */
    @Override
    public boolean register(String serviceName, String provider) throws IllegalArgumentException {
        try {
            Long.parseLong(provider);
            LOG.error("service.register({}).throw(domain name can't be a number)", provider);
            return false;
        } catch (Exception ignore) {
        }
        if (_engineId.equals(provider)) {//local
            return true;
        }
        serviceName = serviceName.toLowerCase();
        _localServiceAddresses.putIfAbsent(serviceName + "@" + provider, serviceName);
        LOG.info("local.service.register({}@{})", serviceName, provider);
        return true;
    }

    @Override
    public boolean unregister(String serviceName, String provider) throws IllegalArgumentException {
        serviceName = serviceName.toLowerCase();
        provider = provider.toLowerCase();
        LOG.info("local.service.unregister({}@{})", serviceName, provider);
        return true;
    }

    /**
     * True when a remote rule for that engine and domain matches the service name.
     */
    private boolean checkServiceDomains(String serviceName, String domainName, String engineId) {
        for (ServiceAddress route : _serviceAddresses) {
            if (engineId.equals(route.engineId) && domainName.equals(route.serviceDomain)) {
                if (route.equalServiceName(serviceName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Called when a link reports a remote service. One delegate is kept per codec and remote
     * endpoint address, created on first report. With no provider the service is registered under
     * the remote engine's id as its domain and again under each domain a remote rule for that
     * engine gives it, plus the rule's alias: engine 42 reporting 'orders' with a rule mapping it
     * to 'shop' is registered under domains '42' and 'shop'.
     */
    @Override
    public void register(String serviceName, String provider, long remoteEptAddress, String engineId, ServiceEndpointCodec router) {

        serviceName = serviceName.toLowerCase();
        ConcurrentHashMap<Long, RemoteServiceEngineDelegate> map = _remoteServiceMap.putServiceEndpointCodec(router);
        RemoteServiceEngineDelegate red;

        red = map.computeIfAbsent(remoteEptAddress, key -> {
            return new RemoteServiceEngineDelegate(engineId, getServiceEnginePublicKey(engineId), router, remoteEptAddress);
        });
        if (provider == null) {
            register(serviceName, engineId, remoteEptAddress, engineId, red);
            for (ServiceAddress route : _serviceAddresses) {
                String domainName = route.serviceDomain;
                if (!"*".equals(domainName) && route.equalsEngineId(engineId)) {
                    if (route.equalServiceName(serviceName)) {
                        register(serviceName, domainName, remoteEptAddress, engineId, red);
                        if (route.serviceAlias != null) {
                            register(route.serviceAlias, domainName, remoteEptAddress, engineId, red);
                        }
                    }
                }
            }
        } else {
            register(serviceName, provider, remoteEptAddress, engineId, red);
        }
    }

    /**
     * Each registration is lowercased, added to the remote map and announced to listeners as a
     * SERVICE_REGISTER event.
     */
    private void register(String serviceName, String serviceDomain, long remoteEptAddress, String engineId, RemoteServiceEngineDelegate red) {
        serviceName = serviceName.toLowerCase();
        serviceDomain = serviceDomain.toLowerCase();
        _remoteServiceMap.addRemoteServiceEngineDelegate(serviceName, serviceDomain, remoteEptAddress, engineId, red);
        _eventQueue.add(ServiceEngineEvent.ServiceRegisterEvent.registered(serviceDomain, serviceName, red.getEngineId(), remoteEptAddress));
    }

    /**
     * Address 0 means the service could not be resolved, so only the pending resolve is marked and
     * false returned. Otherwise the delegate for that address is removed from the codec's map, and
     * the service's spec drops it; the unregistered event is queued only when both delegate and
     * spec were found.
     */
    @Override
    public boolean unregister(String serviceName, String provider, long remoteEptAddress, ServiceEndpointCodec router) throws IllegalArgumentException {
        serviceName = serviceName.toLowerCase();
        provider = provider.toLowerCase();
        if (remoteEptAddress == 0) {
            _remoteServiceMap.unResolved(serviceName, provider);
            return false;
        }
        ConcurrentHashMap<Long, RemoteServiceEngineDelegate> map = _remoteServiceMap.getRemoteServiceEngineDelegates(router);
        RemoteServiceEngineDelegate red = null;
        if (map != null) {
            red = map.remove(remoteEptAddress);
        }
        ServiceVersionSpec spec = _remoteServiceMap.getServiceVersionSpec(serviceName, provider);
        if (spec != null && (red != null)) {

            LOG.info("router.service.unregister({}@{})", serviceName, provider);
            spec.removeRouter(red);
            _eventQueue.add(ServiceEngineEvent.ServiceRegisterEvent.unregistered(provider, serviceName, red.getEngineId(), remoteEptAddress));

        }
        return true;
    }

    /**
     * Clears what was learned over a closed link: the codec leaves the router and peer tables, its
     * delegate map is removed, and every spec drops each of its delegates, through removePeer for
     * address 0 and removeRouter otherwise. An unregistered event is queued per actual removal,
     * with the spec key parsed back into domain and name; a key that fails to parse queues
     * nothing.
     */
    @Override
    public boolean unregister(ServiceEndpointCodec router) throws IllegalArgumentException {
        _routers.remove(router.getEndpointAddress().getAddress());
        _peers.values().remove(router);
        ConcurrentHashMap<Long, RemoteServiceEngineDelegate> remove = _remoteServiceMap.removeServiceEndpointCodec(router);
        if (remove != null) {

            for (Map.Entry<String, ServiceVersionSpec> entry : _remoteServiceMap.getServiceVersionSpecs()) {
                String key = entry.getKey();
                ServiceVersionSpec spec = entry.getValue();
                for (Map.Entry<Long, RemoteServiceEngineDelegate> remoteEntity : remove.entrySet()) {
                    long remoteEptAddress = remoteEntity.getKey();
                    RemoteServiceEngineDelegate remote = remoteEntity.getValue();
                    if (remoteEptAddress == 0) {
                        if (spec.removePeer(remote)) {
                            LOG.info("peer.service.unregister({})", key);
                        } else {
                            continue;
                        }
                    } else {
                        if (spec.removeRouter(remote)) {
                            LOG.info("router.service.unregister({})", key);
                        } else {
                            continue;
                        }
                    }
                    try {
                        ServiceRegisterAddress parse = ServiceRegisterAddress.parse(key);
                        _eventQueue.add(ServiceEngineEvent.ServiceRegisterEvent.unregistered(parse.serviceDomain, parse.serviceName, remote.getEngineId(), remoteEptAddress));
                    } catch (Exception ignore) {
                    }
                }
            }

        }
        return true;
    }

    @Override
    public void reset() {

    }

    @Override
    public ServiceEndpoint getServiceEndpoint() {
        return this;
    }

    @Override
    public String getServiceEnginePublicKey(String engineId) {
        return null;
    }

    /**
     * Returns the handler instance recorded for that class while loading services, or null.
     */
    public <T> T getServiceRequestHandler(Class<T> type) {
        return (T) _serviceClassMap.get(type);
    }


    public Collection<ServiceDescription> getServiceDescription(String serviceName, String servicePath) {
        return this._docServiceEngineDelegate.getServiceDescriptionRequestHandler().getServiceDescriptions(serviceName, servicePath);
    }

    public void setServiceDescription(String serviceName, String servicePath, String description, String requestSchema, String responseScheme) {
        this._docServiceEngineDelegate.getServiceDescriptionRequestHandler().setServiceDescription(serviceName, servicePath, description, requestSchema, responseScheme);
    }

    public void setServiceDescriptionRequestHandler(ServiceDescriptionRequestHandler handler) {
        this._docServiceEngineDelegate.setServiceDescriptionRequestHandler(handler);
    }

    @Override
    public ServiceDescriptionRequestHandler getServiceDescriptionRequestHandler() {
        return this._docServiceEngineDelegate.getServiceDescriptionRequestHandler();
    }


    public List<Map<String, Object>> getRemoteServiceMap() {
        return _remoteServiceMap.getRemoteServiceMap();
    }


    /**
     * Local delegates by service name, created on first load; scanning, selection, listener replay
     * and the two listing methods all read it.
     */
    private final ConcurrentHashMap<String, LocalServiceEngineDelegate> _localLedMap = new ConcurrentHashMap<>();


    /**
     * Lists each local service with its handlers and providers, the providers being the address
     * keys mapped to it plus this engine's id. A mapping of 'orders@shop' to 'orders' gives
     * providers 'orders@shop' and the engine id.
     */
    public List<Map<String, Object>> getLocalServiceHandlers() {
        return _localLedMap.entrySet().stream().map(mapper -> {
            HashMap<String, Object> map = new HashMap<>();
            map.put("name", mapper.getKey());
            map.put("handlers", mapper.getValue().getRequestMap());
            HashSet<String> providers = new HashSet<>();
            this._localServiceAddresses.forEach((key, value) -> {
                if (value.equals(mapper.getKey())) {
                    providers.add(key);
                }
            });
            providers.add(_engineId);
            map.put("providers", providers);
            return map;
        }).collect(Collectors.toList());
    }

    /**
     * Same shape as getLocalServiceHandlers, with request paths in place of handlers.
     */
    public List<Map<String, Object>> getLocalServicePaths() {
        return _localLedMap.entrySet().stream().map(mapper -> {
            HashMap<String, Object> map = new HashMap<>();
            map.put("name", mapper.getKey());
            map.put("paths", mapper.getValue().getRequestPaths());
            HashSet<String> providers = new HashSet<>();
            this._localServiceAddresses.forEach((key, value) -> {
                if (value.equals(mapper.getKey())) {
                    providers.add(key);
                }
            });
            providers.add(_engineId);
            map.put("providers", providers);
            return map;
        }).collect(Collectors.toList());
    }

    @Override
    public String getEnginePublicKey() {
        return this._ecies.publicKey;
    }

    @Override
    public String getEnginePrivateKey() {
        return this._ecies.privateKey;
    }

    public String getEngineIdSource() {
        return this._engineIdSource;
    }

    static {
        // A missing resource makes load fail on null; the error is ignored and all three values
        // stay null.
        Properties properties = new Properties();
        try (InputStream resourceAsStream = HstpServiceEngine.class.getClassLoader().getResourceAsStream("META-INF/maven/tech.appnet.hstp/hstp-service-engine/pom.properties")) {
            properties.load(resourceAsStream);
        } catch (Exception ignore) {
        }
        DEVELOPER = properties.getProperty("groupId");
        APP = properties.getProperty("artifactId");
        VERSION = properties.getProperty("version");

    }
}
