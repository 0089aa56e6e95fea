/*
 * Keeps, for one version number, a pool of peer delegates and a pool of router delegates. Adds and
 * removes go to the matching pool. Selection prefers a peer and uses a router only when the peer
 * pool yields none, and the engine map reports the version with the engine ids from both pools.
 */
package appnet.hstp.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class ServiceVersionSpec {

	int _version;

	ServiceEngineDelegatePool<RemoteServiceEngineDelegate> _peerPool;
	ServiceEngineDelegatePool<RemoteServiceEngineDelegate> _routerPool;

	ServiceVersionSpec(int version)
	{
		_version = version;
		_peerPool = new ServiceEngineDelegatePool<RemoteServiceEngineDelegate>();
		_routerPool = new ServiceEngineDelegatePool<RemoteServiceEngineDelegate>();
	}

	/**
	 * A router is asked for only when the peer pool's get() returns null, so any available peer
	 * always wins.
	 */
	ServiceEngineDelegate select()
	{
		ServiceEngineDelegate s;
		if ((s=_peerPool.get())==null)
			return _routerPool.get();
		else
			return s;
	}

	/**
	 * Peers come first in the returned list, then routers, each from the pool's copyList().
	 */
	List<RemoteServiceEngineDelegate> getRemoteServiceEngineDelegates()
	{
		List<RemoteServiceEngineDelegate> list = new ArrayList<RemoteServiceEngineDelegate>();
		list.addAll(_peerPool.copyList());
		list.addAll(_routerPool.copyList());
		return list;
	}

	Map<String,Object> getRemoteEngineMap()
	{
		Map<String,Object> map = new HashMap<String,Object>();

		map.put("version", _version);
		// Unlike getRemoteServiceEngineDelegates, this streams each pool's list field directly
		// rather than a copyList() result.
		map.put("peers", _peerPool.list.stream().map(RemoteServiceEngineDelegate::getEngineId).collect(Collectors.toList()));
		map.put("routers", _routerPool.list.stream().map(RemoteServiceEngineDelegate::getEngineId).collect(Collectors.toList()));
		return map;
	}

	void addPeer(RemoteServiceEngineDelegate r)
	{
		_peerPool.add(r);
	}

	void addRouter(RemoteServiceEngineDelegate r)
	{
		_routerPool.add(r);
	}

	boolean removePeer(RemoteServiceEngineDelegate r)
	{
		return _peerPool.remove(r);
	}

	boolean removeRouter(RemoteServiceEngineDelegate r)
	{
		return _routerPool.remove(r);
	}
}
