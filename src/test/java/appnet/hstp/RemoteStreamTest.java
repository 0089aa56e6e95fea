/*
 * Streams bytes between two engines through the Reverse service from LocalStreamTest. a serves
 * that service as "stream" and listens, and b connects to it. The reverse helper writes a whole
 * buffer, reads the reply, checks the final message and code, and waits until the caller's writes
 * are refused. That helper is reused by TlsTest. The last test runs many streams, then reads each
 * side's private peer state by reflection to check that nothing is left queued or tracked.
 */
package appnet.hstp;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class RemoteStreamTest {

    static ServiceEngine a;
    static ServiceEngine b;

    @BeforeAll
    static void start() throws Exception {
        // Default configuration: the only link is the listen and connect pair below.
        a = ServiceEngineFactory.createServiceEngine(new ServiceEngineConfiguration(), null, "remote-stream-a");
        a.registerService("stream", null, LocalStreamTest.Reverse.class);
        int port = RemoteServiceTest.freePort();
        a.listen("127.0.0.1", port, null, null);
        b = ServiceEngineFactory.createServiceEngine(new ServiceEngineConfiguration(), null, "remote-stream-b");
        b.connect("127.0.0.1", port, null, null);
        // Blocks until b lists stream@a, so no test requests a service b does not yet know.
        RemoteServiceTest.await(() -> b.getRemoteServiceMap().toString().contains("stream@" + a.getEngineId()));
    }

    @AfterAll
    static void stop() {
        b.stop();
        a.stop();
    }

    static byte[] reverse(ServiceEngine caller, String engineId, byte[] data) throws Exception {
        // The "length" header tells the service how many bytes to expect. The body is sent by
        // streaming, not as the request message.
        Service service = caller.request(USL.create("hstp://stream@" + engineId + "/reverse"),
                new ServiceHeaders().addHeader("length", String.valueOf(data.length)), null, null, null);
        LocalStreamTest.writeAll(service::write, data);
        byte[] back = LocalStreamTest.readAll(service::read, Integer.MAX_VALUE);
        assertEquals("done", new String(service.getResponseMessage()));
        assertEquals(0, service.getErrorCode());
        // the handler has returned: the caller's writes end too
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            // Each loop writes one byte while the stream still accepts writes. The loop ends when
            // write returns -1.
            while (service.write(new byte[1], 0, 1) != -1) {
                Thread.sleep(10);
            }
        });
        return back;
    }

    /**
     * Byte i of the result is byte length-1-i of the input, so {1,2,3} gives {3,2,1}.
     */
    static byte[] reversed(byte[] data) {
        byte[] reversed = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            reversed[i] = data[data.length - 1 - i];
        }
        return reversed;
    }

    @Test
    void streamsAMillionBytesEachWayTwiceOnOneConnection() throws Exception {
        byte[] data = new byte[1_000_000];
        // Seed 2 makes the megabyte the same on every run.
        new Random(2).nextBytes(data);
        assertArrayEquals(reversed(data), reverse(b, a.getEngineId(), data));
        // The second run on the same connection checks that the first finished stream left it
        // usable.
        assertArrayEquals(reversed(data), reverse(b, a.getEngineId(), data));
    }

    @Test
    void anInterruptedWaiterLeavesTheResponseToOthers() throws Throwable {
        Service service = b.request(USL.create("hstp://stream@" + a.getEngineId() + "/reverse"),
                new ServiceHeaders().addHeader("length", "3"), null, null, null);
        LocalServiceTest.interruptAWaiter(service, () -> {
            // The helper gets an action that sends "abc" and expects "cba", and it expects "done"
            // as the final reply.
            LocalStreamTest.writeAll(service::write, "abc".getBytes());
            assertArrayEquals("cba".getBytes(), LocalStreamTest.readAll(service::read, Integer.MAX_VALUE));
        }, "done");
    }

    @Test
    void aReadIntoABufferTooSmallForItsLengthFails() {
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            Service service = b.request(USL.create("hstp://stream@" + a.getEngineId() + "/reverse"),
                    new ServiceHeaders().addHeader("length", "10"), null, null, null);
            LocalStreamTest.writeAll(service::write, "0123456789".getBytes());
            assertThrows(IndexOutOfBoundsException.class, () -> {
                // Offset 0 with length 100 exceeds the 4-byte array. A return of 0 means nothing
                // was read yet, so the loop tries again until read throws.
                while (service.read(new byte[4], 0, 100) == 0) {
                    Thread.sleep(10);
                }
            });
        });
    }

    @Test
    void aFailedHandlerGivesItsCodeToTheCaller() throws Exception {
        Service failed = b.request(USL.create("hstp://stream@" + a.getEngineId() + "/fail"), null, null, null, null);
        // getErrorCode runs under a timeout, so a code that never arrives fails the test instead
        // of hanging it. The failing handler must report 250.
        assertEquals(250, assertTimeoutPreemptively(Duration.ofSeconds(10), () -> failed.getErrorCode()));
    }

    @Test
    void finishedStreamsLeaveBothConnectionsWithNothingToResend() throws Exception {
        // Each round covers four endings: a full reverse, a failure waited on by getErrorCode, a
        // failure handed to a response handler, and a reverse where the caller closes its side
        // first.
        for (int i = 0; i < 50; i++) {
            assertArrayEquals("9876543210".getBytes(), reverse(b, a.getEngineId(), "0123456789".getBytes()));
            b.request(USL.create("hstp://stream@" + a.getEngineId() + "/fail"), null, null, null, null).getErrorCode();
            // a response handler, after which the engine closes the stream
            b.request(USL.create("hstp://stream@" + a.getEngineId() + "/fail"), null, null, null,
                    (engine, failed) -> failed.getErrorCode());
            // the caller ends its writing first
            Service service = b.request(USL.create("hstp://stream@" + a.getEngineId() + "/reverse"),
                    new ServiceHeaders().addHeader("length", "3"), null, null, null);
            LocalStreamTest.writeAll(service::write, "abc".getBytes());
            // A null buffer with zero length ends the caller's writing before it reads.
            service.write(null, 0, 0);
            assertArrayEquals("cba".getBytes(), LocalStreamTest.readAll(service::read, Integer.MAX_VALUE));
        }
        // Reflection reads each engine's private "_peers" map, which is keyed by peer engine id,
        // to get each side's connection to the other.
        Object served = ((Map<?, ?>) field(a, "_peers")).get(b.getEngineId());
        Object calling = ((Map<?, ?>) field(b, "_peers")).get(a.getEngineId());
        // The check is repeated until both sides have emptied, because the last acknowledgements
        // may still be in flight.
        RemoteServiceTest.await(() -> nothingLeft(served) && nothingLeft(calling));
    }

    /** The engine's connection to a peer has no stream left to resend, nor one that it keeps. */
    static boolean nothingLeft(Object codec) {
        // The transmitter's queue and both maps must be empty. A renamed field makes field() throw
        // instead of returning false.
        return ((Collection<?>) field(field(codec, "_transmitter"), "_queue")).isEmpty()
                && ((Map<?, ?>) field(codec, "_requests")).isEmpty()
                && ((Map<?, ?>) field(codec, "_responses")).isEmpty();
    }

    static Object field(Object object, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses.
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            // Failures are rethrown unchecked, so the helper can be used inside lambdas.
            throw new IllegalStateException(e);
        }
    }
}
