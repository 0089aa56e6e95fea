/*
 * A ServiceException subtype built only from a message.
 */
package appnet.hstp.exception;

public class ServiceUnreachableException extends ServiceException {

    public ServiceUnreachableException(String message) {
        super(message);
    }
}
