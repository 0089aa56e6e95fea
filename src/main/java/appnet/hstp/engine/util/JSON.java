/*
 * Wraps a single shared Jackson ObjectMapper in static helpers. They serialize to text or bytes,
 * parse by Class, TypeReference or reflective Type, and convert between object shapes, turning
 * checked IOExceptions into UncheckedIOException.
 */
package appnet.hstp.engine.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;

/**
 * The engine's one Jackson mapper; failures come back unchecked.
 */
public final class JSON {

    /**
     * Default configuration; an ObjectMapper that is not reconfigured after creation can be shared
     * across threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JSON() {
    }

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            // JsonProcessingException is an IOException, so serialization failures surface here
            // wrapped.
            throw new UncheckedIOException(e);
        }
    }

    public static byte[] toJsonBytes(Object value) {
        try {
            return MAPPER.writeValueAsBytes(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static <T> T fromJson(String text, Class<T> type) {
        try {
            return MAPPER.readValue(text, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static <T> T fromJson(String text, TypeReference<T> type) {
        try {
            return MAPPER.readValue(text, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static <T> T fromJson(byte[] data, Type type) {
        try {
            // constructType turns a reflective Type, such as List<Foo> taken from a generic
            // parameter, into a JavaType, so the element type is kept during the read.
            return MAPPER.readValue(data, MAPPER.constructType(type));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static <T> T convertTo(Object value, Class<T> type) {
        // Unlike the other helpers, a failure here comes from Jackson as IllegalArgumentException,
        // not UncheckedIOException.
        return MAPPER.convertValue(value, type);
    }
}
