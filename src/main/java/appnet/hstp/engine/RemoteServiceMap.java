/*
 * Registry of remote services and the engine delegates that can reach them. _remoteServiceMap keys
 * a ServiceVersionSpec by "service@version" and collects peer and router delegates for it, while
 * _redMap groups delegates by endpoint codec and address. waitingForResolve lets a caller send a
 * resolve and block until addRemoteServiceEngineDelegate registers the service or unResolved ends
 * the wait. The two sides meet through the static conditions map, which every RemoteServiceMap
 * instance shares.
 */
package appnet.hstp.engine;

import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

public class RemoteServiceMap {
    private final ConcurrentHashMap<String, ServiceVersionSpec> _remoteServiceMap = new ConcurrentHashMap<>();

    public List<Map<String,Object>> getRemoteServiceMap() {
        // Each entry becomes a map with the service key under "name" and the spec's remote engine
        // map under "version".
        return _remoteServiceMap.entrySet().stream()
                .map(mapper -> Map.of("name", mapper.getKey(), "version", mapper.getValue().getRemoteEngineMap()))
                .collect(Collectors.toList());
    }

    //endpoint codec to its remote engine delegates by address
    private final ConcurrentHashMap<ServiceEndpointCodec, ConcurrentHashMap<Long, RemoteServiceEngineDelegate>> _redMap = new ConcurrentHashMap<>();

    public Collection<ConcurrentHashMap<Long, RemoteServiceEngineDelegate>> getRemoteServiceEngineDelegates() {
        return _redMap.values();
    }

    public Enumeration<ServiceEndpointCodec> getRemoteServiceEndpointCodecs() {
        return _redMap.keys();
    }

    public ServiceEndpointCodec getRemoteServiceEndpointCodec(String engineId) {
        for (ConcurrentHashMap<Long, RemoteServiceEngineDelegate> entry : _redMap.values()) {
            for (RemoteServiceEngineDelegate value : entry.values()) {
                // Suffix match: the first delegate whose engine id ends with the given text wins,
                // in the maps' iteration order; null if none matches.
                if (value.getEngineId().endsWith(engineId)) {
                    return value.getServiceEndpointCodec();
                }
            }
        }
        return null;
    }

    Set<Map.Entry<String, ServiceVersionSpec>> getServiceVersionSpecs() {
        return _remoteServiceMap.entrySet();
    }

    ServiceVersionSpec getServiceVersionSpec(String service, String version) {
        return _remoteServiceMap.get(service + "@" + version);
    }

    ConcurrentHashMap<Long, RemoteServiceEngineDelegate> putServiceEndpointCodec(ServiceEndpointCodec codec) {
        // Returns the existing inner map when the codec is already present, so repeated calls
        // share one map.
        return _redMap.computeIfAbsent(codec, key -> new ConcurrentHashMap<>());
    }

    ConcurrentHashMap<Long, RemoteServiceEngineDelegate> getRemoteServiceEngineDelegates(ServiceEndpointCodec codec) {
        return _redMap.get(codec);
    }

    ConcurrentHashMap<Long, RemoteServiceEngineDelegate> removeServiceEndpointCodec(ServiceEndpointCodec codec) {
        return _redMap.remove(codec);
    }


    public void addRemoteServiceEngineDelegate(String service, String version, long remoteEptAddress, String engineId, RemoteServiceEngineDelegate red) {
        String serviceAddress = service + "@" + version;

        // New specs start as ServiceVersionSpec(0); service "chat" and version "1" give the key
        // "chat@1", the same key getServiceVersionSpec and waitingForResolve build.
        ServiceVersionSpec spec = _remoteServiceMap.computeIfAbsent(serviceAddress, key -> new ServiceVersionSpec(0));

        // Address 0 registers the delegate as a peer; any other address registers it as a router.
        if (remoteEptAddress == 0) {
            HstpServiceEngine.LOG.info("peer.service.register({},{}@{})", engineId, service, version);
            spec.addPeer(red);
        } else {
            HstpServiceEngine.LOG.info("router.service.register({},{},{}@{})", remoteEptAddress, engineId, service, version);
            spec.addRouter(red);
        }

        // Wakes a thread blocked in waitingForResolve for this service, which then finds it
        // registered.
        Waiting waiting = conditions.get(serviceAddress);
        if (waiting != null)
            waiting.unlock();
    }

    private static class Waiting {
        ReentrantLock lock = new ReentrantLock();
        Condition condition = lock.newCondition();

        /**
         * Signals a single waiter, and takes the lock first because a Condition may only be
         * signalled by the holder of its lock.
         */
        void unlock() {
            lock.lock();
            condition.signal();
            lock.unlock();
        }
    }

    /**
     * Static, so waiters and wakeups for the same key meet across all RemoteServiceMap instances.
     */
    private static final ConcurrentHashMap<String, Waiting> conditions = new ConcurrentHashMap<>();

    public void unResolved(String service, String version) {
        String serviceAddress = service + "@" + version;
        // Wakes the waiter, which returns false unless another answer registered the service.
        Waiting remove = conditions.remove(serviceAddress);
        if (remove != null) {
            remove.unlock();
        }
    }

    /**
     * Returns true if the service is registered when the wait ends (on a registration, on
     * unResolved, or after one minute); a second waiter on the same key replaces the first. A
     * registration that came before the waiter was put is found without waiting. The resolve is
     * sent once the waiter holds its lock, so an answer that comes at once still wakes it.
     */
    public boolean waitingForResolve(String service, String version, Runnable resolve) {
        String serviceAddress = service + "@" + version;

        Waiting waiting = new Waiting();
        try {
            conditions.put(service + "@" + version, waiting);
            waiting.lock.lock();
            // Any exception from resolve is swallowed by the catch below; the answer still comes
            // from the map check at the end.
            resolve.run();
            ServiceVersionSpec spec = _remoteServiceMap.get(serviceAddress);
            if (spec == null || spec.select() == null)
                waiting.condition.await(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception ignore) {
        } finally {
            waiting.lock.unlock();
        }

        // Removes the key however the wait ended, so a later registration finds no stale waiter.
        conditions.remove(serviceAddress);
        ServiceVersionSpec resolved = _remoteServiceMap.get(serviceAddress);
        // A spec counts as resolved only when select returns a delegate, not merely when the key
        // exists.
        return resolved != null && resolved.select() != null;
    }
}
