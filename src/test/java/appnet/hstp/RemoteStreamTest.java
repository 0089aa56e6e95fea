package appnet.hstp;

import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class RemoteStreamTest {

    static ServiceEngine a;
    static ServiceEngine b;

    @BeforeAll
    static void start() throws Exception {
        a = ServiceEngineFactory.createServiceEngine(new ServiceEngineConfiguration(), null, "remote-stream-a");
        a.registerService("stream", null, LocalStreamTest.Reverse.class);
        int port = RemoteServiceTest.freePort();
        a.listen("127.0.0.1", port, null, null);
        b = ServiceEngineFactory.createServiceEngine(new ServiceEngineConfiguration(), null, "remote-stream-b");
        b.connect("127.0.0.1", port, null, null);
        RemoteServiceTest.await(() -> b.getRemoteServiceMap().toString().contains("stream@" + a.getEngineId()));
    }

    @AfterAll
    static void stop() {
        b.stop();
        a.stop();
    }

    static byte[] reverse(ServiceEngine caller, String engineId, byte[] data) throws Exception {
        Service service = caller.request(USL.create("hstp://stream@" + engineId + "/reverse"),
                new ServiceHeaders().addHeader("length", String.valueOf(data.length)), null, null, null);
        LocalStreamTest.writeAll(service::write, data);
        byte[] back = LocalStreamTest.readAll(service::read, Integer.MAX_VALUE);
        assertEquals("done", new String(service.getResponseMessage()));
        assertEquals(0, service.getErrorCode());
        return back;
    }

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
        new Random(2).nextBytes(data);
        assertArrayEquals(reversed(data), reverse(b, a.getEngineId(), data));
        assertArrayEquals(reversed(data), reverse(b, a.getEngineId(), data));
    }
}
