/*
 * Drives Output and Input against a port that records a copy of every array send. The tests cover
 * finish behaviour, resends timed across many transmitter runs, an acknowledgement that arrives
 * inside a send, and a write that waits for start. Each transmitter is given that single port, so
 * counts of recorded sends measure what was transmitted.
 */
package appnet.codec.stream;

import appnet.port.Port;
import appnet.port.PortIdle;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OutputTest {

    /**
     * Keeps what the codec sends.
     */
    static class RecordingPort implements Port {
        /**
         * Copies, so later reuse of the sender's array cannot change what was recorded.
         */
        final List<byte[]> sent = new ArrayList<>();

        public int getStatus() {
            // A non-negative status, so the port reads as open.
            return 1;
        }

        public PortIdle getRxIdle() {
            return null;
        }

        public PortIdle getTxIdle() {
            return null;
        }

        public int send(ByteBuffer buffer) {
            // Only the array form is recorded; buffer sends report 0 and leave no record.
            return 0;
        }

        public int send(byte[] data, int off, int len) {
            sent.add(Arrays.copyOfRange(data, off, off + len));
            return len;
        }

        public void close() {
        }

        public SocketAddress getRemoteAddress() {
            return null;
        }

        public String getConnectableHost() {
            return null;
        }

        public int getConnectablePort() {
            return 0;
        }
    }

    @Test
    void finishRefusesWritesAndIsResentUntilAcknowledged() throws Exception {
        RecordingPort port = new RecordingPort();
        StreamTransmitter transmitter = new StreamTransmitter();
        transmitter.setLTXPort(port);
        // The three 20-byte arrays and start's arguments are the same in every test here.
        Output out = new Output(transmitter, new byte[20], new byte[20], new byte[20]);
        out.start(4, 4, 100);
        // Baseline of frames sent by start, so finish can be shown to send at least one more.
        int started = port.sent.size();

        out.finish();
        assertTrue(out.isClosed());
        assertEquals(-1, out.write(new byte[10]));
        int finished = port.sent.size();
        // The last frame sent by finish, compared later with the resent one.
        byte[] fin = port.sent.get(finished - 1);
        assertTrue(finished > started);

        // resend returns true while the finish is unacknowledged, even when it sends nothing.
        assertTrue(out.resend(transmitter));
        assertEquals(finished, port.sent.size(), "no resend within 200 ms");
        Thread.sleep(250);
        // After 250 ms the wait has passed, so exactly one frame goes out, byte for byte the
        // finish.
        assertTrue(out.resend(transmitter));
        assertEquals(finished + 1, port.sent.size());
        assertArrayEquals(fin, port.sent.get(finished));

        out.readFinishAcknowledge(-3);
        // Waiting past the interval again must send nothing once the finish is acknowledged.
        Thread.sleep(250);
        assertFalse(out.resend(transmitter), "an acknowledged finish leaves the resend cycle");
        assertEquals(finished + 1, port.sent.size());
    }

    /**
     * The transmitter runs about every 3 ms for 700 ms, far more often than the 200 ms resend
     * wait, and each of the three frames must still be sent more than once.
     */
    @Test
    void unacknowledgedBlocksAndFinishesAreResentThoughTheTransmitterRunsEvery3ms() throws Exception {
        RecordingPort port = new RecordingPort();
        StreamTransmitter transmitter = new StreamTransmitter();
        transmitter.setLTXPort(port);
        Output out = new Output(transmitter, new byte[20], new byte[20], new byte[20]);
        out.start(4, 4, 100);
        out.write(new byte[10]);
        byte[] block = port.sent.get(port.sent.size() - 1);
        // Input shares the transmitter, so its finish goes out on the same port.
        Input in = new Input(transmitter, new byte[20], new byte[20], new byte[20]);
        in.start(4, 4);
        in.finish();
        byte[] inputFinish = port.sent.get(port.sent.size() - 1);
        out.finish();
        byte[] outputFinish = port.sent.get(port.sent.size() - 1);

        for (long end = System.currentTimeMillis() + 700; System.currentTimeMillis() < end; Thread.sleep(3)) {
            transmitter.run();
        }
        for (byte[] sent : new byte[][]{block, inputFinish, outputFinish}) {
            // More than one equal copy means at least one resend after the first send.
            assertTrue(port.sent.stream().filter(s -> Arrays.equals(s, sent)).count() > 1);
        }
    }

    @Test
    void movesOnWhenAPackageIsAcknowledgedInFullWhileItsLastBlockIsWritten() {
        // A one-element array lets the port subclass reach the Output created after it.
        Output[] out = new Output[1];
        RecordingPort port = new RecordingPort() {
            @Override
            public int send(byte[] data, int off, int len) {
                super.send(data, off, len);
                // The fourth send triggers the acknowledgement from inside send, while the write
                // is still running.
                if (sent.size() == 4) {
                    // the receiver has all four blocks of package 0 and grants package 1
                    out[0].readAcknowledge(true, 1, 0, 0b1111, 0, null);
                }
                return len;
            }
        };
        StreamTransmitter transmitter = new StreamTransmitter();
        transmitter.setLTXPort(port);
        out[0] = new Output(transmitter, new byte[20], new byte[20], new byte[20]);
        out[0].start(4, 4, 100);

        // The write must return its full length although its acknowledgement arrives re-entrantly,
        // and the next write must not block; a hang here stalls the test, as there is no timeout.
        assertEquals(4 * 1437, out[0].write(new byte[4 * 1437]));
        assertEquals(10, out[0].write(new byte[10]));
    }

    @Test
    void startWakesAWriteThatWaitsForTheFirstPackage() throws Exception {
        StreamTransmitter transmitter = new StreamTransmitter();
        transmitter.setLTXPort(new RecordingPort());
        Output out = new Output(transmitter, new byte[20], new byte[20], new byte[20]);
        // The write runs on the common pool before start is called.
        CompletableFuture<Integer> written = CompletableFuture.supplyAsync(() -> out.write(new byte[10]));
        // Gives the write time to begin waiting.
        Thread.sleep(200);
        out.start(4, 4, 100);
        // A write still waiting after 500 ms fails with TimeoutException.
        assertEquals(10, written.get(500, TimeUnit.MILLISECONDS));
    }
}
