/*
 * Caller side of a streamed service call. onSyn and onCnt fill the response content buffer, and
 * checkCnt, which must follow them to notice completion, decodes the full buffer into code, error,
 * message and headers, sends the response acknowledge and wakes threads blocked in the response
 * getters. The getters wait on this class's own lock and condition until checkCnt sets
 * _serviceContent to null. When a response handler is given, the object is then run on the
 * endpoint's thread pool, and it closes the stream once the handler returns.
 */
package appnet.hstp.engine;

import appnet.codec.Arguments;
import appnet.codec.Data;
import appnet.codec.EndpointAddress;
import appnet.hstp.ServiceHeaders;
import appnet.hstp.ServiceResponseHandler;
import appnet.hstp.USL;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

//   请求方
public class RemoteStreamService extends RemoteStream implements RemoteService, Runnable {
    private final USL _usl; // 目标服务地址
    private final ServiceResponseHandler _onResponse;
    private ServiceHeaders _headers = ServiceHeaders.EMPTY;
    private byte[] _content;
    private int _code; // 解析内容服务返回code
    private String _error; // 解析内容服务返回err
    private RemoteServiceContent _serviceContent;

    private final byte []_rspAckHead;

    /**
     * Separate from the stream state lock in RemoteStream; it guards the decoded response fields
     * and signals their arrival to the getters.
     */
    private final ReentrantLock _lock;  // 重入锁
    private final Condition _cond; // 监听器
    private final Hashtable<Object, Object> _attributes = new Hashtable<>();
    private final Object _attachment;
    private final ServiceHeaders _reqHeaders;
    private final byte[] _reqMsg;

    private final ServiceResponseWorker _respWorker;

    RemoteStreamService(ServiceEndpointCodec codec, int sessionId,    //  调用方
                        EndpointAddress remoteEptAddress, byte[] rspAckHead,

                        USL usl, ServiceHeaders reqHeaders, byte[] reqMsg, Object attachment
            , ServiceResponseHandler onResponse) {
        super(codec, sessionId, remoteEptAddress);
        this._attachment = attachment;
        this._rspAckHead = rspAckHead;

        this._usl = usl;
        this._reqHeaders = reqHeaders;
        this._reqMsg = reqMsg;
        this._onResponse = onResponse;
        this._serviceContent = new RemoteServiceContent();
        this._lock = new ReentrantLock();
        this._cond = this._lock.newCondition();
        // Without a handler no worker exists, so checkCnt schedules nothing and isFinished skips
        // its input-closed check.
        this._respWorker = _onResponse == null ? null : new ServiceResponseWorker((HstpServiceEngine)codec.getServiceDirectory(),this, onResponse);

    }

    public ServiceHeaders getRequestHeaders(){

        return  this._reqHeaders;
    }

    public byte[] getRequestMessage(){

        return  this._reqMsg ;
    }

    public Object getAttachment(){

        return this._attachment;
    }

    public void setAttribute(Object key, Object value)
    {
        this._attributes.put(key, value);
    }

    public Object getAttribute(Object key)
    {
        return this._attributes.get(key);
    }

    public USL getRequestUSL() { return _usl; }

    public ServiceHeaders getResponseHeaders() throws InterruptedException {
        _lock.lock();
        try {
            // Waits at most 30 minutes for checkCnt to set _serviceContent to null and signal; if
            // the time runs out, the fields still hold their defaults, such as EMPTY headers and a
            // null message.
            if(this._serviceContent != null) this._cond.await(30, TimeUnit.MINUTES);
        } finally {
            _lock.unlock();
        }

        return _headers;
    }

    public byte[] getResponseMessage() throws InterruptedException {
        _lock.lock();
        try {
            if(this._serviceContent != null) this._cond.await(30, TimeUnit.MINUTES);
        } finally {
            _lock.unlock();
        }

        return _content;
    }

    /**
     * Same wait as the other getters; _code stays 0 until a response is decoded.
     */
    public int getErrorCode() throws InterruptedException {
        _lock.lock();
        try {
            if(this._serviceContent != null) this._cond.await(30, TimeUnit.MINUTES);
        } finally {
            _lock.unlock();
        }
        return _code;
    }

    public String getErrorMessage() throws InterruptedException {
        _lock.lock();
        try {
            if(this._serviceContent != null) this._cond.await(30, TimeUnit.MINUTES);
        } finally {
            _lock.unlock();
        }

        return _error;
    }

    public ServiceResponseHandler getServiceResponseHandler() { return _onResponse; }

    @Override
    public   void checkCnt() {
        //  rsp content

        if(this._serviceContent.isFull()) {    // 收到 RSPCNT数据 返回
            try {
                _lock.lock();
                byte[] b = this._serviceContent.toBytes();

                Arguments args = Arguments.decode(b, 0);

                int size = args.size();

                // The cases fall through, so each present index is read from the highest down: a
                // size of 3 sets message, error and code while headers stay EMPTY, and a size of 0
                // or above 4 sets nothing.
                switch (size) {
                    case 4:
                        String ss = args.getString(3);
                        this._headers = ServiceHeaders.parse(ss);
                    case 3:
                        this._content = args.getBytes(2);
                    case 2:
                        this._error = args.getString(1);
                    case 1:
                        this._code = args.getInt(0);
                    default:
                        break;
                }

                // A null buffer marks the response as complete, so later getter calls return at
                // once without waiting.
                this._serviceContent = null;
            } finally {
                // Signalling in finally wakes waiters even when decoding throws.
                _cond.signalAll();
                _lock.unlock();
            }

            // The acknowledge goes out after the lock is released, so a slow send does not hold up
            // the getters.
            this.responseAcknowledge();


            // run executes on a pool thread, so the handler does not block the thread that
            // delivered the last content block.
            if(_respWorker != null)
               _codec.getServiceEndpoint().getThreadPoolExecutor().execute(this);
        }
    }

   public  void onSyn(int packageQty){
       this._serviceContent.onRspSyn(packageQty);
   }

    public   void onCnt(Data data){
        this._serviceContent.onCnt(data);
    }

    public  void responseAcknowledge()
    {
        try
        {
            // Send failures are only logged; the response is already decoded and the waiters are
            // already woken.
            this._codec.responseAcknowledge(this._rspAckHead);
        }
        catch (Exception e)
        {
            HstpServiceEngine.LOG.error("responseAcknowledge({})", _usl, e);
        }
    }

    /**
     * With a response handler the stream is closed once it returns, so it waits for that too.
     */
    @Override
    boolean isFinished() {
        return (this._respWorker == null || this._input.isClosed()) && super.isFinished();
    }

    public void run() {
        //开始执行
        try {
            if(this._respWorker!=null) {
                _respWorker.run();  // 会调用到用户所处理的服务
                // Closing after the handler returns sets CLOSED and finishes both stream
                // directions, which isFinished waits for.
                this.close();
            }
        } catch (Exception e) {
            HstpServiceEngine.LOG.error("RemoteStreamServiceResponse.onResponse", e);
        }

    }
}
