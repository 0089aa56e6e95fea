package appnet.hstp.engine;

/**
 * Receives the error code and message that end a call when its handler did not respond.
 */
public interface ServiceResponseMessageHandler {

    /**
     * Carries only a code and a message, no body.
     */
    void respond(int code, String message);
}
