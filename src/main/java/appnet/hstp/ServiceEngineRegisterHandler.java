package appnet.hstp;

import java.net.SocketAddress;

/**
 * Set with ServiceEngine.setServiceEngineRegisterHandler.
 */
public interface ServiceEngineRegisterHandler {

    /**
     * A connected engine has left.
     */
    void engineUnregister(SocketAddress address, String engineId);
}
