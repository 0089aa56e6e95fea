package appnet.hstp;

import appnet.hstp.annotation.ServiceRequestHeader;
import appnet.hstp.annotation.ServiceRequestMapping;
import appnet.hstp.annotation.ServiceRequestMessage;
import appnet.hstp.annotation.USLParameter;
import appnet.hstp.engine.ServiceEngineEvent;
import appnet.hstp.exception.ServiceNotFoundException;
import appnet.util.event.Event;
import appnet.util.event.EventFactory;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RemoteServiceTest {

    /**
     * Shared by every test: a serves, b calls, and both are stopped once in stop().
     */
    static ServiceEngine a;
    static ServiceEngine b;
    /**
     * a's listening port, kept so that remoteDisabledKeepsRequestsLocal can connect another engine
     * straight to a.
     */
    static int aPort;
    /**
     * Filled by the global event listener set in start() with each socket event code. It is
     * thread-safe because the events arrive on engine threads.
     */
    static final BlockingQueue<Long> socketEvents = new LinkedBlockingQueue<>();

    /**
     * Answers with the name parameter, header "h" and the message length joined by colons. For
     * example, name=ann, h=v and a 5000-byte body give "ann:v:5000". A missing header gives "null"
     * in its place.
     */
    @ServiceRequestMapping
    public static class Echo {
        @ServiceRequestMapping("/hi")
        public String hi(@USLParameter("name") String name, @ServiceRequestHeader("h") String h, @ServiceRequestMessage String message) {
            return name + ":" + h + ":" + message.length();
        }
    }

    /**
     * Binding to port 0 lets the system pick an unused port. The socket is closed before the
     * number is returned, so the caller binds that port itself.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Checks the condition every 50 ms for up to 10 s. It then asserts the condition once more, so
     * the test fails only if the condition is still false at the deadline.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Parses a JSON string with the same loader the engines use for their configuration.
     */
    static ServiceEngineConfiguration config(String json) throws Exception {
        return ServiceEngineConfiguration.load(new ByteArrayInputStream(json.getBytes()));
    }

    @BeforeAll
    static void start() throws Exception {
        // The mask ORs the three socket event codes so that only those events reach the listener.
        EventFactory.listen(Event.SOCKET_LISTEN | Event.SOCKET_ACCEPT | Event.SOCKET_CONNECT);
        EventFactory.setEventListener(event -> socketEvents.add(event.code));
        // The port is kept in aPort and in a local variable used to build both JSON strings.
        int port = aPort = freePort();
        a = ServiceEngineFactory.createServiceEngine(config("{\"hosts\": [\"127.0.0.1:" + port + "\"], "
                + "\"serviceScans\": [\"echo@appnet.hstp.RemoteServiceTest$Echo$\"], \"serviceAddresses\": [\"echo@demo.com\"]}"), null, "remote-a");
        a.registerServiceAddress("e2=echo@demo.com");
        b = ServiceEngineFactory.createServiceEngine(config("{\"gateways\": [\"127.0.0.1:" + port + "\"]}"), null, "remote-b");
        // b learns a's services only after connecting, and no test may run before echo@a is
        // listed.
        await(() -> b.getRemoteServiceMap().toString().contains("echo@" + a.getEngineId()));
    }

    @AfterAll
    static void stop() {
        // The listener is removed first, so that events raised while the engines stop are not
        // added to the shared queue.
        EventFactory.setEventListener(null);
        b.stop();
        a.stop();
    }

    @Test
    void callsAServiceOfAConnectedEngine() throws Exception {
        // The 5000-byte body makes the reply's length part a known number.
        Service service = b.request(USL.create("hstp://echo@" + a.getEngineId() + "/hi?name=ann"),
                new ServiceHeaders().addHeader("h", "v"), "x".repeat(5000).getBytes(), null, null);
        assertEquals("ann:v:5000", new String(service.getResponseMessage()));
        assertEquals(0, service.getErrorCode());
        assertEquals("text/plain", service.getResponseHeaders().getHeader("Content-Type"));

        // A snapshot copy, because engine threads may still add to the queue while it is checked.
        List<Long> seen = List.copyOf(socketEvents);
        // All three kinds must have been seen since start(): a listening, a accepting b, and b
        // connecting. The supplier prints the list on failure.
        assertTrue(seen.contains(Event.SOCKET_LISTEN) && seen.contains(Event.SOCKET_ACCEPT) && seen.contains(Event.SOCKET_CONNECT), seen::toString);
    }

    @Test
    void unmappedRemotePathAnswersNoSuchService() throws Exception {
        long start = System.currentTimeMillis();
        // Echo maps only /hi, so this path finds the service but no method.
        Service service = b.request(USL.create("hstp://echo@" + a.getEngineId() + "/nothing"), null, null, null, null);
        // Expects error code 254 back from the peer within 5 s, rather than a wait that never
        // ends.
        assertEquals(254, service.getErrorCode());
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    void resolvesServiceAddressesAndAliasesThroughThePeer() throws Exception {
        // No header is sent, so h is "null". The 2-byte message gives length 2.
        assertEquals("bo:null:2", new String(b.request(USL.create("hstp://echo@demo.com/hi?name=bo"), null, "ab".getBytes(), null, null).getResponseMessage()));
        assertEquals("al:null:1", new String(b.request(USL.create("hstp://e2@demo.com/hi?name=al"), null, "a".getBytes(), null, null).getResponseMessage()));
        // After the address is removed, the local service paths must no longer mention it.
        a.unregisterServiceAddress("echo@demo.com");
        assertFalse(a.getLocalServicePaths().toString().contains("echo@demo.com"));
        // Registering and then removing the alias form must leave no trace of its domain.
        a.registerServiceAddress("e3=echo@alias.test");
        a.unregisterServiceAddress("e3=echo@alias.test");
        assertFalse(a.getLocalServicePaths().toString().contains("alias.test"), a.getLocalServicePaths()::toString);
    }

    @Test
    void aServiceNobodyRegisteredIsNotFoundAsSoonAsThePeerAnswers() {
        // The preemptive timeout runs the request on another thread and fails the test if no
        // answer arrives within 10 s.
        assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> assertThrows(ServiceNotFoundException.class, () -> b.request(USL.create("hstp://nobody@nowhere.example/x"), null, null, null, null)));
    }

    @Test
    void aServiceRegisteredLaterIsAnnouncedToConnectedEngines() throws Exception {
        // Registered after b connected, so b can only learn of it from an announcement pushed by
        // a.
        a.registerService("late", null, Echo.class);
        await(() -> b.getRemoteServiceMap().toString().contains("late@" + a.getEngineId()));
        assertEquals("lu:null:1", new String(b.request(USL.create("hstp://late@" + a.getEngineId() + "/hi?name=lu"), null, "x".getBytes(), null, null).getResponseMessage()));
    }

    @Test
    void anInterruptedWaiterLeavesTheResponseToOthers() throws Throwable {
        CountDownLatch go = new CountDownLatch(1);
        // The handler blocks on the latch, so its response stays pending until go is counted down.
        a.registerService("slow", "/slow", (ServiceRequestHandler) request -> {
            go.await();
            request.respond(null, "late".getBytes());
        });
        await(() -> b.getRemoteServiceMap().toString().contains("slow@" + a.getEngineId()));
        // The helper gets the pending request, go::countDown as the action that lets the handler
        // answer, and the reply text it expects.
        LocalServiceTest.interruptAWaiter(b.request(USL.create("hstp://slow@" + a.getEngineId() + "/slow"), null, null, null, null), go::countDown, "late");
    }

    @Test
    void remoteDisabledKeepsRequestsLocal() throws Exception {
        // Built with remote requests turned off, so d must not send requests to peers.
        ServiceEngine d = ServiceEngineFactory.createServiceEngine(config("{\"serviceSelectionPolicy\": {\"remoteEnable\": false}}"), null, "remote-d");
        try {
            // a would answer a resolve of this address
            a.registerServiceAddress("echo@policy.test");
            // d reaches a directly and still learns a's service map.
            d.connect("127.0.0.1", aPort, null, null);
            await(() -> d.getRemoteServiceMap().toString().contains("echo@" + a.getEngineId()));
            // a could resolve this address, yet d must not use it, so the request fails locally.
            assertThrows(ServiceNotFoundException.class, () -> d.request(USL.create("hstp://echo@policy.test/hi?name=d"), null, null, null, null));
        } finally {
            // d is stopped even when an assertion fails, so its threads do not outlive the test.
            d.stop();
        }
    }

    @Test
    void seesAStoppedPeerLeave() throws Exception {
        // c has the default configuration and is reached only through the listen call below.
        ServiceEngine c = ServiceEngineFactory.createServiceEngine(new ServiceEngineConfiguration(), null, "remote-c");
        c.registerService("echo", null, Echo.class);
        int port = freePort();
        c.listen("127.0.0.1", port, null, null);
        BlockingQueue<Integer> events = new LinkedBlockingQueue<>();
        BlockingQueue<String> left = new LinkedBlockingQueue<>();
        // Collects every engine event code that b raises.
        b.setEventListener((engine, event) -> events.add(event.code));
        // Records only removals reported for c's engine that carry a service name, as
        // "service@domain".
        b.addServiceRegisterListener((service, domain, engineId, registered) -> {
            if (!registered && engineId.equals(c.getEngineId()) && service != null) {
                left.add(service + "@" + domain);
            }
        });
        b.connect("127.0.0.1", port, null, null);
        await(() -> b.getRemoteServiceMap().toString().contains("echo@" + c.getEngineId()));

        c.stop();
        // Waits for b to raise event code 100100 after c has stopped.
        await(() -> events.contains(100100));
        // The first recorded removal must be c's echo, and it must arrive within 10 s.
        assertEquals("echo@" + c.getEngineId(), left.poll(10, TimeUnit.SECONDS));
        // Waits until no entry in b's map has a "version" value that contains c's engine id.
        await(() -> b.getRemoteServiceMap().stream().noneMatch(service -> service.get("version").toString().contains(c.getEngineId())));
        b.setEventListener(null);
        // only c's own service left
        assertEquals(List.of(), List.copyOf(left));
    }

    @Test
    void anEngineThatLeftIsNoLongerAsked() throws Exception {
        // e and f are private to this test, so stopping f does not touch the shared engines.
        ServiceEngine e = ServiceEngineFactory.createServiceEngine(new ServiceEngineConfiguration(), null, "remote-e");
        ServiceEngine f = ServiceEngineFactory.createServiceEngine(new ServiceEngineConfiguration(), null, "remote-f");
        try {
            f.registerService("echo", null, Echo.class);
            int port = freePort();
            f.listen("127.0.0.1", port, null, null);
            e.connect("127.0.0.1", port, null, null);
            await(() -> e.getRemoteServiceMap().toString().contains("echo@" + f.getEngineId()));
            f.stop();
            // Waits until e has dropped every entry from f before it asks for f's service.
            await(() -> e.getRemoteServiceMap().stream().noneMatch(service -> service.get("version").toString().contains(f.getEngineId())));
            // e must now fail at once rather than send to an engine that has gone.
            assertTimeoutPreemptively(Duration.ofSeconds(10),
                    () -> assertThrows(ServiceNotFoundException.class, () -> e.request(USL.create("hstp://echo@" + f.getEngineId() + "/hi"), null, null, null, null)));
        } finally {
            // f was already stopped inside the try.
            e.stop();
        }
    }
}
