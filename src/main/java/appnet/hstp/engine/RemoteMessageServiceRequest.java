/*
 * Server side of one incoming message request: appendUsl gathers the request blocks and decodes
 * the USL tail, headers, message and endpoint. It then acknowledges the request and passes itself
 * to the engine delegate as request, response and response-message handler. The handler answers
 * through the respond methods, which encode the response arguments in the order code, error,
 * content, headers and send them with the codec's response heads. The respond methods and the
 * generic error path send only while _responded is false, then set it.
 */
package appnet.hstp.engine;

import appnet.codec.Arguments;
import appnet.codec.Data;
import appnet.hstp.ServiceHeaders;
import appnet.hstp.ServiceResponse;
import appnet.hstp.USL;
import appnet.hstp.exception.ServiceNotFoundException;

import java.util.Arrays;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteMessageServiceRequest implements ServiceResponse, RemoteServiceRequest, ServiceResponseMessageHandler {
    private static final Logger LOG = LoggerFactory.getLogger(RemoteMessageServiceRequest.class);
    private final String _protocol;
    private final String _service;
    private final String _provider;
    private final String _path;
    private final ServiceEndpointCodec _codec;
    private final byte[] _reqAckHead;
    private final byte[] _rspSynHead;
    private final byte[] _rspCntHead;
    private final String _remoteServiceId;
    private final ServiceEngineDelegate _delegate;
    private final Hashtable<Object, Object> _attributes = new Hashtable<>();

    private USL _usl;
    private ServiceHeaders _requestHeader;
    private byte[] _requestMessage;
    /**
     * Collects the request blocks; set to null once decoding starts, so later blocks are dropped
     * by appendUsl.
     */
    private RemoteServiceContent _uslContent;
    private boolean _responded;

    public RemoteMessageServiceRequest(String protocol, String serviceName, String provider, String path, ServiceEndpointCodec codec, ServiceEngineDelegate delegate, byte[] reqAckHead, byte[] rspSynHead, byte[] rspCntHead, String remoteServiceId, RemoteServiceContent uslContent) {
        _protocol = protocol;
        _service = serviceName;
        _provider = provider;
        _path = path;
        _codec = codec;
        _delegate = delegate;
        _reqAckHead = reqAckHead;
        _rspSynHead = rspSynHead;
        _rspCntHead = rspCntHead;
        _remoteServiceId = remoteServiceId;
        _uslContent = uslContent;
    }

    @Override
    public void appendUsl(Data data) {
        if (_uslContent == null) {
            return; // a block repeated after the request is complete
        }
        _uslContent.onCnt(data);
        if (_uslContent.isFull()) {
            try {
                // Item 0 is required and becomes the USL's last part; items 1 to 3 default to
                // empty headers, an empty message and a null endpoint when fewer items were sent.
                // For example, two items give headers from item 1 and a zero-length message.
                Arguments args = Arguments.decode(_uslContent.toBytes(), 0);
                // Cleared before the items are read, so even if reading throws, a repeated block
                // cannot start a second decode.
                _uslContent = null;
                _requestHeader = ServiceHeaders.parse((args.size() > 1) ? args.getString(1) : "");
                _requestMessage = (args.size() > 2) ? args.getBytes(2) : new byte[0];
                String endpoint = (args.size() > 3) ? args.getString(3) : null;
                _usl = new USL(_protocol, _service, _provider, endpoint, _path, args.getString(0));

                // Acknowledged before the delegate runs, so the sender gets the acknowledgement
                // however the handling turns out.
                requestAcknowledge();
                _delegate.request(this, this, this);

            } catch (ServiceNotFoundException e) {
                // Sent without checking _responded; Arguments.encode(254) is a one-item response,
                // so the receiving side sets only its code.
                _responded = true;
                //resp service not found;
                _codec.respond(_rspSynHead, _rspCntHead, Arguments.encode(254));
            } catch (Exception e) {
                // Code 250 carries the exception message only if no answer went out yet, as when
                // the handler responded and then threw; the error is logged either way.
                if (!_responded) {
                    _responded = true;
                    //"processing service request error"
                    _codec.respond(_rspSynHead, _rspCntHead, Arguments.encode(250, e.getMessage()));
                }
                LOG.error("appendUsl()", e);
            }
        }
    }

    @Override
    public void requestAcknowledge() {
        try {
            _codec.requestAcknowledge(_reqAckHead, ServiceEndpointCodec.REQ_ACK_MESSAGE, 0, 0);
        } catch (Exception e) {
            LOG.error("requestAcknowledge()", e);
        }
    }

    @Override
    public void respond(int code, String message) {
        if (!_responded) {
            _responded = true;
            if (message != null) {
                boolean debug = false;
                try {
                    // Boolean.parseBoolean is true only for "true" in any letter case, so an unset
                    // property drops the message text and only the code is sent.
                    debug = Boolean.parseBoolean(System.getProperty("appnet.hstp.engine.debug"));
                } catch (Exception e) {
                    // ignore.
                }
                if (!debug)
                    message = null;
            }
            // Four items in the order RemoteMessageService.checkCnt reads them: code, error, null
            // content, empty headers.
            _codec.respond(_rspSynHead, _rspCntHead, Arguments.encode(code, message, null, ServiceHeaders.EMPTY));
        }
    }

    @Override
    public boolean isResponded() {
        return _responded;
    }

    @Override
    public ServiceResponse respond(ServiceHeaders rspServiceHeaders, byte[] content) {
        if (!_responded) {
            _responded = true;
            // Code 0 with no error; null headers are sent as ServiceHeaders.EMPTY. Returns this
            // even when an earlier answer made the call send nothing.
            _codec.respond(_rspSynHead, _rspCntHead, Arguments.encode(0, null, content, (rspServiceHeaders == null) ? ServiceHeaders.EMPTY : rspServiceHeaders));
        }
        return this;
    }

    @Override
    public ServiceHeaders getRequestHeaders() {
        return _requestHeader;
    }

    @Override
    public byte[] getRequestMessage() {
        // Returns a copy, so callers cannot change the stored message; before decoding it gives a
        // zero-length array.
        return (_requestMessage != null) ? Arrays.copyOf(_requestMessage, _requestMessage.length) : new byte[0];
    }

    @Override
    public USL getUSL() {
        return _usl;
    }

    public String getRequestEngineId() {
        return _remoteServiceId;
    }

    public void setAttribute(Object name, Object value) {
        _attributes.put(name, value);
    }

    public Object getAttribute(Object name) {
        return _attributes.get(name);
    }

    @Override
    public void close() {
    }

    /**
     * Always true, while setAutoClose and close change nothing.
     */
    @Override
    public boolean isAutoClose() {
        return true;
    }

    public void setAutoClose(boolean auto) {
    }

    public int write(byte[] data, int offset, int length) {
        return -1;
    }

    public int read(byte[] buffer, int offset, int length) {
        return -1;
    }

}
