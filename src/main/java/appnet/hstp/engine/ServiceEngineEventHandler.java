/*
 * Callback for engine events, given the engine they concern; implementations may throw.
 */
package appnet.hstp.engine;

import appnet.hstp.ServiceEngine;

public interface ServiceEngineEventHandler {

    void handleEvent(ServiceEngine engine, ServiceEngineEvent e) throws Exception;
}
