/*
 * A RemoteService returned for a request whose target cannot be found. It keeps the request's USL,
 * headers, body and attachment, reports error 254 with the fixed text SERVICE_NOT_FOUND, and is
 * closed from the start. Protocol callbacks do nothing, attributes are never stored, and reads and
 * writes return -1, so any stream on it ends at once.
 */
package appnet.hstp.engine;

import appnet.codec.Data;
import appnet.hstp.ServiceHeaders;
import appnet.hstp.USL;

public class NoSuchService implements RemoteService {

    private final USL _usl;
    private final Object _attachment;
    private final ServiceHeaders _reqHeaders;
    private final byte[] _reqMsg;

    public NoSuchService(USL usl, ServiceHeaders reqHeaders, byte[] reqMsg, Object attachment) {
        _usl = usl;
        _reqHeaders = reqHeaders;
        _reqMsg = reqMsg;
        _attachment = attachment;
    }

    @Override
    public ServiceHeaders getRequestHeaders() {
        return _reqHeaders;
    }

    @Override
    public byte[] getRequestMessage() {
        return _reqMsg;
    }

    @Override
    public Object getAttachment() {
        return _attachment;
    }

    /**
     * Always null, because setAttribute discards every value.
     */
    public Object getAttribute(Object key) {
        return null;
    }

    public void setAttribute(Object key, Object value) {

    }

    @Override
    public void onSyn(int size) {

    }

    @Override
    public void onCnt(Data data) {

    }

    @Override
    public void checkCnt() {

    }

    @Override
    public void responseAcknowledge() {

    }

    @Override
    public USL getRequestUSL() {
        return _usl;
    }

    /**
     * Response headers and body are null here rather than EMPTY, so callers must handle null.
     */
    @Override
    public ServiceHeaders getResponseHeaders() {
        return null;
    }

    @Override
    public byte[] getResponseMessage() {
        return null;
    }

    public int getErrorCode() {
        return 254;
    }

    public String getErrorMessage() {
        return "SERVICE_NOT_FOUND";
    }

    public int write(byte[] data, int offset, int length) {
        return -1;
    }

    public int read(byte[] buffer, int off, int len) {
        return -1;
    }

    /**
     * Reports closed from construction on; no call changes it.
     */
    @Override
    public boolean isClosed() {
        return true;
    }

}
