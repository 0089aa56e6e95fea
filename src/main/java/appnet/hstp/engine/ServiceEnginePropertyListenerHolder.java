/*
 * Holds property-change listeners, which are reflective methods registered under a property key or
 * a wildcard key ending in ".*", and calls them when a property changes. addListener normalizes
 * the key and validates the method signature, match picks the listener set for a concrete key, and
 * fire invokes every method in that set with values converted by JSON.convertTo to the declared
 * parameter types.
 */
package appnet.hstp.engine;

import appnet.hstp.engine.util.JSON;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceEnginePropertyListenerHolder {

    /**
     * A listener method bound to its target object, together with the declared types of its
     * new-value and old-value parameters.
     */
    private static class MethodInfo {
        Method method;
        Object handler;

        Class<?> pnType;
        Class<?> poType;

        /**
         * Accepts only methods of the form (String, N, O) where N is assignable from O, and throws
         * IllegalArgumentException otherwise. Access checks are turned off so that non-public
         * methods can be called.
         */
        MethodInfo(Object handler, Method method) {
            this.method = method;
            this.method.setAccessible(true);

            // expected signature: (String key, new value, old value)
            Class<?>[] paraTypes = method.getParameterTypes();
            if (paraTypes.length != 3
                    || !paraTypes[0].equals(String.class)
                    || !paraTypes[1].isAssignableFrom(paraTypes[2])) {
                throw new IllegalArgumentException(method + " old property type is not assignable from new property type");
            }

            pnType = paraTypes[1];
            poType = paraTypes[2];

            this.handler = handler;
        }

        /**
         * Null or already-compatible values pass through unchanged; any other value is converted
         * by JSON.convertTo to the parameter type.
         */
        void generateParam(Object value, Class<?> paraType, Object[] params, int index) {
            if (value != null && !paraType.isAssignableFrom(value.getClass())) {
                params[index] = JSON.convertTo(value, paraType);
            } else {
                params[index] = value;
            }
        }

        void invoke(String key, Object vn, Object vo) throws InvocationTargetException, IllegalAccessException {
            Object[] params = new Object[3];
            params[0] = key;
            generateParam(vn, pnType, params, 1);
            generateParam(vo, poType, params, 2);
            method.invoke(handler, params);
        }
    }

    private final ConcurrentHashMap<String, ConcurrentHashMap<Method, MethodInfo>> _listeners = new ConcurrentHashMap<>();

    /**
     * Removes spaces around dots, repeating until none remain, so "a .  b" becomes "a.b", then
     * trims the result. Adding the same method again replaces its entry.
     */
    public void addListener(String propKey, Object handler, Method method) {
        while (propKey.contains(". ")) {
            propKey = propKey.replace(". ", ".");
        }
        while (propKey.contains(" .")) {
            propKey = propKey.replace(" .", ".");
        }
        ConcurrentHashMap<Method, MethodInfo> listener = _listeners.computeIfAbsent(propKey.trim(),
                key -> new ConcurrentHashMap<>());
        listener.put(method, new MethodInfo(handler, method));
    }

    /**
     * An exact key wins immediately. Otherwise the longest ".*" key whose prefix, dot included,
     * begins propKey is used: for "db.pool.size", both "db.*" and "db.pool.*" match and
     * "db.pool.*" wins. Returns null when nothing matches.
     */
    private ConcurrentHashMap<Method, MethodInfo> match(String propKey) {
        ConcurrentHashMap<Method, MethodInfo> map = null;
        int keyLen = 0;
        for (Map.Entry<String, ConcurrentHashMap<Method, MethodInfo>> entry : _listeners.entrySet()) {
            String key = entry.getKey();
            if (key.equals(propKey)) {
                return entry.getValue();
            } else {
                if (key.endsWith(".*") && key.length() > keyLen &&
                        propKey.startsWith(key.substring(0, key.length() - 1))) {
                    keyLen = key.length();
                    map = entry.getValue();
                }
            }
        }
        return map;
    }

    /**
     * Returns true as soon as the value has been prepared for the parameter type of one listener
     * in the matched set, and false when no key matches; the prepared parameter is not kept.
     */
    public boolean verify(String propKey, Object obj) {
        ConcurrentHashMap<Method, MethodInfo> map = match(propKey);
        if (map != null) {
            for (Map.Entry<Method, MethodInfo> entry : map.entrySet()) {
                entry.getKey();
                MethodInfo info = entry.getValue();
                Object[] params = new Object[3];
                info.generateParam(obj, info.pnType, params, 1);
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing for unmatched keys. The new value is converted up front and the old value
     * inside invoke. Any exception stops the loop and propagates, and the order of listeners
     * within the set is not defined.
     */
    public void fire(String propKey, Object obj, Object old) throws Exception {
        ConcurrentHashMap<Method, MethodInfo> map = match(propKey);
        if (map == null) {
            return;
        }
        for (Map.Entry<Method, MethodInfo> entry : map.entrySet()) {
            MethodInfo info = entry.getValue();
            info.invoke(propKey, JSON.convertTo(obj, info.pnType), old);
        }
    }
}
