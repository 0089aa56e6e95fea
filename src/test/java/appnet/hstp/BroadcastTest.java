/*
 * Runs two engines joined over loopback, one listening and one connecting. It tests how broadcast
 * reaches listeners by audience value, by group domain and by endpoint. Both engines live for the
 * whole class, so each test uses group USLs the other test does not, and listeners joined in one
 * case stay joined.
 */
package appnet.hstp;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class BroadcastTest {

    /**
     * Shared by all tests, created once in start and stopped in stop.
     */
    static ServiceEngine a;
    static ServiceEngine b;

    @BeforeAll
    static void start() throws Exception {
        a = ServiceEngineFactory.createServiceEngine(new ServiceEngineConfiguration(), null, "broadcast-a");
        // Registering a service on each engine gives the readiness wait below something to see on
        // the other side.
        a.registerService("svc", "/x", (ServiceRequestHandler) request -> request.respond(null, null));
        int port = RemoteServiceTest.freePort();
        a.listen("127.0.0.1", port, null, null);
        b = ServiceEngineFactory.createServiceEngine(new ServiceEngineConfiguration(), null, "broadcast-b");
        b.registerService("svc", "/x", (ServiceRequestHandler) request -> request.respond(null, null));
        b.connect("127.0.0.1", port, null, null);
        // Waits until each engine's remote service map, as text, names the other's svc as
        // svc@engineId, so discovery is complete in both directions before any broadcast.
        RemoteServiceTest.await(() -> b.getRemoteServiceMap().toString().contains("svc@" + a.getEngineId())
                && a.getRemoteServiceMap().toString().contains("svc@" + b.getEngineId()));
    }

    @AfterAll
    static void stop() {
        b.stop();
        a.stop();
    }

    static ServiceBroadcastListener into(BlockingQueue<String> queue) {
        // Ignores event, group and engine id, and queues only the message text.
        return (event, group, engineId, message) -> queue.add(message);
    }

    @Test
    void reachesLocalAndPeerAudiencesUntilQuit() throws Exception {
        USL group = USL.create("hstp://chat@demo.com/");
        BlockingQueue<String> local = new LinkedBlockingQueue<>();
        BlockingQueue<String> peer = new LinkedBlockingQueue<>();
        ServiceBroadcastListener localListener = into(local);
        ServiceBroadcastListener peerListener = into(peer);
        // a listens with audience 1 and b with 2, so one broadcast from a covers a local and a
        // peer listener.
        a.joinBroadcastGroup(group, "k", 1, localListener);
        b.joinBroadcastGroup(group, "k", 2, peerListener);

        a.broadcast(group, "hello");
        assertEquals("hello", local.poll(5, TimeUnit.SECONDS));
        assertEquals("hello", peer.poll(5, TimeUnit.SECONDS));

        // Both quit before the next broadcast, so neither queue may receive anything within 500
        // ms.
        b.quitBroadcastGroup(group, "k", peerListener);
        a.quitBroadcastGroup(group, "k", localListener);
        a.broadcast(group, "gone");
        assertNull(local.poll(500, TimeUnit.MILLISECONDS));
        assertNull(peer.poll(500, TimeUnit.MILLISECONDS));

        // listeners that quit on their first message each get it
        USL once = USL.create("hstp://once@demo.com/");
        // Each listener quits from inside its own callback, so delivery must cope with the
        // listener set changing while it runs.
        for (String name : new String[]{"first", "second"}) {
            a.joinBroadcastGroup(once, "k", 1, new ServiceBroadcastListener() {
                @Override
                public void onServiceBroadcastEvent(int event, USL group, String engineId, String message) {
                    a.quitBroadcastGroup(once, "k", this);
                    local.add(name);
                }
            });
        }
        a.broadcast(once, "hello");
        // Compared as a set because the two listeners may be called in either order.
        assertEquals(Set.of("first", "second"), Set.of(local.poll(5, TimeUnit.SECONDS), local.poll(5, TimeUnit.SECONDS)));
    }

    @Test
    void audienceAndDomainRules() throws Exception {
        // One queue serves every case, so a late delivery from an earlier case would show up in a
        // later poll.
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        // a peer's message reaches only a group that listens with audience bit 2
        USL news = USL.create("hstp://news@demo.com/");
        a.joinBroadcastGroup(news, "k", 1, into(new LinkedBlockingQueue<>()));
        b.joinBroadcastGroup(news, "k", 1, into(got));
        a.broadcast(news, "not for local-only listeners");
        // b joined this group with audience 1 only, so a's message is not delivered to it.
        assertNull(got.poll(500, TimeUnit.MILLISECONDS));

        // .local stays in its engine
        USL room = USL.create("hstp://room@home.local/");
        a.joinBroadcastGroup(room, "k", 1, into(new LinkedBlockingQueue<>()));
        // Audience 3 sets both bits, yet the .local domain still keeps the message inside a.
        b.joinBroadcastGroup(room, "k", 3, into(got));
        a.broadcast(room, "local only");
        assertNull(got.poll(500, TimeUnit.MILLISECONDS));

        // .peer goes to direct peers, and a USL with an endpoint to that peer only
        USL peers = USL.create("hstp://room@home.peer/");
        a.joinBroadcastGroup(peers, "k", 1, into(new LinkedBlockingQueue<>()));
        b.joinBroadcastGroup(peers, "k", 2, into(got));
        a.broadcast(peers, "to peers");
        assertEquals("to peers", got.poll(5, TimeUnit.SECONDS));
        // The engine id in the endpoint position targets b alone.
        a.broadcast(USL.create("hstp://room@home.peer:" + b.getEngineId() + "/"), "to b");
        assertEquals("to b", got.poll(5, TimeUnit.SECONDS));
        // An endpoint matching no engine delivers nowhere.
        a.broadcast(USL.create("hstp://room@home.peer:123/"), "to nobody");
        assertNull(got.poll(500, TimeUnit.MILLISECONDS));
    }
}
