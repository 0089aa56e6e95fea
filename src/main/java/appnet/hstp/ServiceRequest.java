package appnet.hstp;

/**
 * The handler's side of one call.
 */
public interface ServiceRequest {

    USL getUSL();

    ServiceHeaders getRequestHeaders();

    byte[] getRequestMessage();

    /**
     * Whether respond has already sent the response message.
     */
    boolean isResponded();

    /**
     * Sends the response message; in stream mode the returned response writes the stream.
     */
    ServiceResponse respond(ServiceHeaders headers, byte[] message);

    String getRequestEngineId();

    /**
     * Stream mode: bytes from the caller; -1 at the end of the stream.
     */
    int read(byte[] buffer, int off, int len);
}
