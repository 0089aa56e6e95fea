/*
 * Turns the public methods of one handler object into request handlers for a path-binding table.
 * parse sorts the handler's annotated methods into hooks (before, after, authentication,
 * exception), checks their signatures and passes each mapping method to register. register records
 * a MethodInfo of parameter positions and binds one MethodGroup per path in the shared
 * _requestMap. At request time onRequest(request, group) runs authentication, fills the arguments
 * through beforeRequest or a before hook, invokes the mapping method, and then either gives the
 * results to an after hook or encodes the return value and headers itself. publish binds the paths
 * that register already recorded again, so parse must run first.
 */
package appnet.hstp.engine;

import appnet.hstp.ServiceEngine;
import appnet.hstp.ServiceHeaders;
import appnet.hstp.ServiceMode;
import appnet.hstp.ServiceRequest;
import appnet.hstp.ServiceRequestHandler;
import appnet.hstp.ServiceRequestMethodDescription;
import appnet.hstp.annotation.ServiceEngineProperty;
import appnet.hstp.annotation.ServiceName;
import appnet.hstp.annotation.ServiceRegister;
import appnet.hstp.annotation.ServiceRequestAfter;
import appnet.hstp.annotation.ServiceRequestAuthentication;
import appnet.hstp.annotation.ServiceRequestBefore;
import appnet.hstp.annotation.ServiceRequestException;
import appnet.hstp.annotation.ServiceRequestHeader;
import appnet.hstp.annotation.ServiceRequestHeaders;
import appnet.hstp.annotation.ServiceRequestInit;
import appnet.hstp.annotation.ServiceRequestMapping;
import appnet.hstp.annotation.ServiceRequestMessage;
import appnet.hstp.annotation.ServiceResponseException;
import appnet.hstp.annotation.ServiceResponseHeaders;
import appnet.hstp.annotation.ServiceResponseMessage;
import appnet.hstp.annotation.USLParameter;
import appnet.hstp.engine.util.JSON;
import appnet.hstp.exception.ServiceEngineException;
import appnet.hstp.exception.ServiceUnauthorizedException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wraps one user handler object. parse and register fill both concurrent maps, and onRequest reads
 * them.
 */
class ServiceRequestMappingHandler implements ServiceRequestHandler {
	/**
	 * Reflection data for one mapping method, plus the index of each specially annotated
	 * parameter. A value of -1 means there is no such parameter. The same object is handed to a
	 * before hook as its ServiceRequestMethodDescription.
	 */
	static class MethodInfo implements ServiceRequestMethodDescription {
		Method _method;
		Class<?>[] _parameterClasses;
		Type[] _genericParameterTypes;
		/**
		 * One entry per parameter, holding the single annotation that beforeRequest acts on for
		 * that parameter, or null when there is none.
		 */
		Annotation[] _parameterAnnotations;
		Class<?> _returnType;
		/**
		 * checkParameter treats any value above -1 as already taken, which makes a second
		 * parameter with the same annotation fail registration.
		 */
		int _requestAuthenticationPosition = -1;
		int _requestMessagePosition = -1;
		int _requestHeadersPosition = -1;

		int _responseMessagePosition = -1;
		int _responseHeadersPosition = -1;

		/**
		 * Index where a failure from beforeRequest is stored instead of being thrown. No duplicate
		 * check is made, so the last such parameter wins.
		 */
		int _requestExceptionPosition = -1;

		public Method getMethod() {
			return _method;
		}

		@Override
		public Class<?>[] getParameterClasses() {
			return _parameterClasses;
		}

		@Override
		public Type[] getGenericParameterTypes() {
			return _genericParameterTypes;
		}

		@Override
		public Annotation[] getParameterAnnotations() {
			return _parameterAnnotations;
		}

		public Class<?> getReturnType() {
			return _returnType;
		}
	}

	/**
	 * Ties a mapping method to its optional hooks and its authentication settings. register builds
	 * one per bound path; the same instance is stored in the holder and in _methodMap.
	 */
	public static class MethodGroup {
		Method method;
		Method before;
		Method after;
		Method exception;
		Method auth;
		Class<?>[] authParameterTypes;
		Class<?> authType;
		boolean authAnonymous;
		int[] authRoles;

		ServiceMode serviceMode;
		String description;
		String requestSchema;
		String responseSchema;

		/**
		 * The auth fields are set only when an auth method exists. Otherwise authParameterTypes
		 * stays null and authAnonymous stays false, and onRequest reads them only when auth is
		 * non-null.
		 */
		public MethodGroup(Method method, Method before, Method after, Method exception, Method auth, Class<?> authType,
				boolean authAnonymous, int[] authRoles, ServiceMode serviceMode, String description,
				String requestSchema, String responseSchema) {
			this.method = method;
			this.before = before;
			this.after = after;
			this.exception = exception;
			this.auth = auth;
			if (auth != null) {
				this.authParameterTypes = auth.getParameterTypes();
				this.authType = authType;
				this.authAnonymous = authAnonymous;
				this.authRoles = authRoles;
			}
			this.serviceMode = serviceMode;
			this.description = description;
			this.requestSchema = requestSchema;
			this.responseSchema = responseSchema;
		}
	}

