/*
 * Tests engine properties and callbacks. Nested config properties can be read with slash or dot
 * keys, and registering Watcher runs its init method, its @ServiceName method and its property
 * listener. Later addProperty calls reach listeners whose key matches, and register listeners hear
 * of local and remote services. Watcher's methods report into the static calls queue, which the
 * test reads with a timeout.
 */
package appnet.hstp;

import appnet.hstp.annotation.ServiceEngineProperty;
import appnet.hstp.annotation.ServiceName;
import appnet.hstp.annotation.ServiceRegister;
import appnet.hstp.annotation.ServiceRequestInit;
import appnet.hstp.annotation.ServiceRequestMapping;
import appnet.hstp.engine.HstpServiceEngine;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PropertyTest {

    /**
     * Filled by Watcher's callbacks and drained by the test through next; the test clears it
     * before each new step.
     */
    static final BlockingQueue<Object> calls = new LinkedBlockingQueue<>();

    public static class Watcher {
        @ServiceRequestMapping("/w")
        public String w(@ServiceEngineProperty("a/b") Integer ab) {
            return "w" + ab;
        }

        /**
         * Runs at registration with the engine and current properties, here limit 5 and a.b 1.
         */
        @ServiceRequestInit
        public void init(ServiceEngine engine, @ServiceEngineProperty("limit") Integer limit, @ServiceEngineProperty("a.b") Integer ab) {
            calls.add(List.of("init", engine, limit, ab));
        }

        /**
         * Receives the name the class is registered under, "watch".
         */
        @ServiceName("watch")
        public void name(String name) {
            calls.add(List.of("name", name));
        }

        /**
         * Called with the key and the new and old values. The first call comes at registration,
         * when there is no old value, so it records "none".
         */
        @ServiceEngineProperty("a.b")
        public void changed(String key, Integer value, Integer old) {
            calls.add(List.of("changed", key, value, old == null ? "none" : old));
        }

        /**
         * The wildcard key lim.* matches lim.max.
         */
        @ServiceEngineProperty("lim.*")
        public void limits(String key, Integer value, Integer old) {
            calls.add(List.of("limits", key, value));
        }

        /**
         * The test expects this for the peer's echo service: true when the peer connects and false
         * when it stops.
         */
        @ServiceRegister("echo@*:*")
        public void registered(String service, String domain, String engineId, boolean registered) {
            calls.add(List.of("register", service, registered));
        }
    }

    /**
     * Fails the test if no callback arrives within 10 seconds.
     */
    Object next() throws InterruptedException {
        Object call = calls.poll(10, TimeUnit.SECONDS);
        assertNotNull(call);
        return call;
    }

    @Test
    void propertiesInitCallbacksAndRegisterListeners() throws Exception {
        ServiceEngineConfiguration cfg = ServiceEngineConfiguration.load(new ByteArrayInputStream(
                "{\"properties\": {\"limit\": 5, \"port\": 1, \"a\": {\"b\": 1}}}".getBytes()));
        ServiceEngine engine = ServiceEngineFactory.createServiceEngine(cfg, null, "property-test");
        ServiceEngine peer = null;
        try {
            // The nested {"a":{"b":1}} is readable as a/b.
            assertEquals(1, engine.getProperty("a/b"));
            engine.registerService("watch", null, Watcher.class);
            // The order of the three registration callbacks is not fixed, so each one is looked up
            // by its first element.
            List<Object> seen = List.of(next(), next(), next());
            assertEquals(List.of("init", engine, 5, 1), seen.stream().filter(c -> ((List<?>) c).get(0).equals("init")).findFirst().orElse(null));
            assertEquals(List.of("name", "watch"), seen.stream().filter(c -> ((List<?>) c).get(0).equals("name")).findFirst().orElse(null));
            assertEquals(List.of("changed", "a.b", 1, "none"), seen.stream().filter(c -> ((List<?>) c).get(0).equals("changed")).findFirst().orElse(null));
            calls.clear();

            // addProperty returns the previous value, 1, and calls the a.b listener with 2 and 1.
            assertEquals(1, engine.addProperty("a.b", 2));
            assertEquals(List.of("changed", "a.b", 2, 1), next());
            assertEquals(2, engine.getProperty("a/b"));
            assertEquals(2, engine.getProperty("a.b"));
            // one that nobody listens to is kept too
            engine.addProperty("free.x", 3);
            assertEquals(3, engine.getProperty("free.x"));
            assertEquals("w2", new String(engine.request(USL.create("hstp://watch@local/w"), null, null, null, null).getResponseMessage()));
            engine.addProperty("lim.max", 7);
            assertEquals(List.of("limits", "lim.max", 7), next());
            // Setting port to null returns its previous value, 1.
            assertEquals(1, engine.addProperty("port", null));

            BlockingQueue<String> listened = new LinkedBlockingQueue<>();
            ServiceRegisterListener listener = (service, domain, engineId, registered) -> listened.add(service + "@" + engineId + ":" + registered);
            engine.addServiceRegisterListener(listener);
            // A listener added after watch was registered still hears of it, with the engine's own
            // id.
            assertEquals("watch@" + engine.getEngineId() + ":true", listened.poll(5, TimeUnit.SECONDS));
            // The removal method is only reached through the HstpServiceEngine type.
            assertTrue(((HstpServiceEngine) engine).removeServiceRegisterListener(listener));

            BlockingQueue<String> left = new LinkedBlockingQueue<>();
            // The test expects this handler to receive the peer's engine id once the peer stops.
            engine.setServiceEngineRegisterHandler((address, engineId) -> left.add(engineId));
            int port = RemoteServiceTest.freePort();
            engine.listen("127.0.0.1", port, null, null);
            peer = ServiceEngineFactory.createServiceEngine(new ServiceEngineConfiguration(), null, "property-peer");
            peer.registerService("echo", null, EngineStartTest.Echo.class);
            peer.connect("127.0.0.1", port, null, null);
            // The peer's echo registration reaches Watcher's echo@*:* method.
            assertEquals(List.of("register", "echo", true), next());
            // The removed listener must hear nothing of the peer within one second.
            assertNull(listened.poll(1, TimeUnit.SECONDS));
            String peerId = peer.getEngineId();
            peer.stop();
            // Cleared so the finally block does not stop the peer a second time.
            peer = null;
            assertEquals(List.of("register", "echo", false), next());
            assertEquals(peerId, left.poll(10, TimeUnit.SECONDS));
        } finally {
            if (peer != null) {
                peer.stop();
            }
            engine.stop();
        }
    }
}
