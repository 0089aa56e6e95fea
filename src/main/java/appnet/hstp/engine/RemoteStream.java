package appnet.hstp.engine;

import appnet.codec.Codec;
import appnet.codec.Data;
import appnet.codec.EndpointAddress;
import appnet.codec.stream.Input;
import appnet.codec.stream.Output;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <pre>
 * USL流：通过LTX通道收发 STM_DAT / STM_ACK / STM_FIN / STM_FAK 数据的双向流
 * </pre>
 *
 */
public class RemoteStream {
    /**
     * Stream state; write() waits while INITIAL, proceeds only when OPENED, and returns -1 for
     * SND_OPENED, RCV_OPENED or CLOSED.
     */
    private static final int INITIAL = 0; // 初始状态
    private static final int SND_OPENED = 1;
    private static final int RCV_OPENED = 2;
    private static final int OPENED = 3;
    private static final int CLOSED = -1; // 关闭状态
    private volatile int _status = INITIAL;  // 初始流状态


    // 流状态变更锁
    private final ReentrantLock _lock = new ReentrantLock();

    private final Condition _cond = _lock.newCondition();  // 条件,用于锁的状态监听

    protected Input _input;  // 流输入
    protected Output _output; // 流输出
    protected final ServiceEndpointCodec _codec;
    private final int _sessionId;


    /**
     * Callee side: the four heads come prebuilt from the request, so output and input share the
     * FIN and FAK heads while DAT and ACK differ per direction.
     */
    protected RemoteStream(ServiceEndpointCodec exchange, int sessionId,  // 被调方
                           byte[] rspStmDatHead, byte[] rspStmFinHead, byte[] reqStmAckHead, byte[] reqStmFakHead) {
        this._codec = exchange;
        this._sessionId = sessionId;  // 会话id
        this._output = new Output(exchange.getLTXStreamTransmitter(),   // 此为 output
                rspStmDatHead,   // STM_DAT
                rspStmFinHead,  // STM_FIN
                reqStmFakHead);   // STM_FAK
        this._input = new Input(exchange.getLTXStreamTransmitter(),  // 此为 input
                reqStmAckHead,    // STM_ACK
                rspStmFinHead,   // STM_FIN
                reqStmFakHead); // STM_FAK
    }


    // 调用方使用此构造，根据本端与远端地址生成流数据头
    protected RemoteStream(ServiceEndpointCodec exchange, int sessionId, EndpointAddress remoteEptAddress) {
        this._sessionId = sessionId;
        EndpointAddress address = exchange.getEndpointAddress();
        // Caller side: all four heads are built from the local and remote addresses plus the
        // session id; only the action tells the frame kinds apart.
        byte[] reqStmDatHead = ServiceEndpointCodec.newHead(address.getAddressBytes(), remoteEptAddress.getAddressBytes(), sessionId,
                Codec.T_EXC, Codec.A_EXC_REQ_STM_DAT);

        byte[] reqStmFinHead = ServiceEndpointCodec.newHead(address.getAddressBytes(), remoteEptAddress.getAddressBytes(), sessionId,
                Codec.T_EXC, Codec.A_EXC_REQ_STM_FIN);

        byte[] rspStmAckHead = ServiceEndpointCodec.newHead(address.getAddressBytes(), remoteEptAddress.getAddressBytes(), sessionId,
                Codec.T_EXC, Codec.A_EXC_RSP_STM_ACK);

        byte[] rspStmFakHead = ServiceEndpointCodec.newHead(address.getAddressBytes(), remoteEptAddress.getAddressBytes(), sessionId,
                Codec.T_EXC, Codec.A_EXC_RSP_STM_FAK);


        this._codec = exchange;
        // Output and input both take reqStmFinHead and rspStmFakHead, so one FIN/FAK pair covers
        // both directions of this stream.
        this._output = new Output(exchange.getLTXStreamTransmitter(),  // 此为 output
                reqStmDatHead,   // STM_DAT
                reqStmFinHead,  // STM_FIN
                rspStmFakHead);   // STM_FAK
        this._input = new Input(exchange.getLTXStreamTransmitter(),  // 此为 input
                rspStmAckHead,    // STM_ACK
                reqStmFinHead,   // STM_FIN
                rspStmFakHead); // STM_FAK

    }



