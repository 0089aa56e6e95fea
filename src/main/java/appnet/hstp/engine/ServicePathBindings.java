/*
 * Keeps a service engine's path-to-handler registrations in two concurrent maps: one keyed by
 * literal full paths and one keyed by glob-style patterns. register() files each ServicePathSpec
 * into one of the two maps by its full path. find() and contains() try the literal map first and
 * then walk the patterns through a ServicePathMatcher, while getPathVariables() consults the
 * patterns only. Removal works either by key or by the concrete handler class, with mapping
 * handlers unwrapped first.
 */
package appnet.hstp.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServicePathBindings<E extends ServiceRequestHandlerHolder> {

	private final Map<String, ServicePathResource<E>> exactPathMap = new ConcurrentHashMap<>();

	/**
	 * When several patterns match one request, the map's iteration order decides which pattern
	 * wins.
	 */
	private final Map<String, ServicePathResource<E>> patternPathMap = new ConcurrentHashMap<>();

	private final ServicePathMatcher pathMatcher = new ServicePathMatcher();

	/**
	 * Builds a new list with literal entries before pattern entries, so a caller can change the
	 * list without touching the maps.
	 */
	public Collection<ServicePathResource<E>> getResources() {
		var list = new ArrayList<>(exactPathMap.values());
		list.addAll(patternPathMap.values());
		return list;
	}

	private String correctPath(String path) {
		if (path == null)
			return "";

		path = path.replace(" ", "");
		while (path.contains("//"))
			path = path.replace("//", "/");

		return path;
	}

	public boolean register(ServicePathSpec pathSpec, E service) {
		if (service == null)
			throw new IllegalArgumentException("Service cannot be null");

		// The full path decides the map, so "/a/{id}" goes to the pattern map and "/a/b" to the
		// literal map; an existing key makes the call return false and leaves the old entry in
		// place.
		var path = pathSpec.getFullPath();

		// 判断路径是否包含通配符
		if (path.contains("*") || path.contains("{") || path.contains("[")) {
			// 检查是否已存在相同的模式
			if (patternPathMap.containsKey(path))
				return false;
			patternPathMap.put(path, new ServicePathResource<>(pathSpec, service));
			return true;
		} else {
			// 精确匹配路径
			if (exactPathMap.containsKey(path))
				return false;
			exactPathMap.put(path, new ServicePathResource<>(pathSpec, service));
			return true;
		}
	}

	/**
	 * 查找与请求路径匹配的资源
	 */
	public ServicePathResource<E> find(String requestPath) {
		// 首先尝试精确匹配
		ServicePathResource<E> exactMatch = exactPathMap.get(requestPath);
		// A literal hit wins over any pattern that would also match the same request.
		if (exactMatch != null)
			return exactMatch;

		// 然后尝试模式匹配
		for (var entry : patternPathMap.entrySet()) {
			String pattern = entry.getKey();
			if (pathMatcher.matches(pattern, requestPath))
				return entry.getValue();
		}

		return null;
	}

	/**
	 * 删除指定路径的资源注册
	 */
	public ServicePathResource<E> remove(String path) {
		// register() stores each full path in one map only, so the first successful removal is the
		// only one.
		var ret = exactPathMap.remove(path);
		if (ret == null)
			ret = patternPathMap.remove(path);
		return ret;
	}

	public void remove(Class<?> type) {
		remove(exactPathMap, type);
		remove(patternPathMap, type);
	}

	/**
	 * Compares the exact runtime class, so instances of subclasses of type stay registered; a
	 * mapping handler is judged by the handler it wraps.
	 */
	private void remove(Map<String, ServicePathResource<E>> pathMap, Class<?> type) {
		for (var entry : pathMap.entrySet()) {
			Object handler = entry.getValue().getResource().getServiceRequestHandler();
			if (handler instanceof ServiceRequestMappingHandler)
				handler = ((ServiceRequestMappingHandler) handler).getHandler();
			if (handler.getClass().equals(type))
				pathMap.remove(entry.getKey());
		}
	}

	/**
	 * 检查指定路径是否已注册
	 */
	public boolean contains(String path) {
		// 检查精确匹配
		if (exactPathMap.containsKey(path))
			return true;

		// 检查模式匹配
		for (String pattern : patternPathMap.keySet())
			if (pathMatcher.matches(pattern, path))
				return true;

		return false;
	}

	/**
	 * 清除所有路径注册
	 */
	public void reset() {
		exactPathMap.clear();
		patternPathMap.clear();
	}

	/**
	 * 提取请求路径中的路径变量
	 */
	public Map<String, String> getPathVariables(String requestPath) {
		// Literal paths carry no variables, so only patterns are tried; an empty map means no
		// pattern matched.
		for (String pattern : patternPathMap.keySet()) {
			if (pathMatcher.matches(pattern, requestPath))
				return pathMatcher.extractPathVariables(pattern, requestPath);
		}
		return Map.of();
	}

}
