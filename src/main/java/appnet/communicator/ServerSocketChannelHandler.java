/*
 * Pairs a listening server socket channel with the local address it is bound to, handing the
 * channel, interest ops and handler factory to the shared selectable-channel base.
 */
package appnet.communicator;

import appnet.port.PortHandlerFactory;

import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;

class ServerSocketChannelHandler extends SelectableChannelHandler<ServerSocketChannel> {

    SocketAddress _local;

    ServerSocketChannelHandler(SocketAddress local, ServerSocketChannel channel, int ops, PortHandlerFactory handler) {
        super(channel, ops, handler);
        _local = local;
    }
}
