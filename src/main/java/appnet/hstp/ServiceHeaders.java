/*
 * Keeps header names in insertion order, each with one or more values. The values travel as a JSON
 * object: toString writes a lone value as a string and several as an array, and parse reads either
 * form back.
 */
package appnet.hstp;

import appnet.hstp.engine.util.JSON;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named header values, sent as a JSON object whose values are one string or a list of them.
 */
public class ServiceHeaders {

    /**
     * A shared instance that addHeader would change for everyone holding it.
     */
    public static final ServiceHeaders EMPTY = new ServiceHeaders();

    /**
     * Insertion order is what lets toString emit headers in the order they were added.
     */
    private final LinkedHashMap<String, List<String>> _headers = new LinkedHashMap<>();

    public ServiceHeaders addHeader(String name, String value) {
        // A repeated name appends rather than replaces, so addHeader("A","1").addHeader("A","2")
        // keeps both values.
        _headers.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
        return this;
    }

    /**
     * The first value, or null.
     */
    public String getHeader(String name) {
        List<String> values = _headers.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public String[] getHeaders(String name) {
        List<String> values = _headers.get(name);
        // The returned array is a new one, so writing to it leaves the headers unchanged.
        return values == null ? null : values.toArray(new String[0]);
    }

    /**
     * Null when the text is not a JSON object.
     */
    public static ServiceHeaders parse(String text) {
        Map<String, Object> map;
        try {
            map = JSON.fromJson(text, new TypeReference<Map<String, Object>>() {
            });
        } catch (Exception e) {
            return null;
        }
        // The JSON text null parses to a null map and ends here.
        if (map == null) {
            return null;
        }
        ServiceHeaders headers = new ServiceHeaders();
        map.forEach((name, value) -> {
            if (value instanceof List<?> list) {
                // Non-string values are kept as text, so {"n":[1,true]} gives "1" and "true", and
                // a JSON null stays null.
                list.forEach(v -> headers.addHeader(name, v == null ? null : String.valueOf(v)));
            } else {
                headers.addHeader(name, value == null ? null : String.valueOf(value));
            }
        });
        return headers;
    }

    @Override
    public String toString() {
        Map<String, Object> map = new LinkedHashMap<>();
        // {"From":["example"]} is written back as {"From":"example"}, and two values stay an
        // array.
        _headers.forEach((name, values) -> map.put(name, values.size() == 1 ? values.get(0) : values));
        return JSON.toJson(map);
    }
}
