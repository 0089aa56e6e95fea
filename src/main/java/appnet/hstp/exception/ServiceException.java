/*
 * A checked exception base that adds no state; its constructors pass message, cause or both to
 * Exception, so callers must declare or catch it.
 */
package appnet.hstp.exception;

/**
 * What a service request throws.
 */
public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }
}
