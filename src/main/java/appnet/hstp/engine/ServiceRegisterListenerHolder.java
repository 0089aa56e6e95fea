/*
 * Collects reflective listener methods under parsed ServiceRegisterAddress keys and fans
 * registration changes out to them. addListener() keys each method by its Method object, so adding
 * the same method again for an address replaces its handler. onServiceRegisterChanged() calls each
 * method whose address matches the event, each on its own new thread.
 */
package appnet.hstp.engine;

import appnet.hstp.ServiceRegisterListener;
import appnet.hstp.exception.ServiceEngineException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

class ServiceRegisterListenerHolder implements ServiceRegisterListener {

	private static class MethodInfo {
		Method method;
		Object handler;

		MethodInfo(Object handler, Method method) {
			this.method = method;
			// Lets non-public listener methods be invoked.
			this.method.setAccessible(true);
			this.handler = handler;
		}

		void invoke(Object... objects) throws InvocationTargetException, IllegalAccessException {
			method.invoke(handler, objects);
		}
	}

	private final ConcurrentHashMap<ServiceRegisterAddress, ConcurrentHashMap<Method, MethodInfo>> _listeners = new ConcurrentHashMap<>();

	public void addListener(String serviceAddress, Object handler, Method method) throws ServiceEngineException {
		var listener = _listeners.computeIfAbsent(ServiceRegisterAddress.parse(serviceAddress),
				(key) -> new ConcurrentHashMap<>());
		listener.put(method, new MethodInfo(handler, method));
	}

	@Override
	public void onServiceRegisterChanged(String serviceName, String serviceDomain, String engineId,
			boolean registeredOrUnregistered) {

		for (var mapEntry : _listeners.entrySet()) {
			if (mapEntry.getKey().match(engineId, serviceDomain, serviceName)) {
				for (var entry : mapEntry.getValue().entrySet()) {
					// Running each call on its own thread means the caller returns without waiting
					// and one slow listener does not hold up the others.
					new Thread(() -> {
						var info = entry.getValue();
						try {
							// Arguments are passed as name, domain, engine id and flag in that
							// order, so the method must accept that shape; failures are printed,
							// not passed back.
							info.invoke(serviceName, serviceDomain, engineId, registeredOrUnregistered);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}).start();
				}
			}
		}
	}
}
