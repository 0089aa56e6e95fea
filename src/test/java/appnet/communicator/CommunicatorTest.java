/*
 * Checks that a restarted Communicator connects to a local server. It also checks that 20,000
 * sends of 1460 bytes, made while the peer reads nothing, all arrive intact and in order once the
 * peer reads. The handler's onEvent releases a latch that the test treats as the connection
 * signal.
 */
package appnet.communicator;

import appnet.port.Port;
import appnet.port.PortHandler;
import appnet.port.PortHandlerFactory;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLEngine;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommunicatorTest {

    @Test
    void keepsEverySendInOrderWhileThePeerDoesNotRead() throws Exception {
        Communicator communicator = new Communicator();
        communicator.start();
        // a stopped communicator starts again, even before its threads end
        communicator.stop();
        // The second start is expected to return 1.
        assertEquals(1, communicator.start());
        CountDownLatch connected = new CountDownLatch(1);
        // Port 0 picks a free port, with a backlog of 1 on loopback.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Port port = communicator.connect("127.0.0.1", server.getLocalPort(), new PortHandlerFactory() {
                @Override
                public SSLEngine createSSLEngine(boolean isClient) {
                    // No SSLEngine, so the connection is plain TCP.
                    return null;
                }

                @Override
                public PortHandler createLTXPortHandler(Port port) {
                    return new PortHandler() {
                        @Override
                        public void onData(ByteBuffer buffer, int length) {
                        }

                        @Override
                        public void onEvent(int code, String message) {
                            connected.countDown();
                        }
                    };
                }
            });
            // Accepts first, then waits up to 10 s for the handler's event.
            Socket peer = server.accept();
            assertTrue(connected.await(10, TimeUnit.SECONDS));
            // far more than the socket buffers hold, so most of it waits in the port
            int frames = 20_000;
            byte[] frame = new byte[1460];
            for (int i = 0; i < frames; i++) {
                // Two bytes tag each frame with i mod 65536, unique for 20,000 frames: for i =
                // 300, frame[0] is 44 and frame[1459] is 1.
                frame[0] = (byte) i;
                frame[1459] = (byte) (i >> 8);
                // Each send must report all 1460 bytes as taken even when the socket cannot accept
                // them, so unsent data is queued rather than cut short.
                assertEquals(frame.length, port.send(frame, 0, frame.length));
            }
            // The read timeout makes a lost frame fail the test instead of blocking; the reads
            // cover 29,200,000 bytes in all.
            peer.setSoTimeout(10_000);
            DataInputStream in = new DataInputStream(peer.getInputStream());
            for (int i = 0; i < frames; i++) {
                // readFully takes exactly one frame's 1460 bytes, so any dropped or reordered data
                // misaligns the tags.
                in.readFully(frame);
                assertEquals((byte) i, frame[0]);
                assertEquals((byte) (i >> 8), frame[1459]);
            }
            port.close();
        } finally {
            // Stopped in finally so its threads end even when an assert fails.
            communicator.stop();
        }
    }
}
