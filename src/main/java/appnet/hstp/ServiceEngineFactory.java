package appnet.hstp;

import appnet.hstp.engine.HstpServiceEngine;
import appnet.hstp.exception.ServiceEngineException;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The library's start: makes engines and keeps them until they stop, and holds the named
 * SSLContextFactory of TLS hosts and gateways.
 */
public final class ServiceEngineFactory {

    /**
     * Keyed by engine id; a new engine whose id is already present replaces the old entry.
     */
    private static final ConcurrentHashMap<String, ServiceEngine> ENGINES = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, SSLContextFactory> SSL_CONTEXT_FACTORIES = new ConcurrentHashMap<>();

    private ServiceEngineFactory() {
    }

    /**
     * An engine from appnet-hstp-engine.json, or from the defaults when there is none.
     */
    public static ServiceEngine createServiceEngine() throws ServiceEngineException {
        return createServiceEngine(null, null, null);
    }

    /**
     * @param cfg          the configuration, or null to load the file of configName
     * @param configName   null, or the name that picks NAME-appnet-hstp-engine.json
     * @param engineIdSeed what makes this engine's id differ from other engines of the same user
     */
    public static ServiceEngine createServiceEngine(ServiceEngineConfiguration cfg, String configName, String engineIdSeed) throws ServiceEngineException {
        ServiceEngine engine = new HstpServiceEngine(cfg, configName, engineIdSeed);
        ENGINES.put(engine.getEngineId(), engine);
        return engine;
    }

    public static void removeServiceEngine(ServiceEngine engine) {
        // The two-argument remove drops the entry only if it is still this engine, so a newer
        // engine with the same id stays.
        ENGINES.remove(engine.getEngineId(), engine);
    }

    public static void registerSSLContextFactory(String name, SSLContextFactory factory) {
        // A later factory under the same name replaces the earlier one; a null name or factory
        // throws NullPointerException.
        SSL_CONTEXT_FACTORIES.put(name, factory);
    }

    public static SSLContextFactory getSSLContextFactory(String name) {
        // The null check is needed because ConcurrentHashMap.get throws on a null key.
        return name == null ? null : SSL_CONTEXT_FACTORIES.get(name);
    }
}