	/**
	 * Keyed by the annotation path after leading slashes are stripped, not by the full path.
	 * publish rebuilds the full path from a base path.
	 */
	private final ConcurrentHashMap<String, MethodGroup> _methodMap = new ConcurrentHashMap<>();
	/**
	 * Keyed by mapping method. onRequest looks up group.method here, so an entry must exist before
	 * its path is bound.
	 */
	private final ConcurrentHashMap<Method, MethodInfo> _parameterTypeMap = new ConcurrentHashMap<>();

	private final Object _handler;
	/**
	 * Shared with the engine. Its register result decides whether a path was bound or is treated
	 * as a duplicate.
	 */
	private final ServicePathBindings<ServiceRequestHandlerHolder> _requestMap;
	private final ServiceEngine _engine;

	public Object getHandler() {
		return _handler;
	}

	public ServiceRequestMappingHandler(ServiceEngine engine,
			ServicePathBindings<ServiceRequestHandlerHolder> requestMap, Object handler) {
		this._engine = engine;
		this._requestMap = requestMap;
		this._handler = handler;
	}

	/**
	 * Throws as soon as a second non-null annotation is seen, and null entries are skipped. For
	 * example, (init, null, reg) records init and then throws when it reaches reg. A null or empty
	 * argument list passes.
	 */
	public static void aloneAnnotation(Annotation... annotations) throws ServiceEngineException {
		Annotation found = null;
		if (annotations != null) {
			for (Annotation a : annotations) {
				if (a != null) {
					if (found != null) {
						throw new ServiceEngineException(found.getClass() + " must be used alone");
					} else {
						found = a;
					}
				}
			}
		}
	}

