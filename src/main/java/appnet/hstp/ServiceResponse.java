package appnet.hstp;

/**
 * The handler's stream to the caller, closed when the handler returns unless auto-close is off.
 */
public interface ServiceResponse {

    void close();

    boolean isAutoClose();

    /**
     * Turn this off to keep writing the stream after the handler returns; then call close.
     */
    void setAutoClose(boolean autoClose);

    int write(byte[] data, int off, int len);

    void setAttribute(Object key, Object value);

    Object getAttribute(Object key);
}
