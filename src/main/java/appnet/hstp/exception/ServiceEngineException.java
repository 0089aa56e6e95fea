/*
 * A checked ServiceException subtype that adds no state; its three constructors pass message,
 * cause or both to the superclass.
 */
package appnet.hstp.exception;

public class ServiceEngineException extends ServiceException {

    public ServiceEngineException(String message) {
        super(message);
    }

    public ServiceEngineException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServiceEngineException(Throwable cause) {
        super(cause);
    }
}
