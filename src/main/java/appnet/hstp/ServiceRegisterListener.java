package appnet.hstp;

/**
 * The example waits on this until a remote service is known before calling it.
 */
public interface ServiceRegisterListener {

    /**
     * A peer engine that connects or leaves is told with a null service name and domain.
     */
    void onServiceRegisterChanged(String serviceName, String serviceDomain, String engineId, boolean registered);
}
