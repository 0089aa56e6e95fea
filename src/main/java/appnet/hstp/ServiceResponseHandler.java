package appnet.hstp;

/**
 * Called on the engine's pool once the response of a call has arrived.
 */
public interface ServiceResponseHandler {

    /**
     * Runs on an engine pool thread, not the thread that called request.
     */
    void onResponse(ServiceEngine engine, Service service) throws Exception;
}
