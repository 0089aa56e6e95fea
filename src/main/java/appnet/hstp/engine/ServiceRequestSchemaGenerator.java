/*
 * Builds JSON-schema-like maps from a method parameter's generic type. Strings, chars and enums
 * map to string, integral types to integer, other numerics to number, and arrays and collections
 * to array with an items schema; anything else maps to object. Plain classes are expanded into
 * properties from their instance fields, recursing through the same schema method with one
 * visiting set passed down the call chain.
 */
package appnet.hstp.engine;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * JSON schemas of the message parameters of mapped methods, for the service descriptions.
 */
class ServiceRequestSchemaGenerator {

	static Map<String, Object> getMethodParametersSchema(Method method, int index) {
		// An index outside the method's parameters throws ArrayIndexOutOfBoundsException; each
		// call starts with an empty visiting set.
		return schema(method.getGenericParameterTypes()[index], new HashSet<>());
	}

	/**
	 * The classes on the way down stop a type that holds itself.
	 */
	private static Map<String, Object> schema(Type type, Set<Class<?>> visiting) {
		Map<String, Object> schema = new LinkedHashMap<>();
		// A type variable, wildcard or generic array type is neither of the two forms and falls
		// back to Object, ending up as a bare object.
		Class<?> c = type instanceof ParameterizedType p ? (Class<?>) p.getRawType() : type instanceof Class<?> k ? k : Object.class;
		if (c == String.class || c == char.class || c == Character.class || c.isEnum()) {
			schema.put("type", "string");
		} else if (c == int.class || c == long.class || c == short.class || c == byte.class
				|| c == Integer.class || c == Long.class || c == Short.class || c == Byte.class) {
			schema.put("type", "integer");
		} else if (c.isPrimitive() && c != boolean.class || Number.class.isAssignableFrom(c)) {
			schema.put("type", "number");
		} else if (c == boolean.class || c == Boolean.class) {
			schema.put("type", "boolean");
		} else if (c.isArray() || Collection.class.isAssignableFrom(c)) {
			schema.put("type", "array");
			// Arrays use their raw component class; a parameterized collection uses its first type
			// argument and a raw one uses Object. So List<String> gives items of type string and a
			// raw List gives items of type object with no properties.
			Type item = c.isArray() ? c.getComponentType()
					: type instanceof ParameterizedType p ? p.getActualTypeArguments()[0] : Object.class;
			schema.put("items", schema(item, visiting));
		} else {
			schema.put("type", "object");
			// Maps and Object stay bare objects. add returns false for a class already on the
			// current path, so for a Node with a field Node next, next becomes a bare object and
			// recursion stops.
			if (!Map.class.isAssignableFrom(c) && c != Object.class && visiting.add(c)) {
				Map<String, Object> properties = new LinkedHashMap<>();
				// Walks from the class up through its superclasses; an interface reaches a null
				// superclass at once.
				for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
					for (Field field : k.getDeclaredFields()) {
						if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
							// Subclass fields are visited first, so putIfAbsent keeps a subclass
							// field over a same-named superclass one; static and synthetic fields
							// are skipped.
							properties.putIfAbsent(field.getName(), schema(field.getGenericType(), visiting));
						}
					}
				}
				// Removing the class on the way back up limits the cut to true cycles, so a class
				// used by two sibling fields is expanded under both.
				visiting.remove(c);
				schema.put("properties", properties);
			}
		}
		return schema;
	}
}
