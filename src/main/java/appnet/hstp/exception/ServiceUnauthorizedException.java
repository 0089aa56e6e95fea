/*
 * A ServiceException subtype built only from a message.
 */
package appnet.hstp.exception;

public class ServiceUnauthorizedException extends ServiceException {

    public ServiceUnauthorizedException(String message) {
        super(message);
    }
}
