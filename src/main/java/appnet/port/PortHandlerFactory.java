package appnet.port;

import javax.net.ssl.SSLEngine;

public interface PortHandlerFactory {

    /**
     * Null for a plain connection.
     */
    SSLEngine createSSLEngine(boolean isClient);

    /**
     * Receives the port that the new handler will serve.
     */
    PortHandler createLTXPortHandler(Port port);
}
