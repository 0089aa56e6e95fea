package appnet.port;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * One connection as the codecs see it; a negative status means closed.
 */
public interface Port {

    int getStatus();

    PortIdle getRxIdle();

    PortIdle getTxIdle();

    int send(ByteBuffer buffer);

    int send(byte[] data, int off, int len);

    /**
     * Sends the whole array from offset 0 and returns what the ranged send returns; a null array
     * throws here.
     */
    default int send(byte[] data) {
        return send(data, 0, data.length);
    }

    void close();

    SocketAddress getRemoteAddress() throws IOException;

    /**
     * The host that was dialled, or null for an accepted connection.
     */
    String getConnectableHost();

    int getConnectablePort();
}
