/*
 * Parses and rebuilds service locators. create cuts the text from the outside in, taking the query
 * first, then the path, then the service name, then the endpoint, so '@' or ':' inside a path or
 * query never splits the address. Parsed parts are kept raw, and getParameter decodes on each
 * lookup.
 */
package appnet.hstp;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * A service locator: protocol://service@domain[:endpoint][/path][?query], such as
 * hstp://echo@local/hi?name=ann. The endpoint is the id of the engine to go through.
 */
public class USL {

    private final String _protocol;
    private final String _serviceName;
    private final String _domainName;
    private final String _endpoint;
    private final String _path;
    private final String _query;

    public USL(String protocol, String serviceName, String domainName, String endpoint, String path, String query) {
        _protocol = protocol;
        _serviceName = serviceName;
        _domainName = domainName;
        _endpoint = endpoint;
        // An empty or null path becomes "/", so getPath and toString always have a path.
        _path = path == null || path.isEmpty() ? "/" : path;
        _query = query;
    }

    public static USL create(String text) {
        int p = text.indexOf("://");
        // Rejects text without "://" and an empty protocol such as "://x".
        if (p <= 0) {
            throw new IllegalArgumentException("invalid USL: " + text);
        }
        String protocol = text.substring(0, p);
        String rest = text.substring(p + 3);
        String query = null;
        int q = rest.indexOf('?');
        if (q > -1) {
            query = rest.substring(q + 1);
            rest = rest.substring(0, q);
        }
        String path = null;
        int s = rest.indexOf('/');
        if (s > -1) {
            path = rest.substring(s);
            rest = rest.substring(0, s);
        }
        String serviceName = null;
        int a = rest.indexOf('@');
        if (a > -1) {
            serviceName = rest.substring(0, a);
            rest = rest.substring(a + 1);
        }
        String endpoint = null;
        int c = rest.indexOf(':');
        if (c > -1) {
            endpoint = rest.substring(c + 1);
            rest = rest.substring(0, c);
        }
        if (rest.isEmpty()) {
            throw new IllegalArgumentException("invalid USL: " + text);
        }
        return new USL(protocol, serviceName, rest, endpoint, path, query);
    }

    public String getProtocol() {
        return _protocol;
    }

    public String getServiceName() {
        return _serviceName;
    }

    public String getDomainName() {
        return _domainName;
    }

    public String getEndpoint() {
        return _endpoint;
    }

    public String getPath() {
        return _path;
    }

    public String getQuery() {
        return _query;
    }

    /**
     * The decoded value of the first query parameter of that name, or null.
     */
    public String getParameter(String name) {
        if (_query == null) {
            return null;
        }
        // Both key and value are URL-decoded, so "+" becomes a space. The first matching pair
        // wins, and a key with no '=' gives "".
        for (String pair : _query.split("&")) {
            int e = pair.indexOf('=');
            String key = e > -1 ? pair.substring(0, e) : pair;
            if (URLDecoder.decode(key, StandardCharsets.UTF_8).equals(name)) {
                return e > -1 ? URLDecoder.decode(pair.substring(e + 1), StandardCharsets.UTF_8) : "";
            }
        }
        return null;
    }

    /**
     * service@domain
     */
    public String getServiceAddress() {
        // A USL without a service name gives "null@" plus the domain.
        return _serviceName + "@" + _domainName;
    }

    @Override
    public String toString() {
        return _protocol + "://" + (_serviceName != null ? _serviceName + "@" : "") + _domainName
                + (_endpoint != null ? ":" + _endpoint : "") + _path + (_query != null ? "?" + _query : "");
    }
}
