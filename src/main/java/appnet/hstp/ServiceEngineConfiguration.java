/*
 * Holds one engine's settings and parses them from JSON. load reads the whole object into a map,
 * then copies each known key into typed fields, turning "host:port" texts into socket addresses
 * and scan texts into ServiceLocation objects. Every read, cast or parse failure ends as one
 * ServiceEngineException. Getters hand out the live collections, so changing them changes this
 * configuration. duplicate makes a separate copy, except for the selection policy, which both
 * copies share.
 */
package appnet.hstp;

import appnet.hstp.engine.util.JSON;
import appnet.hstp.exception.ServiceEngineException;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The settings of one engine, read from appnet-hstp-engine.json:
 * <pre>
 * {
 *   "properties": {"greeting": {"text": "hi"}},
 *   "serviceScans": ["echo@com.example.echo/api"],
 *   "serviceAddresses": ["echo@demo.com"],
 *   "hosts": ["127.0.0.1:7001"],
 *   "hostSSLConfigs": {"127.0.0.1:7001": {"name": "tls"}},
 *   "gateways": ["127.0.0.1:7002"],
 *   "gatewaySSLConfigs": {},
 *   "serviceDiscovery": false,
 *   "serviceSelectionPolicy": {"localFirst": true, "remoteEnable": true}
 * }
 * </pre>
 * Every part may be left out.
 */
public class ServiceEngineConfiguration {

    /**
     * Nested JSON maps for ServiceEngine.getProperty key paths; this field is not final because
     * load and duplicate replace it.
     */
    private Map<String, Object> _properties = new HashMap<>();
    private final List<ServiceLocation> _serviceScans = new ArrayList<>();
    private final List<String> _serviceAddresses = new ArrayList<>();
    /**
     * The same host:port listed twice is kept once, since equal InetSocketAddress values collapse
     * in the set.
     */
    private final HashSet<InetSocketAddress> _hosts = new HashSet<>();
    private final HashSet<InetSocketAddress> _gateways = new HashSet<>();
    /**
     * Keyed by the parsed address, so getHostSSLConfig must be given an equal InetSocketAddress,
     * not the text.
     */
    private final Map<InetSocketAddress, Map<String, String>> _hostSSLConfigs = new HashMap<>();
    private final Map<InetSocketAddress, Map<String, String>> _gatewaySSLConfigs = new HashMap<>();
    private boolean _serviceDiscovery;
    private ServiceSelectionPolicy _serviceSelectionPolicy = new ServiceSelectionPolicy();

    /**
     * Which engines serve a request: defaults are local first, remote enabled, and unknown
     * addresses resolved through routers and peers. Set only from the file.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class ServiceSelectionPolicy {
        /**
         * These initial values hold when the file has no serviceSelectionPolicy: local first,
         * remote on, both kinds of resolve on, the four restrictions off.
         */
        private boolean localFirst = true;
        private boolean localOnly;
        private boolean remoteEnable = true;
        private boolean remoteOnly;
        private boolean localDomainMatch;
        private boolean routerResolve = true;
        private boolean peerResolve = true;

        public boolean localFirst() {
            return localFirst;
        }

        public boolean localOnly() {
            return localOnly;
        }

        public boolean remoteEnable() {
            return remoteEnable;
        }

        public boolean remoteOnly() {
            return remoteOnly;
        }

        /**
         * When true, a named domain is served locally only by a service registered for it.
         */
        public boolean localDomainMatch() {
            return localDomainMatch;
        }

        public boolean routerResolve() {
            return routerResolve;
        }

