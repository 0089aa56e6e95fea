package appnet.hstp;

/**
 * The caller's side of one call. The response getters wait for the response.
 */
public interface Service {

    /**
     * The attachment given to ServiceEngine.request for this call.
     */
    Object getAttachment();

    USL getRequestUSL();

    ServiceHeaders getRequestHeaders();

    byte[] getRequestMessage();

    /**
     * These getters block, so a thread interrupted while waiting gets InterruptedException.
     */
    ServiceHeaders getResponseHeaders() throws InterruptedException;

    byte[] getResponseMessage() throws InterruptedException;

    int getErrorCode() throws InterruptedException;

    String getErrorMessage() throws InterruptedException;

    /**
     * Stream mode: bytes to the service; -1 once the stream is closed.
     */
    int write(byte[] data, int off, int len);

    /**
     * Stream mode: bytes from the service; -1 at the end of the stream.
     */
    int read(byte[] buffer, int off, int len);

    void setAttribute(Object key, Object value);

    Object getAttribute(Object key);
}
