package appnet.hstp;

import java.io.IOException;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * Makes the TLS context of a host or gateway from its SSL config; registered by name with
 * ServiceEngineFactory.
 */
public interface SSLContextFactory {

    /**
     * config is the host or gateway SSL map whose "name" picked this factory.
     */
    SSLContext createSSLContext(Map<String, String> config, boolean isClient) throws IOException;

    SSLEngine createSSLEngine(SSLContext context, boolean isClient);
}