        public boolean peerResolve() {
            return peerResolve;
        }
    }

    public ServiceEngineConfiguration duplicate() {
        ServiceEngineConfiguration copy = new ServiceEngineConfiguration();
        // A JSON round trip rebuilds every nested map, so later changes to either copy's
        // properties stay out of the other.
        copy._properties = JSON.fromJson(JSON.toJson(_properties), new TypeReference<HashMap<String, Object>>() {
        });
        // Only the collections are new here; ServiceLocation and InetSocketAddress elements are
        // shared, and their shown fields are final.
        copy._serviceScans.addAll(_serviceScans);
        copy._serviceAddresses.addAll(_serviceAddresses);
        copy._hosts.addAll(_hosts);
        copy._gateways.addAll(_gateways);
        // Each SSL map is copied one level deep, which covers the flat string-to-string maps it
        // holds.
        _hostSSLConfigs.forEach((address, config) -> copy._hostSSLConfigs.put(address, new HashMap<>(config)));
        _gatewaySSLConfigs.forEach((address, config) -> copy._gatewaySSLConfigs.put(address, new HashMap<>(config)));
        copy._serviceDiscovery = _serviceDiscovery;
        // Shared by reference; the shown policy class has getters only, and its fields are set
        // through @JsonAutoDetect field binding.
        copy._serviceSelectionPolicy = _serviceSelectionPolicy;
        return copy;
    }

    public static ServiceEngineConfiguration load(File file) throws ServiceEngineException {
        // try-with-resources closes the stream on success and on failure, and an IOException is
        // rewrapped with the file name.
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return load(in);
        } catch (IOException e) {
            throw new ServiceEngineException("config file " + file + " unreadable", e);
        }
    }

    @SuppressWarnings("unchecked")
    public static ServiceEngineConfiguration load(InputStream in) throws ServiceEngineException {
        ServiceEngineConfiguration cfg = new ServiceEngineConfiguration();
        try {
            // new String(bytes) decodes with the platform default charset.
            Map<String, Object> map = JSON.fromJson(new String(in.readAllBytes()), new TypeReference<Map<String, Object>>() {
            });
            // A properties value that is not an object is ignored, and the empty map stays.
            if (map.get("properties") instanceof Map<?, ?> properties) {
                cfg._properties = (Map<String, Object>) properties;
            }
            // A missing key gives an empty list. A non-list value, or a non-string element
            // reaching the String loop variable, throws ClassCastException, which the catch below
            // reports as an invalid config.
            for (String scan : (List<String>) map.getOrDefault("serviceScans", List.of())) {
                cfg._serviceScans.add(toServiceLocation(scan));
            }
            cfg._serviceAddresses.addAll((List<String>) map.getOrDefault("serviceAddresses", List.of()));
            for (String host : (List<String>) map.getOrDefault("hosts", List.of())) {
                cfg._hosts.add(toAddress(host));
            }
            for (String gateway : (List<String>) map.getOrDefault("gateways", List.of())) {
                cfg._gateways.add(toAddress(gateway));
            }
            ((Map<String, Map<String, String>>) map.getOrDefault("hostSSLConfigs", Map.of()))
                    .forEach((address, config) -> cfg._hostSSLConfigs.put(toAddress(address), config));
            ((Map<String, Map<String, String>>) map.getOrDefault("gatewaySSLConfigs", Map.of()))
                    .forEach((address, config) -> cfg._gatewaySSLConfigs.put(toAddress(address), config));
            // Only a JSON true turns discovery on; "true" as a string, 1 or a missing key leave it
            // false.
            cfg._serviceDiscovery = Boolean.TRUE.equals(map.get("serviceDiscovery"));
            if (map.get("serviceSelectionPolicy") != null) {
                cfg._serviceSelectionPolicy = JSON.convertTo(map.get("serviceSelectionPolicy"), ServiceSelectionPolicy.class);
            }
        } catch (Exception e) {
            // Casts, a bad port number and a host text without a colon all end here, carrying the
            // cause's message.
            throw new ServiceEngineException("invalid config: " + e.getMessage(), e);
        }
        return cfg;
    }

    /**
     * [name@]package[/path]
     */
    private static ServiceLocation toServiceLocation(String text) {
        String name = null;
        String path = null;
        int i;
        if ((i = text.indexOf('@')) > -1) {
            name = text.substring(0, i);
            text = text.substring(i + 1);
        }
        if ((i = text.indexOf('/')) > -1) {
            path = text.substring(i);
            text = text.substring(0, i);
        }
        return new ServiceLocation(name, text, path);
    }

    /**
     * host:port
     */
    private static InetSocketAddress toAddress(String text) {
        int i = text.lastIndexOf(':');
        return new InetSocketAddress(text.substring(0, i), Integer.parseInt(text.substring(i + 1)));
    }

    /**
     * A URL when the text has a scheme such as file: or http:, else null (then it is a file path).
     */
    public static URL toURL(String text) {
        try {
            URI uri = new URI(text);
            // A one-letter scheme counts as none, so "C:/conf/x.json" returns null and is treated
            // as a file path, while "file:/conf/x.json" becomes a URL. Parse errors and schemes
            // URL rejects also return null.
            return uri.getScheme() != null && uri.getScheme().length() > 1 ? uri.toURL() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The live map is returned, so a caller's puts change this configuration.
     */
    public Map<String, Object> getProperties() {
        return _properties;
    }

    public List<ServiceLocation> getServiceScans() {
        return _serviceScans;
    }

    public List<String> getServiceAddresses() {
        return _serviceAddresses;
    }

    public HashSet<InetSocketAddress> getHosts() {
        return _hosts;
    }

    public HashSet<InetSocketAddress> getGateways() {
        return _gateways;
    }

    /**
     * Null for a plain host; its "name" picks the SSLContextFactory registered under that name.
     */
    public Map<String, String> getHostSSLConfig(InetSocketAddress address) {
        return _hostSSLConfigs.get(address);
    }

    public Map<String, String> getGatewaySSLConfig(InetSocketAddress address) {
        return _gatewaySSLConfigs.get(address);
    }

    public boolean getServiceDiscovery() {
        return _serviceDiscovery;
    }

    public ServiceSelectionPolicy getServiceSelectionPolicy() {
        return _serviceSelectionPolicy;
    }
}
