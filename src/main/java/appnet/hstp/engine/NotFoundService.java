/*
 * Acts as both the Service and the ServiceResponse for a request with no handler, so a single
 * object can fill either role. It returns the request's own USL, headers, body and attachment,
 * reports error 254 with the USL's string as the message, and has no response headers or body.
 * Streams fail at once with -1, attributes are discarded, and close and setAutoClose do nothing.
 */
package appnet.hstp.engine;

import appnet.hstp.Service;
import appnet.hstp.ServiceHeaders;
import appnet.hstp.ServiceResponse;
import appnet.hstp.USL;

class NotFoundService implements ServiceResponse, Service {

    private final USL _usl;
    private final Object _attachment;
    private final ServiceHeaders _reqHeaders;
    private final byte[] _reqMsg;

    NotFoundService(USL usl, ServiceHeaders reqHeaders, byte[] reqMsg, Object attachment) {
        _usl = usl;
        _reqHeaders = reqHeaders;
        _reqMsg = reqMsg;
        _attachment = attachment;
    }

    @Override
    public byte[] getRequestMessage() {
        return _reqMsg;
    }

    @Override
    public ServiceHeaders getRequestHeaders() {
        return _reqHeaders;
    }

    @Override
    public USL getRequestUSL() {
        return _usl;
    }

    @Override
    public byte[] getResponseMessage() {
        return null;
    }

    public void setAttribute(Object key, Object value) {

    }

    public Object getAttribute(Object key) {
        return null;
    }

    @Override
    public Object getAttachment() {
        return _attachment;
    }

    public int getErrorCode() {
        return 254;
    }

    /**
     * Unlike NoSuchService, the message is the requested USL, not a fixed text.
     */
    public String getErrorMessage() {
        return _usl.toString();
    }

    @Override
    public ServiceHeaders getResponseHeaders() {
        return null;
    }

    @Override
    public void close() {

    }

    @Override
    public boolean isAutoClose() {
        // Always true, since setAutoClose ignores its argument.
        return true;
    }

    public void setAutoClose(boolean auto) {

    }

    public int write(byte[] data, int offset, int length) {
        return -1;
    }

    public int read(byte[] buffer, int off, int len) {
        return -1;
    }
}
