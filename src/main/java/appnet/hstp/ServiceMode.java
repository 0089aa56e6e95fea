package appnet.hstp;

/**
 * MESSAGE: one request message, one response message. STREAM: both sides also write and read a
 * byte stream while the call is open.
 */
public enum ServiceMode {
    MESSAGE,
    /**
     * Service.write and Service.read apply only to STREAM calls.
     */
    STREAM
}
