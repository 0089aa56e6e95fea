/*
 * Handler for an outbound connection, keeping the host and port it was asked to dial for
 * getConnectableHost and getConnectablePort; Communicator builds it as an anonymous subclass that
 * overrides fire.
 */
package appnet.communicator;

import appnet.port.PortHandlerFactory;

import java.nio.channels.SocketChannel;

abstract class ConnectableSocketChannelHandler extends SocketChannelHandler
{
    String _remote_host;
    int _remote_port;

    ConnectableSocketChannelHandler(ByteBufferPool pool, String remote_host, int remote_port, SocketChannel channel, int ops, PortHandlerFactory factory)
    {
        super(pool,channel, ops, factory,true);
        _remote_host = remote_host;
        _remote_port = remote_port;
    }

    @Override
    public int getConnectablePort()
    {
        return _remote_port;
    }

    @Override
    public String getConnectableHost()
    {
        return _remote_host;
    }
}
