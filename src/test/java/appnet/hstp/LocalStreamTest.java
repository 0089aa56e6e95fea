/*
 * Tests STREAM mode. The caller writes raw bytes through the Service while the handler reads them
 * from the request; the handler then responds and writes back through the returned response.
 * Reverse reads exactly the byte count named in the length header, reverses it and streams it back
 * after the "done" message. readAll and writeAll loop over any read or write method of the
 * (buffer, off, len) shape.
 */
package appnet.hstp;

import appnet.hstp.annotation.ServiceRequestMapping;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class LocalStreamTest {

    static ServiceEngine engine;

    /**
     * Reads the number of bytes the caller names, then writes them back reversed.
     */
    public static class Reverse {
        @ServiceRequestMapping(value = "/reverse", serviceMode = ServiceMode.STREAM)
        public void reverse(ServiceRequest request) {
            // The length header bounds the read; without a limit the loop would keep reading until
            // the stream ends.
            byte[] data = readAll(request::read, Integer.parseInt(request.getRequestHeaders().getHeader("length")));
            // Swaps from both ends toward the middle, reversing the array in place.
            for (int i = 0, j = data.length - 1; i < j; i++, j--) {
                byte b = data[i];
                data[i] = data[j];
                data[j] = b;
            }
            // The reply bytes are written through the response that respond returns, after the
            // "done" message is set.
            ServiceResponse response = request.respond(null, "done".getBytes());
            writeAll(response::write, data);
        }

        @ServiceRequestMapping(value = "/fail", serviceMode = ServiceMode.STREAM)
        public void fail(ServiceRequest request) {
            throw new IllegalStateException("fail");
        }
    }

    /**
     * Takes a read or write method reference; the result is the byte count, negative at the end of
     * the stream.
     */
    interface Io {
        int apply(byte[] buffer, int off, int len);
    }

    /**
     * Stops at the limit or when read gives -1, and asks each time for at most min(5000, bytes
     * still wanted). A limit of 100000 takes at least 20 reads; Integer.MAX_VALUE reads until the
     * stream ends.
     */
    static byte[] readAll(Io read, int limit) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[5000];
        int n;
        while (out.size() < limit && (n = read.apply(buffer, 0, Math.min(buffer.length, limit - out.size()))) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Writes chunks of at most 3000 bytes, advancing by the count each write reports. 100000 bytes
     * take at least 34 writes (33 of 3000 and one of 1000), and a negative count ends the loop
     * with an exception.
     */
    static void writeAll(Io write, byte[] data) {
        int off = 0;
        while (off < data.length) {
            int n = write.apply(data, off, Math.min(3000, data.length - off));
            if (n < 0) {
                throw new IllegalStateException("stream closed at " + off);
            }
            off += n;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        engine = ServiceEngineFactory.createServiceEngine(new ServiceEngineConfiguration(), null, "local-stream-test");
        engine.registerService("stream", null, Reverse.class);
    }

    @AfterAll
    static void stop() {
        engine.stop();
    }

    @Test
    void streamsEveryByteBothWaysAndEndsWhenTheHandlerReturns() throws Exception {
        byte[] data = new byte[100_000];
        new Random(1).nextBytes(data);
        // The length header has to match the bytes written below, or the handler's read would stop
        // early or wait.
        Service service = engine.request(USL.create("hstp://stream@local/reverse"),
                new ServiceHeaders().addHeader("length", String.valueOf(data.length)), null, null, null);
        writeAll(service::write, data);
        // With no real limit this reads until the stream ends once the handler has returned.
        byte[] back = readAll(service::read, Integer.MAX_VALUE);
        assertEquals(data.length, back.length);
        for (int i = 0; i < data.length; i++) {
            assertEquals(data[i], back[data.length - 1 - i], "byte " + i);
        }
        assertEquals("done", new String(service.getResponseMessage()));
        // After the stream has ended, both read and write give -1.
        assertEquals(-1, service.read(new byte[10], 0, 10));
        assertEquals(-1, service.write(new byte[10], 0, 10));
    }

    @Test
    void aFailedHandlerGivesItsCodeAndEndsTheStream() throws Exception {
        Service failed = engine.request(USL.create("hstp://stream@local/fail"), null, null, null, null);
        // An exception in a STREAM handler gives code 250, as for a plain handler.
        assertEquals(250, failed.getErrorCode());
        // the handler has returned: a read made now ends at once
        assertEquals(-1, assertTimeoutPreemptively(Duration.ofSeconds(10), () -> failed.read(new byte[10], 0, 10)));
    }
}