	/**
	 * Scans once to sort the hooks into name-keyed maps and to collect the mapping methods, then
	 * registers the mappings with their hooks. It returns the init, property, name and register
	 * methods for the caller to handle.
	 */
	public List<Method> parse(String serviceName, String basePath) throws ServiceEngineException {
		Class<?> handlerClass = _handler.getClass();
		List<Method> initMethods = new ArrayList<>();
		HashMap<String, Method> beforeMethods = new HashMap<String, Method>();
		HashMap<String, Method> afterMethods = new HashMap<String, Method>();
		HashMap<String, Method> authMethods = new HashMap<String, Method>();
		HashMap<String, Method> exceptionsMethods = new HashMap<String, Method>();

		List<Method> mappings = new ArrayList<Method>();
		// getMethods yields only public methods, inherited ones included, so hooks and mappings
		// must be public. Its order is unspecified, so two hooks with the same name replace each
		// other in no fixed order.
		Method[] methods = handlerClass.getMethods();
		for (Method m : methods) {
			ServiceRequestInit initMethod = m.getAnnotation(ServiceRequestInit.class);
			ServiceEngineProperty prop = m.getAnnotation(ServiceEngineProperty.class);
			ServiceRegister reg = m.getAnnotation(ServiceRegister.class);

			ServiceRequestAfter after = m.getAnnotation(ServiceRequestAfter.class);
			ServiceRequestBefore before = m.getAnnotation(ServiceRequestBefore.class);
			ServiceRequestAuthentication auth = m.getAnnotation(ServiceRequestAuthentication.class);
			ServiceRequestMapping mapping = m.getAnnotation(ServiceRequestMapping.class);
			ServiceName name = m.getAnnotation(ServiceName.class);
			ServiceResponseException exception = m.getAnnotation(ServiceResponseException.class);

			// ServiceResponseException is not in this check, so it can sit beside one of these
			// annotations. On a mapping method, however, the mapping branch below continues first,
			// and the exception branch is never reached.
			aloneAnnotation(initMethod, prop, reg, after, before, auth, mapping, name);

			// Init, engine property, name and register methods all land in one list; the caller
			// must read each method's annotations again to tell them apart.
			if (initMethod != null) {
				initMethods.add(m);
			}
			if (prop != null) {
				initMethods.add(m);
			}

			if (name != null) {
				initMethods.add(m);
			}

			if (reg != null) {
				Class<?>[] types = m.getParameterTypes();
				// public void serviceRegister(String serviceName, String serviceDomain, String
				// engineId,boolean registeredOrUnregistered)
				if (types.length != 4 || !types[0].equals(String.class) || !types[1].equals(String.class)
						|| !types[2].equals(String.class)
						|| !(types[3].equals(boolean.class) || types[3].equals(Boolean.class))) {

					HstpServiceEngine.LOG.warn(
							"ServiceRegister.method(String serviceName,String serviceDomain,String engineId,boolean registeredOrUnregistered)");
					throw new ServiceEngineException("invalid method of ServiceRegister: " + m);
				}
				// Each address is parsed only so that a malformed one fails now. The parsed
				// results are discarded.
				for (final String s : reg.value()) {
					ServiceRegisterAddress.parse(s);
				}
				for (final String address : reg.address()) {
					ServiceRegisterAddress.parse(address);
				}

				initMethods.add(m);
			}

			// isAssignableFrom requires each parameter to accept the given type, so Object is
			// accepted in place of ServiceRequest. The third parameter, the auth object, is not
			// checked.
			if ((before = m.getAnnotation(ServiceRequestBefore.class)) != null) {
				Class<?>[] mClasses = m.getParameterTypes();
				// (ServiceRequest request, ServiceRequestMethodDescription description, Object
				// auth,Object[] beforeReturnValue)

				if (mClasses.length != 4 || !mClasses[0].isAssignableFrom(ServiceRequest.class)
						|| !mClasses[3].equals(Object[].class)
						|| !mClasses[1].isAssignableFrom(ServiceRequestMethodDescription.class)) {
					HstpServiceEngine.LOG.warn(
							"ServiceRequestBefore.method(ServiceRequest request,ServiceRequestHandlerDescription description,? authObject,Object[] beforeReturnValue)");
					throw new ServiceEngineException("invalid method of ServiceRequestBefore: " + m);
				}
				beforeMethods.put(before.value().trim(), m);
				continue;
			}
			// Only the parameter count and the first type are checked. onRequest passes the
			// response headers, the response message and the return value as the other three
			// arguments.
			if ((after = m.getAnnotation(ServiceRequestAfter.class)) != null) {
				Class<?>[] mClasses = m.getParameterTypes();
				// afterQuery(ServiceRequest request, ? headers, ? messages, ?returnValue)
				if (mClasses.length != 4 || !mClasses[0].isAssignableFrom(ServiceRequest.class)) {
					HstpServiceEngine.LOG.warn(
							"ServiceRequestAfter.method(ServiceRequest request,? respHeaders,? respValue,? returnValue)");
					throw new ServiceEngineException("invalid method of ServiceRequestAfter: " + m);
				}
				afterMethods.put(after.value().trim(), m);
				continue;
			}
			// Apart from the first parameter, onRequest fills an auth method's parameters by exact
			// type (Class, int[], boolean), so other types receive null.
			if ((auth = m.getAnnotation(ServiceRequestAuthentication.class)) != null) {
				Class<?>[] mClasses = m.getParameterTypes();
				// auth(ServiceRequest request,Class<T> type)
				if (mClasses.length <= 0 || !mClasses[0].isAssignableFrom(ServiceRequest.class)
						|| m.getReturnType().equals(void.class)) {
					throw new ServiceEngineException("invalid method of ServiceRequestAuthentication: " + m);
				}
				authMethods.put(auth.value().trim(), m);
				continue;
			}
			if (m.getAnnotation(ServiceRequestMapping.class) != null) {
				mappings.add(m);
				continue;
			}

			// onRequest invokes this with exactly the request and the thrown target, and its
			// return value becomes the response body.
			if ((exception = m.getAnnotation(ServiceResponseException.class)) != null) {
				Class<?>[] mClasses = m.getParameterTypes();
				// exceptionMethod(ServiceRequest request, Throwable throwable)
				if (mClasses.length <= 1 || !mClasses[0].isAssignableFrom(ServiceRequest.class)
						|| !mClasses[1].isAssignableFrom(Throwable.class) || m.getReturnType().equals(void.class)) {
					throw new ServiceEngineException("invalid method of ServiceResponseException: " + m);
				}
				exceptionsMethods.put(exception.value().trim(), m);
				continue;
			}
		}

		// Hook names are looked up by the trimmed annotation attributes. A name with no match
		// gives null, so the mapping runs without that hook instead of failing registration.
		StringBuilder allPaths = new StringBuilder();
		for (Method m : mappings) {
			ServiceRequestMapping annotation = m.getAnnotation(ServiceRequestMapping.class);
			String beforeName = annotation.before().trim();
			Method before = beforeMethods.get(beforeName);
			String afterName = annotation.after().trim();
			Method after = afterMethods.get(afterName);
			String exceptionName = annotation.exception().trim();
			Method exception = exceptionsMethods.get(exceptionName);
			// register returns the indented full paths it actually bound, or an empty string when
			// every path was refused.
			String showPaths = register(serviceName, basePath, annotation, m, before, after, exception, authMethods);
			if (allPaths.length() != 0) {
				allPaths.append("\r\n").append(showPaths);
			} else {
				allPaths.append(showPaths);
			}
		}
		if (allPaths.length() != 0) {
			HstpServiceEngine.SERVICE_REGISTER_LOG
					.info(this._handler.getClass().getName() + "\r\n" + serviceName + "@:\r\n" + allPaths.toString());
		} else {
			HstpServiceEngine.SERVICE_REGISTER_LOG.warn(this._handler.getClass().getName() + "\r\n" + serviceName
					+ "@:\r\n" + "    not found any mappings");
		}
		return initMethods;

	}

