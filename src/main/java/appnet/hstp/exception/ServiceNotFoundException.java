/*
 * A ServiceException subtype built only from a message.
 */
package appnet.hstp.exception;

public class ServiceNotFoundException extends ServiceException {

    public ServiceNotFoundException(String message) {
        super(message);
    }
}
