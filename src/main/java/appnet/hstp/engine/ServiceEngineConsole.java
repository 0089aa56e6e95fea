/*
 * Entry points for running an engine as a connecting client or as a listener on a host and port,
 * and for receiving its events.
 */
package appnet.hstp.engine;

import appnet.hstp.SSLContextFactory;

import java.io.IOException;
import java.util.Map;

public interface ServiceEngineConsole {

    void connect(String host, int port, SSLContextFactory factory, Map<String, String> properties) throws IOException;

    void listen(String host, int port, SSLContextFactory factory, Map<String, String> properties) throws IOException;

    void setEventListener(ServiceEngineEventHandler handler);
}
