/*
 * A ServiceException whose message is the USL's text, or null as text for a null USL.
 */
package appnet.hstp.exception;

import appnet.hstp.USL;

public class UnknownServiceProviderException extends ServiceException {

    public UnknownServiceProviderException(USL usl) {
        super(String.valueOf(usl));
    }
}