	/**
	 * The position passed in is the field recorded so far. Any value above -1 means this
	 * annotation was already seen on another parameter.
	 */
	private void checkParameter(Method m, Annotation a, int position) throws ServiceEngineException {
		if (position > -1) {
			throw new ServiceEngineException(
					m.getName() + " duplicate  parameter of " + a + " in " + m.toString() + "");
		}
	}

	/**
	 * Validates each annotated parameter and builds the MethodInfo and the schemas. It then binds
	 * every distinct path and returns the list of bound full paths for the log.
	 */
	private String register(String serviceName, String basePath, ServiceRequestMapping annotation, Method m,
			Method before, Method after, Method exception, HashMap<String, Method> auths)
			throws ServiceEngineException {
		MethodInfo info = new MethodInfo();
		info._method = m;
		info._returnType = m.getReturnType();
		info._parameterClasses = m.getParameterTypes();
		info._genericParameterTypes = m.getGenericParameterTypes();
		Method auth = null;
		Class<?> authType = null;
		boolean authAnonymous = false;
		int[] authRole = null;

		Annotation[][] annotations = m.getParameterAnnotations();
		// Each recognised annotation overwrites index i, so on a parameter with several of them
		// the last one in declaration order is the one beforeRequest uses.
		Annotation[] parameterAnnotations = new Annotation[annotations.length];
		String description = annotation.description();

		Map<String, Object> requestSchema = new HashMap<>();
		Map<String, Object> responseSchema = new HashMap<>();

		for (int i = 0; i < annotations.length; i++) {
			Annotation[] paramAnnotations = annotations[i];
			for (Annotation anno : paramAnnotations) {
				if (anno instanceof USLParameter) {
					parameterAnnotations[i] = anno;
				} else if (anno instanceof ServiceRequestAuthentication) {
					String authName = ((ServiceRequestAuthentication) anno).value();
					authAnonymous = ((ServiceRequestAuthentication) anno).anonymous();
					authRole = ((ServiceRequestAuthentication) anno).role();
					auth = auths.get(authName);
					if (auth == null) {
						throw new ServiceEngineException("ServiceRequestAuthentication method '" + authName
								+ "' not found in ServiceRequestMapping method " + m.toString());
					}
					// The auth method's return type and the annotated parameter must be related: a
					// narrower return fits as it is, and a broader one, such as Object, is left to
					// the auth method, which is handed the parameter's class.
					if (!auth.getReturnType().isAssignableFrom(info._parameterClasses[i])
							&& !info._parameterClasses[i].isAssignableFrom(auth.getReturnType())) {
						throw new ServiceEngineException("ServiceRequestAuthentication method " + auth.toString()
								+ " return value not match ServiceRequestMapping method " + m.toString());
					}
					// The declared class of the parameter is later passed to any Class-typed
					// parameter of the auth method.
					authType = info._parameterClasses[i];
					checkParameter(m, anno, info._requestAuthenticationPosition);

					parameterAnnotations[i] = anno;
					info._requestAuthenticationPosition = i;
				} else if (anno instanceof ServiceRequestHeaders) {
					// A String[] parameter needs a header name because beforeRequest then fetches
					// every value of that header. A ServiceHeaders parameter with an empty name
					// receives the whole header set.
					Class<?> type = info._parameterClasses[i];
					if (type.equals(String[].class)) {
						if (((ServiceRequestHeaders) anno).value().trim().isEmpty()) {
							throw new ServiceEngineException(
									"ServiceRequestHeaders String[] parameter type must have not empty value");
						}
					} else if (!info._parameterClasses[i].equals(ServiceHeaders.class)) {
						throw new ServiceEngineException(
								"ServiceRequestHeaders parameter type must be ServiceHeaders or String[]");
					}
					checkParameter(m, anno, info._requestHeadersPosition);

					parameterAnnotations[i] = anno;
					info._requestHeadersPosition = i;
				} else if (anno instanceof ServiceRequestMessage) {
					checkParameter(m, anno, info._requestMessagePosition);

					parameterAnnotations[i] = anno;
					info._requestMessagePosition = i;
					// The schema of this parameter is what the service description reports as the
					// request shape.
					requestSchema = ServiceRequestSchemaGenerator.getMethodParametersSchema(info._method, i);
				} else if (anno instanceof ServiceResponseMessage) {
					checkParameter(m, anno, info._responseMessagePosition);

					parameterAnnotations[i] = anno;
					info._responseMessagePosition = i;
					responseSchema = ServiceRequestSchemaGenerator.getMethodParametersSchema(info._method, i);
				} else if (anno instanceof ServiceResponseHeaders) {
					if (!info._parameterClasses[i].equals(ServiceHeaders.class)) {
						throw new ServiceEngineException("ServiceResponseHeaders parameter type must be ServiceHeaders");
					}
					checkParameter(m, anno, info._responseHeadersPosition);

					parameterAnnotations[i] = anno;
					info._responseHeadersPosition = i;
				} else if (anno instanceof ServiceRequestHeader || anno instanceof ServiceEngineProperty) {
					parameterAnnotations[i] = anno;
				} else if (anno instanceof ServiceRequestException) {
					// This is not stored in parameterAnnotations, so beforeRequest leaves the
					// argument null; it is set only when beforeRequest fails. The type must be
					// exactly Exception.
					if (!info._parameterClasses[i].equals(Exception.class)) {
						throw new ServiceEngineException(
								"ServiceRequestException parameter type must be java.lang.Exception");
					}
					info._requestExceptionPosition = i;
				}
			}
		}
		info._parameterAnnotations = parameterAnnotations;
		// Stored before any path is bound, so a request that arrives right after binding finds its
		// MethodInfo.
		this._parameterTypeMap.put(m, info);
		StringBuilder allPaths = new StringBuilder();
		// value and path are merged and exact duplicates collapse. Strings that differ only in
		// leading slashes survive: value {"/a"} with path {"a"} keeps both, and both become "a"
		// below and are registered twice.
		HashSet<String> paths = new HashSet<String>();
		paths.addAll(Arrays.asList(annotation.value()));
		paths.addAll(Arrays.asList(annotation.path()));
		for (String path : paths) {
			// Lets invoke reach a public method even when the handler class itself is not public.
			m.setAccessible(true);
			// Every leading slash is removed, so "//x/y" becomes "x/y". ServicePathSpec then joins
			// it to basePath.
			while (path.startsWith("/")) {
				path = path.substring(1);
			}

			ServicePathSpec pathSpec = new ServicePathSpec(basePath, path);

			// A schema that cannot be serialised is left as an empty string, and registration goes
			// on.
			String requestJson = "";
			String responseJson = "";
			try {
				requestJson = JSON.toJson(requestSchema);
			} catch (Exception e) {

			}

			try {
				responseJson = JSON.toJson(responseSchema);
			} catch (Exception e) {

			}
			MethodGroup methodGroup = new MethodGroup(m, before, after, exception, auth, authType, authAnonymous,
					authRole, annotation.serviceMode(), description, requestJson, responseJson);

			// On a refused bind, the current occupant is looked up only to log both class names.
			// The path is not added to _methodMap, so publish will not try it again.
			if (!addServiceRequestHandler(serviceName, methodGroup, pathSpec)) {
				ServiceRequestHandlerHolder serviceRequestHandlerHolder = _requestMap
						.find(pathSpec.getFullPath()).getResource();
				ServiceRequestHandler serviceRequestHandler = serviceRequestHandlerHolder.getServiceRequestHandler();
				String className = this._handler.getClass().getName();
				String oldClass = "";
				if (serviceRequestHandler instanceof ServiceRequestMappingHandler) {
					oldClass = ((ServiceRequestMappingHandler) serviceRequestHandler).getHandler().getClass().getName();
				} else {
					oldClass = serviceRequestHandler.getClass().getName();
				}
				HstpServiceEngine.SERVICE_REGISTER_LOG.warn("{}.duplicate({},{},{})", serviceName,
						pathSpec.getFullPath(), oldClass, className);
				continue;
			}
			// Only paths that were bound reach _methodMap.
			this._methodMap.put(path, methodGroup);
			// Paths are joined by CRLF and indented six spaces, to match the block that parse
			// logs.
			if (allPaths.length() != 0) {
				allPaths.append("\r\n      ");
			} else {
				allPaths.append("      ");
			}
			allPaths.append(pathSpec.getFullPath());
		}
		return allPaths.toString();
	}

