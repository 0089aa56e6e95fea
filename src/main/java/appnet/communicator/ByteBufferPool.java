/*
 * Recycles direct buffers of SOCKET_RECV_BUF_SIZE bytes. The constructor preallocates capability
 * of them, 200 by default. get takes one from the queue, or allocates and counts a new one when
 * the queue is empty. put clears a buffer and queues it again, with no upper bound.
 */
package appnet.communicator;

import appnet.util.event.Event;
import appnet.util.event.EventFactory;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

class ByteBufferPool
{
    private final ConcurrentLinkedQueue<ByteBuffer> _pool = new ConcurrentLinkedQueue<>();
    private final AtomicInteger _totalGenerate = new AtomicInteger();

    ByteBufferPool()
    {
        this(200);
    }

    ByteBufferPool(int capability)
    {
        for (int i = 0; i < capability; i++)
        {
            put(ByteBuffer.allocateDirect(Communicator.SOCKET_RECV_BUF_SIZE));
        }
    }

    ByteBuffer get()
    {
        ByteBuffer buffer = _pool.poll();
        if (buffer == null)
        {
            _totalGenerate.getAndIncrement();
            buffer = ByteBuffer.allocateDirect(Communicator.SOCKET_RECV_BUF_SIZE);
            buffer.clear();
        }
        // When listened, each get reports the pool size and the count of extra allocations.
        if (EventFactory.listened(Event.BYTE_BUFFER_POOL))
        {
            EventFactory.fire(Event.BYTE_BUFFER_POOL, _pool.size(), _totalGenerate);
        }
        return buffer;
    }

    void put(ByteBuffer buffer)
    {
        buffer.clear();
        _pool.add(buffer);
    }
}
