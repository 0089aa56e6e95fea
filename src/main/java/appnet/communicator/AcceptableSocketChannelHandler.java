/*
 * Handler for a channel returned by accept: it begins connected, with _status 1 and _last_status
 * set to now, and reports host null and port -1 since there is no target to dial.
 */
package appnet.communicator;

import appnet.port.PortHandlerFactory;

import java.nio.channels.SocketChannel;

abstract class AcceptableSocketChannelHandler extends SocketChannelHandler
{
    AcceptableSocketChannelHandler(ByteBufferPool pool,SocketChannel channel, int ops, PortHandlerFactory factory)
    {
        super(pool, channel, ops, factory,false);
        _status = 1;//connected
        _last_status = System.currentTimeMillis();
    }

    @Override
    public String getConnectableHost()
    {
        return null;
    }

    @Override
    public int getConnectablePort()
    {
        return -1;
    }
}