    /**
     * Returns 0 if the stream is still INITIAL after waiting up to 15 seconds, -1 if it is closed
     * or in any state other than OPENED, else whatever the output write returns.
     */
    public int write(byte []b, int off ,int len )
    {
		 switch(this._status)
		   {
		       case  INITIAL:{
            	   try
        	       {
            		   _lock.lock();
                       // open() and close() both signal this condition; a timeout or interrupt is
                       // caught here and only ends the wait, and the status is checked again
                       // below.
                       if (this._status == INITIAL) _cond.await(15, TimeUnit.SECONDS);   // 最多等15秒
        	       }
            	   catch (InterruptedException E)
            	   {
            		   E.printStackTrace();

            	   }
            	   finally
            	   {
            		   _lock.unlock();
            	   }

                   // Still not opened after the wait, so nothing is written and the caller may
                   // retry.
                   if(this._status == INITIAL) return 0;
                   // closed while waiting
                   if(this._status != OPENED) return -1;
               }

		       break;
               case OPENED:break;
		       default : return -1;
		   }


        // A null buffer or negative offset or length finishes the output side instead of throwing,
        // so a bad call ends the stream.
        if(b == null || off < 0 || len < 0){
            this._output.finish(); // 关闭流
            return -1;
        }


         return this._output.write(b, off, len);
    }

    public int read(byte []b, int off ,int len )
    {
        // As in write(), bad arguments finish the input side and return -1.
        if(b == null || off < 0 || len < 0){
            this._input.finish(); // 关闭流
            return -1;
        }

        return this._input.read(b, off, len);
    }



    /**
     * Sets CLOSED under the lock before waking writers, so a write() blocked in INITIAL sees
     * CLOSED and returns -1 rather than 0.
     */
    public void   close()  //     1调用方和 2被调用方  调用此方法
    {
        this._lock.lock();
        this._status = CLOSED;
        this._cond.signalAll();
        this._lock.unlock();

        this._output.finish();
        this._input.finish();
    }


   public boolean isOpened()
    {
        return this._status == OPENED;
    }

    public boolean isClosed()
    {
        return this._status == CLOSED;
    }

    /**
     * Both directions have finished and no finish waits for its acknowledge, so no stream packet
     * is still to come.
     */
    boolean isFinished()
    {
        return this._input.isFinished() && this._output.isFinished();
    }



    /**
     * Status becomes OPENED before the output and input start, so a woken writer can reach the
     * output while start() is still running.
     */
    public void   open(int pkgQty,  int blockQty, long rtt)
    {
       this._lock.lock();
       this._status = OPENED;
       this._cond.signalAll();
       this._lock.unlock();


       this._output.start(pkgQty, blockQty, rtt);


       this._input.start(pkgQty, blockQty);
    }

    void  doStmDat(Data data)
    {   // STM_DAT 数据块
        // Data blocks that come before open() or after close() are dropped.
        if(this._status == OPENED )
          this._input.decodeBlock(data); // 输入接口
    }


    void   doStmAck(Data data)
    {   // STM_ACK 确认
        this._output.decodeAcknowledge(data); // 反馈接口
    }

    void  doStmFin(Data data)
    {   // STM_FIN 结束: the peer's output finish ends the input, its input finish ends the output
        this._input.decodeFinish(data);
        this._output.decodeFinish(data);
    }

    void  doStmFak(Data data)
    {   // STM_FAK 结束确认: of this side's output finish, or of its input finish
        this._output.decodeFinishAcknowledge(data);
        this._input.decodeFinishAcknowledge(data);
    }

}
