/*
 * Groups one ServiceSpec per service name under a single provider name and forwards delegate
 * additions, removals and selection to the matching ServiceSpec. The add methods create the
 * ServiceSpec on first use through computeIfAbsent. The remove methods and select() never add
 * entries: for an unknown name they do nothing or return null.
 */
package appnet.hstp.engine;

import java.util.concurrent.ConcurrentHashMap;

class ServiceProviderSpec {

	String _name;
	ConcurrentHashMap<String, ServiceSpec> _serviceSpecMap;

	ServiceProviderSpec(String name) {
		this._name = name;
		this._serviceSpecMap = new ConcurrentHashMap<>();
	}

	ServiceEngineDelegate select(String serviceName) {
		ServiceSpec spec = _serviceSpecMap.get(serviceName);
		return spec != null ? spec.select() : null;
	}

	void addPeerServiceEngineDelegate(String serviceName, int version, RemoteServiceEngineDelegate sed) {
		ServiceSpec spec = _serviceSpecMap.computeIfAbsent(serviceName, (key) -> new ServiceSpec(serviceName));
		spec.addPeerServiceEngineDelegate(version, sed);
	}

	void addRouterServiceEngineDelegate(String serviceName, int version, RemoteServiceEngineDelegate sed) {
		ServiceSpec spec = _serviceSpecMap.computeIfAbsent(serviceName, (key) -> new ServiceSpec(serviceName));
		spec.addRouterServiceEngineDelegate(version, sed);
	}

	void removePeerServiceEngineDelegate(String serviceName, int version, RemoteServiceEngineDelegate sed) {
		ServiceSpec spec = _serviceSpecMap.get(serviceName);
		if (spec != null)
			spec.removePeerServiceEngineDelegate(version, sed);
	}

	void removeRouterServiceEngineDelegate(String serviceName, int version, RemoteServiceEngineDelegate sed) {
		ServiceSpec spec = _serviceSpecMap.get(serviceName);
		if (spec != null)
			spec.removeRouterServiceEngineDelegate(version, sed);
	}

	/**
	 * Asks every ServiceSpec, without stopping at the first success, and reports whether any of
	 * them removed the delegate; the map's own entries are not dropped here.
	 */
	boolean removeRemoteServiceEngineDelegate(RemoteServiceEngineDelegate sed) {
		boolean removed = false;
		for (var value : _serviceSpecMap.values()) {
			if (value.removeRemoteServiceEngineDelegate(sed))
				removed = true;
		}
		return removed;
	}

}
