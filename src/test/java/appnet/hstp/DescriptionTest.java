/*
 * Tests that the engine serves descriptions of a registered service through hstp-doc USLs. It
 * checks the description of all paths and of a single path, first locally and then from a second
 * engine connected over TCP, which must get the same text. The test then replaces one description
 * and checks that unregistering a path drops its description. Last, it installs its own
 * description handler, which from then on answers doc requests.
 */
package appnet.hstp;

import appnet.hstp.annotation.ServiceRequestMapping;
import appnet.hstp.annotation.ServiceRequestMessage;
import appnet.hstp.annotation.ServiceResponseMessage;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DescriptionTest {

    /**
     * The two mapped methods carry the descriptions "adds" and "lists". The Point parameters of
     * add are expected to show up as integer fields in the schemas, and the List types of names as
     * an array, as checked at 45.
     */
    public static class Docs {
        @ServiceRequestMapping(value = "/add", description = "adds")
        public void add(@ServiceRequestMessage LocalServiceTest.Point p, @ServiceResponseMessage LocalServiceTest.Point sum) {
            sum.x = p.x + p.y;
        }

        @ServiceRequestMapping(value = "/names", description = "lists")
        public List<String> names(@ServiceRequestMessage List<String> names) {
            return names;
        }
    }

    /**
     * Sends a doc request with no headers, message or handlers and turns the response body into a
     * String with the platform charset.
     */
    static String doc(ServiceEngine engine, String usl) throws Exception {
        return new String(engine.request(USL.create(usl), null, null, null, null).getResponseMessage());
    }

    @Test
    void servesDescriptionsLocallyAndToAConnectedEngine() throws Exception {
        ServiceEngine a = ServiceEngineFactory.createServiceEngine(new ServiceEngineConfiguration(), null, "doc-a");
        ServiceEngine b = null;
        try {
            a.registerService("docs", null, Docs.class);
            String all = doc(a, "hstp-doc://docs@local/");
            // The USL ends in "/", so the answer covers both paths of docs and holds both
            // descriptions.
            assertTrue(all.contains("adds") && all.contains("lists"), all);
            assertTrue(all.contains("integer") && all.contains("array"), all);
            ObjectMapper mapper = new ObjectMapper();
            // The whole answer is a JSON array whose elements are JSON text themselves, so each
            // element is parsed a second time to reach its requestSchema.
            for (JsonNode item : mapper.readTree(all)) {
                // each item is JSON text whose schemas are objects
                assertTrue(mapper.readTree(item.asText()).get("requestSchema").has("type"), item.asText());
            }
            // Naming /add narrows the answer to that path, so "lists" from /names must be absent.
            String one = doc(a, "hstp-doc://docs@local/add");
            assertTrue(one.contains("adds") && !one.contains("lists"), one);

            int port = RemoteServiceTest.freePort();
            a.listen("127.0.0.1", port, null, null);
            b = ServiceEngineFactory.createServiceEngine(new ServiceEngineConfiguration(), null, "doc-b");
            b.connect("127.0.0.1", port, null, null);
            ServiceEngine other = b;
            // Waits until b lists docs under a's engine id; asking before that could reach no
            // service.
            RemoteServiceTest.await(() -> other.getRemoteServiceMap().toString().contains("docs@" + a.getEngineId()));
            // The remote answer must equal the local one character for character.
            assertEquals(all, doc(b, "hstp-doc://docs@" + a.getEngineId() + "/"));

            a.setServiceDescription("docs", "/add", "sums", "{}", "{}");
            Collection<ServiceDescription> add = a.getServiceDescription("docs", "/add");
            assertEquals("sums", add.iterator().next().description);
            // After /add is unregistered its description is gone, so "/" now yields only the one
            // for /names.
            a.unregisterService("docs", "/add");
            assertTrue(a.getServiceDescription("docs", "/add").isEmpty());
            assertEquals(1, a.getServiceDescription("docs", "/").size());

            // From here this handler answers every doc request with "own", and its description
            // methods do nothing. The next assert shows the engine's own descriptions are no
            // longer used.
            a.setServiceDescriptionRequestHandler(new ServiceDescriptionRequestHandler() {
                public void onRequest(ServiceRequest request) {
                    request.respond(null, "own".getBytes());
                }

                public void addServiceDescription(String n, String p, String d, String q, String r) {
                }

                public Collection<ServiceDescription> getServiceDescriptions(String n, String p) {
                    return List.of();
                }

                public void setServiceDescription(String n, String p, String d, String q, String r) {
                }

                public void removeServiceDescription(String n, String p) {
                }
            });
            assertEquals("own", doc(a, "hstp-doc://docs@local/"));
        } finally {
            // b is only stopped if the test got far enough to create it.
            if (b != null) {
                b.stop();
            }
            a.stop();
        }
    }
}
