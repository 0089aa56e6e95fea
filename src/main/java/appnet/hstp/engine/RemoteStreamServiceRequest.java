/*
 * Serving side of a streamed service call. Request blocks arrive through appendUsl until the
 * buffer is full; the request is then decoded, acknowledged with the negotiated package and block
 * quantities, the stream is opened, and the delegate handles it. Responses go out through the
 * codec as a sync head plus content, and _responded lets only the first response be sent. The
 * inner response object passes write and close to this stream, so a handler streams its reply
 * through it.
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

//   服务方
public class RemoteStreamServiceRequest  extends RemoteStream implements RemoteServiceRequest, ServiceResponseMessageHandler {
    private final static Logger LOG = LoggerFactory.getLogger(RemoteStreamServiceRequest.class);
    private final String _protocol;
    private final String _service;
    private final String _provider;
    private final String _path;
    private final byte []_reqAckHead;

    private final byte []_rspSynHead;
    private final byte []_rspCntHead;

    private final String _remoteServiceId;

    private final int _pkgQty;
    private final int _blockQty;

    private final ServiceEngineDelegate _delegate;

    private USL _usl;
    private ServiceHeaders _header;
    private byte[] _content;

    private  RemoteServiceContent _uslContent;


    private final RemoteStreamServiceResponse _response;

    /**
     * Set by the first response of any kind; after that, respond calls and the error paths in
     * appendUsl send nothing more.
     */
    private boolean _responded ;


    RemoteStreamServiceRequest(String protocol, String serviceName, String provider, String path, ServiceEndpointCodec exchange, ServiceEngineDelegate delegate, //  服务方
                               int sessionId, byte[] reqAckHead, byte[] rspSynHead, byte[] rspCntHead,

                               byte[] rspStmDatHead, byte[] rspStmFinHead, byte[] reqStmAckHead , byte[] reqStmFakHead

            , String remoteServiceId, RemoteServiceContent uslContent, int pkgQty, int blockQty
    ) {
        super(exchange, sessionId, rspStmDatHead, rspStmFinHead, reqStmAckHead, reqStmFakHead);
        this._protocol = protocol;
        this._service = serviceName;
        this._provider = provider;
        this._path = path;

        this._delegate = delegate;
        this._reqAckHead = reqAckHead;
        this._rspSynHead = rspSynHead;
        this._rspCntHead = rspCntHead;
        this._remoteServiceId = remoteServiceId;
        this._uslContent = uslContent;

        this._response = new RemoteStreamServiceResponse();

        // Each quantity is the smaller of the local buffer size and the caller's offer: a buffer
        // of 64 packages and an offer of 128 gives 64. Both go back in the acknowledge and size
        // the stream when it opens.
        this._pkgQty = Math.min(exchange.getStreamPackageBufferSize(), pkgQty);
        this._blockQty = Math.min(exchange.getStreamBlockBufferSize(), blockQty);

    }

    @Override
    public void appendUsl(Data data)
    {
        // A block repeated after the request is complete is ignored: _uslContent is then null.
        if (this._uslContent == null)
            return;
        this._uslContent.onCnt(data);

        if(this._uslContent.isFull())
        {
            try
            {
                // Argument 0 is the last part of the USL, 1 the headers text, 2 the message and 3
                // the endpoint; when 1 to 3 are missing, the fields get empty headers, an empty
                // message and a null endpoint.
                Arguments args = Arguments.decode(this._uslContent.toBytes(),0);
                  // 释放资源
                this._uslContent = null;


                this._header = ServiceHeaders.parse(args.size()>1?args.getString(1):"");
                this._content = args.size()>2? args.getBytes(2):new byte[0];

                String endpoint = args.size() > 3 ? args.getString(3) : null;

                this._usl = new USL(this._protocol, this._service, this._provider, endpoint, this._path, args.getString(0));


                // The acknowledge goes out before the stream opens and before the delegate runs;
                // opening sets OPENED, so incoming data blocks are accepted and writers blocked in
                // write proceed.
                this.requestAcknowledge();


                //初始流处理
                this.open(_pkgQty, _blockQty, 100);

                // This object is passed as the request and also as the message handler, alongside
                // the response object the handler writes through.
                this._delegate.request(this, this._response, this);


            }
            catch (ServiceNotFoundException e)
            {
                // Code 254 means the service was not found; any other failure sends code 250 with
                // the exception message, unless the handler has responded.
                this._responded = true;
                this._codec.respond(this._rspSynHead,  this._rspCntHead,   Arguments.encode(254));
            }
            catch (Exception e)
            {
                // A handler may already have responded before throwing; then only the warning is
                // logged.
                if (!this._responded)
                {
                    this._responded = true;
                    this._codec.respond(this._rspSynHead,  this._rspCntHead,  Arguments.encode(250, e.getMessage()));
                }
                LOG.warn("RemoteStreamServiceRequest.appendUsl", e);
            }
        }


    }

    public void requestAcknowledge()    //request acknowledge
    {
        try
        {
            this._codec.requestAcknowledge(this._reqAckHead, ServiceEndpointCodec.REQ_ACK_STREAM, this._pkgQty, this._blockQty);
        }
        catch (Exception e)
        {
            LOG.error("requestAcknowledge()", e);
        }
    }


    public void respond(int code, String error)
    {
        if (_responded)
            return;
        _responded = true;
        if (error != null)
        {
            // The error text is sent only when the system property appnet.hstp.engine.debug reads
            // true; otherwise null goes out with the code.
            boolean debug = false;
            String property = System.getProperty("appnet.hstp.engine.debug");
            if (property != null)
            {
                try
                {
                    debug = Boolean.parseBoolean(property);
                }
                catch (Exception e)
                {
                }
            }
            if (!debug)
                error = null;
        }

        // Four arguments in the order code, error, message, headers, which is the order
        // RemoteStreamService.checkCnt reads them by index.
        this._codec.respond(this._rspSynHead, this._rspCntHead, Arguments.encode(code, error, null, ServiceHeaders.EMPTY));

    }

    @Override
    public boolean isResponded() { return _responded; }


    /**
     * Returns the response object even when a response was already sent, so the caller can still
     * stream through it; a second set of headers and message is dropped.
     */
    public ServiceResponse respond(ServiceHeaders headers, byte[] message)
    {
        if (_responded)
            return _response;

        _responded = true;

        this._codec.respond(this._rspSynHead, this._rspCntHead, Arguments.encode(0, null, message, headers==null?ServiceHeaders.EMPTY:headers));

        return _response;
    }


    public ServiceHeaders getRequestHeaders(){
        return  this._header;
    }

    public byte[] getRequestMessage(){
        // A copy, so changes made by the handler do not reach the stored message; empty when none
        // was decoded.
        return this._content!=null?Arrays.copyOf(this._content,this._content.length):new byte[0];
    }

    public USL getUSL(){
        return this._usl;
    }


    /**
     * Handed to the request handler; write goes through RemoteStream.write with its state checks,
     * and close ends both directions of this stream.
     */
    private class RemoteStreamServiceResponse  implements   ServiceResponse
    {
        final Hashtable<Object, Object> _attributes = new Hashtable<>();

        public void setAttribute(Object key, Object value)
        {
            this._attributes.put(key, value);
        }
        public Object getAttribute(Object key)
        {
            return this._attributes.get(key);
        }

        public void close()
        {
            RemoteStreamServiceRequest.this.close();
        }


        /**
         * Only stored here; the flag is read by whoever calls isAutoClose.
         */
        private boolean _isAutoClose=true;

        public boolean isAutoClose(){
            return   _isAutoClose;
        }

        public void setAutoClose(boolean auto){
            this._isAutoClose = auto;
        }

        public int write(byte[] b, int off, int len){
            return RemoteStreamServiceRequest.this.write(b,off,len);
        }

    }

    /**
     * The serving side finishes its input too when the handler returns, so it waits for that.
     */
    @Override
    boolean isFinished() {
        return this._input.isClosed() && super.isFinished();
    }

    public  String getRequestEngineId(){
        return this._remoteServiceId;
    }


}
