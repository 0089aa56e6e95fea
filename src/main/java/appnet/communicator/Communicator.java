/*
 * Runs a non-blocking socket layer on three workers that share one buffer pool and one callback
 * thread pool. An accept/connect selector thread accepts inbound sockets, completes outbound
 * connects and drives SSL handshakes. A read/write selector thread creates each handler's
 * PortHandler on registration and calls read and write on ready channels. An inspect task, run
 * every second by a scheduler, reports rx and tx idleness. listen and connect hand handlers to the
 * first thread, which moves each one to the second once it is connected or handshaken. start and
 * stop change each worker's status (-1 idle, 1 running, 0 stopping) under that worker's lock.
 */
package appnet.communicator;

import appnet.port.Port;
import appnet.port.PortHandlerFactory;
import appnet.util.event.Event;
import appnet.util.event.EventFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class Communicator
{
    public static final int LTX_DATA_BUFFER_SIZE = 1460;
    /**
     * These work out to 2 × 1460 = 2920 and 3 × 1460 = 4380 bytes; the latter is the size of every
     * buffer the pool allocates.
     */
    static final int SOCKET_BYTE_BUF_SIZE = 2 * LTX_DATA_BUFFER_SIZE;
    static final int SOCKET_RECV_BUF_SIZE = 3 * LTX_DATA_BUFFER_SIZE;
    private final OnACThread _acThread;
    private final OnRWThread _rwThread;
    private final OnInspectThread _iThread;
    private final ThreadPoolExecutor _threadPool;
    private ScheduledExecutorService _scheduledThreadPool;
    /**
     * Shared by all connections; its 200 preallocated buffers of 4380 bytes take 876000 bytes of
     * direct memory as soon as a Communicator is built.
     */
    private final ByteBufferPool _bufferPool = new ByteBufferPool();

    public Communicator()
    {
        _acThread = new OnACThread();
        _rwThread = new OnRWThread();
        _iThread = new OnInspectThread();
        // The queue is unbounded, so the pool never grows past its 3 core threads; idle ones end
        // after 3 seconds.
        _threadPool = new ThreadPoolExecutor(3, 10,
                3, TimeUnit.SECONDS,
                new LinkedBlockingDeque<Runnable>());
        _threadPool.allowCoreThreadTimeOut(true);
        _scheduledThreadPool = new ScheduledThreadPoolExecutor(3);

    }

    public int start()
    {
        // r ends as -1 if any selector failed to open, else 1 if any worker was started, else 0,
        // as when all were already running.
        int r = 0;
        _acThread._lock.lock();
        // Only an idle thread (-1) is started, so a repeated start call is ignored; one still
        // stopping is waited for first. Each start runs it on a thread of its own.
        _acThread.awaitStopped();
        if (_acThread._status == -1)
        {
            try
            {
                // The selector is opened first, so a failure leaves the status at -1. The status
                // must be 1 before the thread starts, since the loop exits at once on any other
                // value.
                _acThread._selector = Selector.open();
                _acThread._status = 1;
                _acThread._runner = new Thread(_acThread, _acThread.getName());
                _acThread._runner.start();
                r = 1;
            }
            catch (IOException e)
            {
                r = -1;
            }
        }
        _acThread._lock.unlock();
        _rwThread._lock.lock();
        _rwThread.awaitStopped();
        if (_rwThread._status == -1)
        {
            try
            {
                _rwThread._selector = Selector.open();
                _rwThread._status = 1;
                _rwThread._runner = new Thread(_rwThread, _rwThread.getName());
                _rwThread._runner.start();
                if (r != -1)
                    r = 1;
            }
            catch (IOException e)
            {
                r = -1;
            }
        }
        _rwThread._lock.unlock();
        _iThread._lock.lock();
        if (_iThread._status == -1)
        {
            _iThread._status = 1;
            // stop shut the scheduler down
            if (_scheduledThreadPool.isShutdown())
                _scheduledThreadPool = new ScheduledThreadPoolExecutor(3);
            // The first run comes after one second, then each later run one second after the
            // previous one ends.
            _scheduledThreadPool.scheduleWithFixedDelay(_iThread, 1, 1, TimeUnit.SECONDS);
            if (r != -1)
                r = 1;
        }
        _iThread._lock.unlock();
        return r;
    }

    /**
     * stop neither wakes the selectors nor waits. Each loop sees status 0 once its current select
     * returns, within 1000 ms, then closes its selector and goes idle; a start in between waits
     * for that in awaitStopped.
     */
    public void stop()
    {
        _acThread._lock.lock();
        if (_acThread._status == 1)
            _acThread._status = 0;
        _acThread._lock.unlock();
        _rwThread._lock.lock();
        if (_rwThread._status == 1)
            _rwThread._status = 0;
        _rwThread._lock.unlock();
        _iThread._lock.lock();
        if (_iThread._status == 1)
        {
            // its scheduler is shut down, so it is idle at once
            _iThread._status = -1;
            _scheduledThreadPool.shutdown();
        }
        _iThread._lock.unlock();
    }

    public void join() throws InterruptedException
    {
        // Waits for the selector threads of the last start; the inspect object is run by the
        // scheduler rather than started as a thread.
        Thread ac = _acThread._runner, rw = _rwThread._runner;
        // Each field is null until its first start, and in that case nothing is waited for.
        if (ac != null)
            ac.join();
        if (rw != null)
            rw.join();
    }

    public ServerSocketChannel listen(String remote_host, int remote_port, PortHandlerFactory factory) throws IOException
    {
        // The host and port give the local address to bind.
        return listen(new InetSocketAddress(remote_host, remote_port), factory);
    }

    public ServerSocketChannel listen(SocketAddress local, PortHandlerFactory factory) throws IOException
    {
        ServerSocketChannel channel = ServerSocketChannel.open();
        try
        {
            channel.configureBlocking(false);
            channel.bind(local);
        }
        catch (IOException e)
        {
            // The channel is closed before rethrowing, so a failed bind leaves no open channel
            // behind.
            channel.close();
            throw e;
        }
        // register only queues the handler; the accept thread registers it for OP_ACCEPT on its
        // next pass, or after the next start if it is not running.
        _acThread.register(new ServerSocketChannelHandler(local, channel, SelectionKey.OP_ACCEPT, factory));
        if (EventFactory.listened(Event.SOCKET_LISTEN))
            EventFactory.fire(Event.SOCKET_LISTEN, local);
        return channel;
    }


    public Port connect(InetSocketAddress remote, PortHandlerFactory factory) throws IOException
    {
        return connect(remote.getHostName(), remote.getPort(), factory);
    }

    public Port connect(String remote_host, int remote_port, PortHandlerFactory factory) throws IOException
    {
        SocketChannel channel = SocketChannel.open();
        try
        {
            channel.configureBlocking(false);
            // A non-blocking connect may return before the connection exists; the accept thread
            // completes it with finishConnect when OP_CONNECT fires.
            channel.connect(new InetSocketAddress(remote_host, remote_port));
        }
        catch (IOException | RuntimeException e)
        {
            channel.close();
            throw e;
        }
        // fire is overridden so that PortHandler events run on the thread pool rather than on a
        // selector thread.
        ConnectableSocketChannelHandler handler = new ConnectableSocketChannelHandler(_bufferPool, remote_host, remote_port, channel, SelectionKey.OP_CONNECT, factory)
        {
            @Override
            void fire(int code, String msg)
            {
                _threadPool.submit(() ->
                {
                    _handler.onEvent(code, msg);
                });
            }
        };
        // The handler enters the inspect queue and is returned as the Port straight away, before
        // the connection completes.
        _iThread._queue.add(handler);
        _acThread.register(handler);
        if (EventFactory.listened(Event.SOCKET_CONNECT))
            EventFactory.fire(Event.SOCKET_CONNECT, remote_host, remote_port);
        return handler;
    }

    private class OnACThread extends SelectorThread
    {
        OnACThread()
        {
            super();
            setName("OnACThread");
        }

        @Override
        void onSelect(SelectionKey key)
        {
            if (key.isAcceptable())
            {
                try
                {
                    // The attachment is the ServerSocketChannelHandler given at registration,
                    // which supplies the listening channel and the factory for accepted handlers.
                    ServerSocketChannelHandler cfg = (ServerSocketChannelHandler) key.attachment();
                    PortHandlerFactory factory = cfg._factory;
                    SocketChannel channel = cfg._channel.accept();
                    channel.socket().setKeepAlive(true);
                    // The accepted channel must be non-blocking before any selector registration;
                    // TCP_NODELAY turns off the batching of small writes.
                    channel.configureBlocking(false);
                    channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
                    AcceptableSocketChannelHandler handler = new AcceptableSocketChannelHandler(_bufferPool, channel, SelectionKey.OP_READ, factory)
                    {
                        @Override
                        void fire(int code, String msg)
                        {
                            _threadPool.submit(() ->
                            {
                                _handler.onEvent(code, msg);
                            });
                        }
                    };
                    // Without SSL the handler goes straight to the read/write thread. With SSL it
                    // stays on this selector, watching read and write readiness so the handshake
                    // can advance here. Registering directly works because onSelect runs on this
                    // thread outside select.
                    if (handler.getSSLEngine() == null)
                    {
                        _rwThread.register(handler);
                    }
                    else
                    {
                        SelectionKey register = channel.register(_selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                        register.attach(handler);
                        handler.beginHandshake();
                    }
                    _iThread._queue.add(handler);
                    if (EventFactory.listened(Event.SOCKET_ACCEPT))
                        EventFactory.fire(Event.SOCKET_ACCEPT, channel.getRemoteAddress());
                }
                catch (IOException e)
                {
                    EventFactory.fire(Event.ERROR, e);
                }
            }
            else if (key.isConnectable())
            {
                ConnectableSocketChannelHandler cfg = (ConnectableSocketChannelHandler) key.attachment();
                SocketChannel channel = cfg._channel;
                if (channel.isConnectionPending())
                {
                    try
                    {
                        if (channel.finishConnect())
                        {
                            // _ops is updated before the hand-over because the read/write thread
                            // registers the channel with _ops.
                            cfg._ops = SelectionKey.OP_READ;
                            cfg._status = 1;//connected
                            cfg._last_status = System.currentTimeMillis();
                            if (cfg.getSSLEngine() == null)
                            {
                                // Cancelling stops this selector from reporting the channel; the
                                // read/write thread then registers it on its own selector.
                                key.cancel();
                                _rwThread.register(cfg);
                            }
                            else
                            {
                                key.attach(cfg);
                                // With SSL the same key is kept and widened to read and write, so
                                // the readable and writable branches below drive the handshake.
                                key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                                cfg.beginHandshake();
                            }
                            if (EventFactory.listened(Event.SOCKET_CONNECTED))
                                EventFactory.fire(Event.SOCKET_CONNECTED, channel.getRemoteAddress());
                        }
                        else
                        {
                            // _handler is otherwise set only in the read/write thread's
                            // onRegister, which a failed connect never reaches.
                            cfg._handler =  cfg._factory.createLTXPortHandler(cfg);//init for call onEvent
                            cfg.close(-2, channel + " broken");
                            if (EventFactory.listened(Event.SOCKET_DISCONNECTED))
                                EventFactory.fire(Event.SOCKET_DISCONNECTED, channel.getRemoteAddress());
                        }
                    }
                    catch (Exception e)
                    {
                        String msg = e.getMessage();
                        int event = -100;
                        // Refused gives -3 and timeout -4; an exception may have no message.
                        if (msg != null && msg.contains("Connection refused"))
                            event = -3;
                        else if (msg != null && msg.contains("Connection timed out"))
                            event = -4;
                        else if (EventFactory.listened(Event.WARNING))
                            EventFactory.fire(Event.WARNING, e);
                        cfg._handler =  cfg._factory.createLTXPortHandler(cfg);//init for call onEvent
                        cfg.close(event, msg);
                    }
                }
            }
            else if (key.isReadable())
            {
                SocketChannelHandler handler = (SocketChannelHandler) key.attachment();
                try
                {
                    // These branches serve only handlers that are in an SSL handshake on this
                    // selector. Each readiness advances the handshake, and when it completes the
                    // key is cancelled and the handler moves to the read/write thread. Any
                    // exception closes the handler with code -100.
                    handler.doHandshake();
                    if (handler.isHandshakeComplete())
                    {
                        key.cancel();
                        _rwThread.register(handler);
                    }
                }
                catch (Exception e)
                {
                    handler.close(-100, e.getMessage());
                }
            }
            else if (key.isWritable())
            {
                SocketChannelHandler handler = (SocketChannelHandler) key.attachment();
                try
                {
                    handler.doHandshake();
                    if (handler.isHandshakeComplete())
                    {
                        key.cancel();
                        _rwThread.register(handler);
                    }
                }
                catch (Exception e)
                {
                    handler.close(-100, e.getMessage());
                }
            }

        }
    }

    private class OnRWThread extends SelectorThread
    {
        OnRWThread()
        {
            super();
            setName("OnRWThread");
        }

        @Override
        void onSelect(SelectionKey key)
        {
            SocketChannelHandler cfg = (SocketChannelHandler) key.attachment();
            // Read comes first. The write check tests isValid because the key may have been
            // cancelled during read, and isWritable on a cancelled key throws
            // CancelledKeyException.
            if (key.isReadable())
                cfg.read();
            if (key.isValid() && key.isWritable())
                cfg.write();
        }

        @Override
        void onRegister(SelectableChannelHandler<?> handler)
        {
            // The PortHandler is created here on the read/write thread, after the channel is
            // registered. It is told of the connection through the pool: code 1 for an accepted
            // channel, 2 for an outbound one, with the channel's text.
            if (handler instanceof AcceptableSocketChannelHandler)
            {
                handler._handler = handler._factory.createLTXPortHandler((AcceptableSocketChannelHandler) handler);
                _threadPool.submit(() ->
                {
                    handler._handler.onEvent(1, handler._channel.toString());
                });
            }
            else if (handler instanceof ConnectableSocketChannelHandler)
            {
                handler._handler = handler._factory.createLTXPortHandler((ConnectableSocketChannelHandler) handler);
                _threadPool.submit(() ->
                {
                    handler._handler.onEvent(2, handler._channel.toString());
                });
            }
        }
    }

    /**
     * Used only as the Runnable of _runner, a fresh thread per start. _status is volatile because
     * stop writes it on another thread while the loop reads it. start and stop change it under
     * _lock, and the loop sets it from 0 to -1 when it ends.
     */
    private static class SelectorThread extends Thread
    {
        ReentrantLock _lock = new ReentrantLock();
        volatile int _status = -1;//-1 idle, 1 running, 0 stopping
        Selector _selector;
        Thread _runner;
        ConcurrentLinkedQueue<SelectableChannelHandler<?>> _queue = new ConcurrentLinkedQueue<>();

        void onSelect(SelectionKey key)
        {
        }

        void onRegister(SelectableChannelHandler<?> bean)
        {
        }

        /**
         * A loop still stopping is woken from its select and waited for, so that a start right
         * after stop runs a new one.
         */
        void awaitStopped()
        {
            // The selector is read once, before the status test, because the ending loop sets the
            // field to null.
            Selector selector = _selector;
            if (_status != 0)
                return;
            if (selector != null)
                selector.wakeup();
            try
            {
                // _runner is set whenever the status is 0, since only a started loop can be
                // stopping.
                _runner.join();
            }
            catch (InterruptedException e)
            {
                // the caller keeps its interrupt, and this thread is not started
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Handlers are queued and then registered by the loop thread itself, because registering a
         * channel blocks while another thread is inside select on the same selector. The wakeup
         * makes select return so the queue is drained promptly.
         */
        void register(SelectableChannelHandler<?> config)
        {
            _queue.add(config);
            if (_selector != null)
                _selector.wakeup();
        }

        @Override
        public void run()
        {
            while (_status == 1)
            {
                // Pending registrations are drained before each select; a channel that is already
                // closed is dropped with a warning.
                while (!_queue.isEmpty())
                {
                    SelectableChannelHandler<?> cfg = _queue.poll();
                    try
                    {
                        // The handler is attached to its key, which is how onSelect finds it.
                        cfg._key = cfg._channel.register(_selector, cfg._ops, cfg);
                        onRegister(cfg);
                    }
                    catch (ClosedChannelException e)
                    {
                        if (EventFactory.listened(Event.WARNING))
                            EventFactory.fire(Event.WARNING, e);
                    }
                }
                try
                {
                    if (_selector.select(1000) > 0)
                    {
                        Iterator<SelectionKey> iter = _selector.selectedKeys().iterator();
                        while (iter.hasNext())
                        {
                            SelectionKey key = iter.next();
                            // Each key must be removed, since the selector does not clear its
                            // selected-key set and a key left in it would be handled again.
                            iter.remove();
                            onSelect(key);
                        }
                    }
                }
                catch (Throwable e)
                {
                    if (EventFactory.listened(Event.WARNING))
                        EventFactory.fire(Event.WARNING, e);
                }
            }
            // Closing the selector deregisters its channels without closing them. Handlers still
            // in the queue stay there for the loop of the next start.
            if (_status == 0)
            {
                try
                {
                    _selector.close();
                }
                catch (IOException e)
                {
                    if (EventFactory.listened(Event.WARNING))
                        EventFactory.fire(Event.WARNING, e);
                }
                _selector = null;
                _status = -1;
            }
        }
    }

    private class OnInspectThread extends Thread
    {
        ReentrantLock _lock = new ReentrantLock();
        int _status = -1;//-1 idle, 1 running
        ConcurrentLinkedQueue<SocketChannelHandler> _queue;

        OnInspectThread()
        {
            setName("OnInspectThread");
            _queue = new ConcurrentLinkedQueue<>();
        }

        public void run()
        {
            // Nothing is checked unless running. Handlers with status -1 or -2 are removed from
            // inspection, those at 1 are checked, and any other status leaves a handler queued but
            // unchecked.
            if (_status == 1)
            {
                Iterator<SocketChannelHandler> i = _queue.iterator();
                while (i.hasNext())
                {
                    SocketChannelHandler handler = i.next();
                    switch (handler._status)
                    {
                        case -2:
                        case -1:
                            i.remove();
                            break;
                        case 1://connected
                            // trigger decides whether the idle limit was reached; the events, 3
                            // for rx and 4 for tx, run on the pool. Removing through the iterator
                            // is allowed on this concurrent queue even while others add to it.
                            if (handler._rx_idle.trigger())
                            {
                                _threadPool.submit(() ->
                                {
                                    handler._handler.onEvent(3, "rx idle " + handler._rx_idle._idle);
                                });
                            }
                            if (handler._tx_idle.trigger())
                            {
                                _threadPool.submit(() ->
                                {
                                    handler._handler.onEvent(4, "tx idle " + handler._tx_idle._idle);
                                });
                            }
                    }
                }
            }
        }
    }
}