	/**
	 * Binds every recorded path again under the given base path, logging the same duplicate
	 * warning as register for any path the bindings refuse. Groups are reused as they are, so
	 * hooks and schemas are not recomputed.
	 */
	public void publish(String serviceName, String basePath) {
		StringBuilder allPaths = new StringBuilder();
		HashSet<String> fullPaths = new HashSet<String>();
		for (Map.Entry<String, MethodGroup> entry : this._methodMap.entrySet()) {
			String path = entry.getKey();
			ServicePathSpec pathSpec = new ServicePathSpec(basePath, path);
			if (!addServiceRequestHandler(serviceName, entry.getValue(), pathSpec)) {
				ServiceRequestHandlerHolder serviceRequestHandlerHolder = _requestMap.find(pathSpec.getFullPath())
						.getResource();
				ServiceRequestHandler serviceRequestHandler = serviceRequestHandlerHolder.getServiceRequestHandler();
				String className = this._handler.getClass().getName();

				String oldClass = "";
				if (serviceRequestHandler instanceof ServiceRequestMappingHandler) {
					oldClass = ((ServiceRequestMappingHandler) serviceRequestHandler).getHandler().getClass().getName();
				} else {
					oldClass = serviceRequestHandler.getClass().getName();
				}
				HstpServiceEngine.SERVICE_REGISTER_LOG.warn("{}.duplicate({},{},{})", serviceName,
						pathSpec.getFullPath(), oldClass, className);
				continue;
			}
			if (allPaths.length() != 0) {
				allPaths.append("\r\n      ");
			} else {
				allPaths.append("      ");
			}
			allPaths.append(pathSpec.getFullPath());

		}

	}

