/*
 * Groups remote engine delegates of one name by version number, with each version's
 * ServiceVersionSpec holding peer and router delegates. The add methods create a version's spec on
 * demand, the removals touch only existing ones, and select asks each version in turn for a
 * delegate.
 */
package appnet.hstp.engine;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The remote engines of one service name, one ServiceVersionSpec per version.
 */
class ServiceSpec {

	String _name;
	ConcurrentHashMap<Integer, ServiceVersionSpec> _versionSpecMap = new ConcurrentHashMap<>();

	ServiceSpec(String name) {
		_name = name;
	}

	/**
	 * The first version that has a delegate, or null.
	 */
	ServiceEngineDelegate select() {
		// ConcurrentHashMap iteration order is unspecified, so the result is the first hit in map
		// order, not the lowest or highest version.
		for (ServiceVersionSpec spec : _versionSpecMap.values()) {
			ServiceEngineDelegate s = spec.select();
			if (s != null)
				return s;
		}
		return null;
	}

	void addPeerServiceEngineDelegate(int version, RemoteServiceEngineDelegate sed) {
		// computeIfAbsent creates at most one spec per version even under concurrent adds,
		// unboxing the key for the ServiceVersionSpec constructor.
		_versionSpecMap.computeIfAbsent(version, ServiceVersionSpec::new).addPeer(sed);
	}

	void addRouterServiceEngineDelegate(int version, RemoteServiceEngineDelegate sed) {
		_versionSpecMap.computeIfAbsent(version, ServiceVersionSpec::new).addRouter(sed);
	}

	void removePeerServiceEngineDelegate(int version, RemoteServiceEngineDelegate sed) {
		// An unknown version is a no-op here and, unlike the add methods, never creates an entry.
		ServiceVersionSpec spec = _versionSpecMap.get(version);
		if (spec != null)
			spec.removePeer(sed);
	}

	void removeRouterServiceEngineDelegate(int version, RemoteServiceEngineDelegate sed) {
		ServiceVersionSpec spec = _versionSpecMap.get(version);
		if (spec != null)
			spec.removeRouter(sed);
	}

	boolean removeRemoteServiceEngineDelegate(RemoteServiceEngineDelegate sed) {
		boolean removed = false;
		for (ServiceVersionSpec spec : _versionSpecMap.values()) {
			// The non-short-circuit | runs both removals, so a delegate registered as both peer
			// and router is taken out of both; || would skip removeRouter once removePeer
			// succeeded.
			if (spec.removePeer(sed) | spec.removeRouter(sed))
				removed = true;
		}
		return removed;
	}
}
