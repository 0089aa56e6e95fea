/*
 * Starts two engines with service discovery on, where a also scans RemoteServiceTest's Echo class
 * under the name echo. The test expects b, started second, to find a and connect to it on its own.
 * It polls b's remote service map for up to 30 seconds, then calls echo by a's engine id.
 */
package appnet.hstp;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

@Tag("netns")
class DiscoveryTest {

    static ServiceEngine a;
    static ServiceEngine b;

    @BeforeAll
    static void start() throws Exception {
        a = ServiceEngineFactory.createServiceEngine(RemoteServiceTest.config("{\"serviceDiscovery\": true, "
                + "\"serviceScans\": [\"echo@appnet.hstp.RemoteServiceTest$Echo$\"], \"serviceAddresses\": [\"echo@demo.com\"]}"), null, "discovery-a");
        b = ServiceEngineFactory.createServiceEngine(RemoteServiceTest.config("{\"serviceDiscovery\": true}"), null, "discovery-b");
    }

    @AfterAll
    static void stop() {
        b.stop();
        a.stop();
    }

    @Test
    void theLaterEngineFindsAndConnectsTheEarlierOne() throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        // The loop ends either when echo appears under a's id or at the deadline; after a timeout
        // the request below fails instead of this loop.
        while (!b.getRemoteServiceMap().toString().contains("echo@" + a.getEngineId()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        Service byId = b.request(USL.create("hstp://echo@" + a.getEngineId() + "/hi?name=ann"),
                new ServiceHeaders().addHeader("h", "v"), "hello".getBytes(), null, null);
        // The expected reply joins the name parameter "ann", the value of header h and the body
        // length, which is 5 for "hello".
        assertEquals("ann:v:5", new String(byId.getResponseMessage()));
    }
}