	/**
	 * The description is added before the bind is tried, so it is recorded even for a path the
	 * bindings refuse. The result is the bindings' verdict.
	 */
	private boolean addServiceRequestHandler(String serviceName, MethodGroup group, ServicePathSpec pathSpec) {
		_engine.getServiceDescriptionRequestHandler().addServiceDescription(serviceName, pathSpec.getFullPath(),
				group.description, group.requestSchema, group.responseSchema);
		return _requestMap.register(pathSpec,
				new ServiceRequestHandlerHolder(this, group, group.serviceMode));
	}

	/**
	 * Default argument filler. It writes arguments in place, index-aligned with the parameter
	 * classes. A parameter that is neither ServiceRequest nor carries a recognised annotation
	 * stays null, as does any case below that finds no source value.
	 */
	@SuppressWarnings("unchecked")
	private void beforeRequest(ServiceRequest request,
			ServiceRequestMethodDescription description,
			Object auth,
			Object[] arguments) throws Exception {

		Class<?>[] parameterClasses = description.getParameterClasses();
		Type[] genericParameterTypes = description.getGenericParameterTypes();
		Annotation[] parameterAnnotations = description.getParameterAnnotations();
		ServiceHeaders headers = request.getRequestHeaders();
		for (int i = 0; i < arguments.length; i++) {

			Class<?> type = parameterClasses[i];
			Type genericParameterType = genericParameterTypes[i];
			// ServiceRequest is matched by exact class before annotations, so an annotation on
			// such a parameter is ignored.
			if (type.equals(ServiceRequest.class)) {
				arguments[i] = request;
				continue;
			}
			Annotation annotation;
			if ((annotation = parameterAnnotations[i]) != null) {
				if (annotation instanceof USLParameter) {
					// A String parameter gets the raw value; any other type is parsed as JSON, so
					// "42" becomes 42 for an Integer.
					String parameter = request.getUSL().getParameter(((USLParameter) annotation).value());
					if (type.equals(String.class)) {
						arguments[i] = parameter;
					} else {
						arguments[i] = JSON.fromJson(parameter, type);
					}
				} else if ((annotation instanceof ServiceRequestAuthentication)) {
					arguments[i] = auth;
				} else if ((annotation instanceof ServiceRequestHeaders)) {

					// An empty name gives the whole header set, which may be null. Otherwise every
					// value of that header is used, and only when headers exist.
					String value = ((ServiceRequestHeaders) annotation).value().trim();
					if (value.isEmpty()) {
						arguments[i] = headers;
					} else if (headers != null) {
						arguments[i] = headers.getHeaders(value);
					}
				} else if ((annotation instanceof ServiceRequestHeader)) {
					if (headers != null) {
						String value = ((ServiceRequestHeader) annotation).value().trim();
						if (type.equals(String.class)) {
							arguments[i] = headers.getHeader(value);
						} else {
							arguments[i] = JSON.fromJson(headers.getHeader(value), type);
						}
					}
				} else if ((annotation instanceof ServiceRequestMessage)) {
					// A missing or empty body leaves the argument null. Text is decoded with the
					// platform default charset, and a parse failure such as a body of "abc" for a
					// Long propagates to onRequest.
					byte[] bytes = request.getRequestMessage();
					if (bytes != null && bytes.length > 0) {
						if (type.equals(String.class)) {
							arguments[i] = new String(bytes);
						} else if (type.equals(byte[].class)) {
							arguments[i] = request.getRequestMessage();
						} else if (Number.class.equals(type) || BigDecimal.class.equals(type)) {
							arguments[i] = new BigDecimal(new String(bytes));
						} else if (Long.class.equals(type)) {
							arguments[i] = Long.parseLong(new String(bytes));
						} else if (Integer.class.equals(type)) {
							arguments[i] = Integer.parseInt(new String(bytes));
						} else if (Double.class.equals(type)) {
							arguments[i] = Double.parseDouble(new String(bytes));
						} else if (Float.class.equals(type)) {
							arguments[i] = Float.parseFloat(new String(bytes));
						} else if (Boolean.class.equals(type)) {
							arguments[i] = Boolean.parseBoolean(new String(bytes));
						} else {
							// The generic type is passed so that a parameter like List<Foo> is
							// read with its element type.
							arguments[i] = JSON.fromJson(bytes, genericParameterType);
						}
					}
				} else if ((annotation instanceof ServiceResponseHeaders)) {
					// Response holders are created fresh through a no-arg constructor, which may
					// be non-public. The mapping method fills them, and onRequest reads the same
					// instances afterwards. A class with no such constructor throws here.
					Constructor<?> constructor = type.getDeclaredConstructor();
					constructor.setAccessible(true);
					arguments[i] = constructor.newInstance();
				} else if ((annotation instanceof ServiceResponseMessage)) {
					Constructor<?> constructor = type.getDeclaredConstructor();
					constructor.setAccessible(true);
					arguments[i] = constructor.newInstance();
				} else if ((annotation instanceof ServiceEngineProperty)) {
					// An absent property leaves null. A value of a fitting type is passed as it
					// is; a String parameter gets its JSON text; any other type is converted
					// through JSON.
					String propertyKey = ((ServiceEngineProperty) annotation).value();
					Object propertyValue = _engine.getProperty(propertyKey);
					if (propertyValue != null) {
						if (type.isAssignableFrom(propertyValue.getClass())) {
							arguments[i] = propertyValue;
						} else if (type.equals(String.class)) {
							arguments[i] = JSON.toJson(propertyValue);
						} else {
							arguments[i] = JSON.convertTo(propertyValue, type);
						}
					}
				}
			}
		}

	}

