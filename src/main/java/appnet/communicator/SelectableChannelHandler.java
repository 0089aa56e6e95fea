/*
 * Pairs a selectable channel with the interest ops and the PortHandler factory it was built with;
 * selector threads later fill in its SelectionKey and PortHandler.
 */
package appnet.communicator;

import appnet.port.PortHandler;
import appnet.port.PortHandlerFactory;

import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

class SelectableChannelHandler<T extends SelectableChannel>
{
    PortHandler _handler;
    PortHandlerFactory _factory;
    T _channel;
    int _ops;
    SelectionKey _key;

    SelectableChannelHandler(T channel, int ops, PortHandlerFactory factory)
    {
        _channel = channel;
        _ops = ops;
        _factory = factory;
    }

}