	@Override
	public void onRequest(ServiceRequest request) throws Exception {

	}

	/**
	 * Serves one request for the given group. The success path returns from inside the try, so the
	 * error at the end is reached only when group is null.
	 */
	@SuppressWarnings("unchecked")
	public void onRequest(ServiceRequest request, MethodGroup group) throws Exception {
		String path = request.getUSL().getPath();
		if (group != null) {
			Method before = group.before;
			Method after = group.after;
			Method auth = group.auth;
			Method exception = group.exception;

			Object respHeaders = null;
			try {

				// Present because register stored it before binding the path.
				MethodInfo info = _parameterTypeMap.get(group.method);
				Object authObject = null;

				int errorCode = 0;
				String errorMessage = null;
				if (auth != null) {
					try {
						// Each auth parameter is filled by its exact declared type: the request,
						// the parameter's Class, the role array, or the primitive anonymous flag.
						// A Boolean wrapper or any other type gets null.
						Object[] authParas = new Object[group.authParameterTypes.length];
						for (int i = 0; i < group.authParameterTypes.length; i++) {
							if (group.authParameterTypes[i].equals(ServiceRequest.class)) {
								authParas[i] = request;
							}
							if (group.authParameterTypes[i].equals(Class.class)) {
								authParas[i] = group.authType;
							}
							if (group.authParameterTypes[i].equals(int[].class)) {
								authParas[i] = group.authRoles;
							}
							if (group.authParameterTypes[i].equals(boolean.class)) {
								authParas[i] = group.authAnonymous;
							}
						}
						auth.setAccessible(true);

						authObject = auth.invoke(_handler, authParas);
						// With anonymous allowed, a null result is accepted, so the mapping runs
						// with a null auth argument. Without it, a null result rejects the request
						// with code 252.
						if (authObject == null && (!group.authAnonymous)) {
							errorCode = 252;
						}
					} catch (Exception e) {
						errorCode = 252;
						// Reflective invoke wraps the auth method's own exception, so the message
						// comes from the cause; one that has no cause, such as an argument
						// mismatch, gives its own.
						errorMessage = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
					}
					// This exception is not an InvocationTargetException, so the dedicated catch
					// below rethrows it unchanged instead of wrapping it.
					if (errorCode > 0) {
						throw new ServiceUnauthorizedException(errorMessage);
					}

				}
				// One slot per mapping parameter. The before hook or beforeRequest fills it, and
				// it is then passed as the argument list.
				Object[] beforeReturnValue = new Object[info.getParameterClasses().length];

				// When the default filler fails and an exception parameter exists, the failure
				// becomes that argument and the mapping still runs, with other slots possibly
				// unfilled. A before hook has no such fallback.
				if (before == null) {
					try {
						beforeRequest(request, info, authObject, beforeReturnValue);
					} catch (Exception e) {
						if (info._requestExceptionPosition > -1) {
							beforeReturnValue[info._requestExceptionPosition] = e;
						} else {
							throw e;
						}
					}
				} else {
					before.setAccessible(true);
					before.invoke(_handler, request, info, authObject, beforeReturnValue);
				}

				// The holders are taken from the argument slots before invocation, because the
				// mapping fills these same objects.
				Object respValue = null;
				int position = info._responseMessagePosition;
				if (position > -1) {
					respValue = beforeReturnValue[position];
				}
				position = info._responseHeadersPosition;
				if (position > -1) {
					respHeaders = beforeReturnValue[position];
				}
				group.method.setAccessible(true);

				Object returnValue = group.method.invoke(_handler, beforeReturnValue);
				// With an after hook, responding is left entirely to the hook; nothing is sent
				// here.
				if (after != null) {
					after.setAccessible(true);
					after.invoke(_handler, request, respHeaders, respValue, returnValue);
				} else {
					// A non-null response-message object replaces the return value. String bodies
					// use text/plain with default-charset bytes; byte[] uses octet-stream; Number
					// and Boolean use their toString text; other non-null values become JSON; null
					// sends no body.
					if (respValue != null) {
						returnValue = respValue;
					}
					String contentType = "text/plain";
					byte[] respMsg = null;
					if (returnValue instanceof String) {
						respMsg = ((String) returnValue).getBytes();
					} else if (returnValue instanceof byte[]) {
						contentType = "application/octet-stream";
						respMsg = (byte[]) returnValue;
					} else if (returnValue instanceof Number || returnValue instanceof Boolean) {
						//返回类型是 int,long,float,double,boolean的值
						respMsg = returnValue.toString().getBytes();
					} else {
						if (returnValue != null) {
							contentType = "application/json";
							respMsg = JSON.toJsonBytes(returnValue);
						}
					}
					// A String that does not parse as headers is kept whole under the key "_".
					// Other objects go through JSON first, and null yields empty headers.
					// Content-Type is added only when absent, so the mapping can set its own.
					ServiceHeaders headers = null;
					if (respHeaders instanceof ServiceHeaders) {
						headers = (ServiceHeaders) respHeaders;
					} else if (respHeaders instanceof String) {
						headers = ServiceHeaders.parse((String) respHeaders);
						if (headers == null) {
							headers = new ServiceHeaders();
							headers.addHeader("_", (String) respHeaders);
						}
					} else if (respHeaders != null) {
						String jsonText = JSON.toJson(respHeaders);
						headers = ServiceHeaders.parse(jsonText);
						if (headers == null) {
							headers = new ServiceHeaders();
							headers.addHeader("_", jsonText);
						}
					} else {
						headers = new ServiceHeaders();
					}
					if (headers.getHeader("Content-Type") == null) {
						headers.addHeader("Content-Type", contentType);
					}
					request.respond(headers, respMsg);
				}
				return;
			} catch (InvocationTargetException e) {
				Throwable t = e.getTargetException();
				if (exception != null) {
					try {

						exception.setAccessible(true);
						// The exception hook's result is encoded exactly as a normal return value
						// would be.
						Object returnValue = exception.invoke(_handler, request, t);

						String contentType = "text/plain";
						byte[] respMsg = null;
						if (returnValue instanceof String) {
							respMsg = ((String) returnValue).getBytes();
						} else if (returnValue instanceof byte[]) {
							contentType = "application/octet-stream";
							respMsg = (byte[]) returnValue;
						} else if (returnValue instanceof Number || returnValue instanceof Boolean) {
							//返回类型是 int,long,float,double,boolean的值
							respMsg = returnValue.toString().getBytes();
						} else {
							if (returnValue != null) {
								contentType = "application/json";
								respMsg = JSON.toJsonBytes(returnValue);
							}
						}
						ServiceHeaders headers = null;
						if (respHeaders instanceof ServiceHeaders) {
							headers = (ServiceHeaders) respHeaders;
						} else if (respHeaders instanceof String) {
							headers = ServiceHeaders.parse((String) respHeaders);
							if (headers == null) {
								headers = new ServiceHeaders();
								headers.addHeader("_", (String) respHeaders);
							}
						} else if (respHeaders != null) {
							String jsonText = JSON.toJson(respHeaders);
							headers = ServiceHeaders.parse(jsonText);
							if (headers == null) {
								headers = new ServiceHeaders();
								headers.addHeader("_", jsonText);
							}
						} else {
							headers = new ServiceHeaders();
						}
						if (headers.getHeader("Content-Type") == null) {
							headers.addHeader("Content-Type", contentType);
						}
						request.respond(headers, respMsg);
						return;
					} catch (Exception e2) {
						// If the exception hook itself fails, that failure is attached to the
						// original throwable, which is then rethrown below.
						t.addSuppressed(e2);
					}
				}

				// Exceptions are rethrown unchanged, while Errors and other throwables are
				// wrapped. An exception thrown from this catch is not caught by the sibling
				// catches below.
				if (t instanceof Exception) {
					throw (Exception) t;
				}
				throw new ServiceEngineException(t);

			} catch (ServiceUnauthorizedException e) {
				throw e;
			} catch (Throwable t) {
				throw new ServiceEngineException(t);
			}
		}
		// Reached only when no group was given for the path.
		String error = "not method handle \"" + path + "\" in " + request.getUSL().getServiceName() + "@"
				+ this._handler.getClass().getName();
		HstpServiceEngine.SERVICE_REGISTER_LOG.error("onRequest({})", path);
		throw new ServiceEngineException(error);
	}

	@Override
	public String toString() {
		// Delegates to the wrapped handler, so logs show the user object rather than this wrapper.
		return _handler.toString();
	}
}
