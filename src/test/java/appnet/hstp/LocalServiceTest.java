/*
 * Exercises one engine fully in-process. Services are registered by a config scan, by this class's
 * @ServiceScan, by package or class strings, and by handler objects. The tests cover binding of
 * parameters, headers and bodies with the resulting Content-Type, before and after hooks,
 * exception handlers, authentication, error codes, response handlers, interrupted waiters and path
 * patterns. The engine is static state, created once in start and stopped in stop, so services
 * that tests register stay on the same engine for later tests.
 */
package appnet.hstp;

import appnet.hstp.annotation.ServiceRequestAfter;
import appnet.hstp.annotation.ServiceRequestAuthentication;
import appnet.hstp.annotation.ServiceRequestBefore;
import appnet.hstp.annotation.ServiceRequestException;
import appnet.hstp.annotation.ServiceRequestHeader;
import appnet.hstp.annotation.ServiceRequestHeaders;
import appnet.hstp.annotation.ServiceRequestMapping;
import appnet.hstp.annotation.ServiceRequestMessage;
import appnet.hstp.annotation.ServiceResponseException;
import appnet.hstp.annotation.ServiceResponseHeaders;
import appnet.hstp.annotation.ServiceResponseMessage;
import appnet.hstp.annotation.ServiceScan;
import appnet.hstp.annotation.USLParameter;
import appnet.hstp.exception.ServiceNotFoundException;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

@ServiceScan("appnet.hstp.scan")
class LocalServiceTest {

    static ServiceEngine engine;

    /**
     * Its public fields are bound as JSON members x and y; an untouched field stays 0 in the
     * output.
     */
    public static class Point {
        public int x;
        public int y;
    }

    /**
     * Registered as "bind" in start. Each method checks one binding, hook, error or routing rule
     * through the tests below.
     */
    public static class Binding {
        @ServiceRequestMapping("/uslText")
        public String uslText(@USLParameter("name") String name) {
            return name;
        }

        /**
         * The text "41" from the USL becomes an Integer; the int 42 returned is sent back as "42".
         */
        @ServiceRequestMapping("/uslJson")
        public int uslJson(@USLParameter("n") Integer n) {
            return n + 1;
        }

        /**
         * "a" takes one header value and "b" takes all values of b, so a=1, b=2, b=3 gives
         * "1,2+3".
         */
        @ServiceRequestMapping("/header")
        public String header(@ServiceRequestHeader("a") String a, @ServiceRequestHeaders("b") String[] b) {
            return a + "," + String.join("+", b);
        }

        @ServiceRequestMapping("/headers")
        public String headers(@ServiceRequestHeaders ServiceHeaders all) {
            return all.getHeader("a");
        }

        @ServiceRequestMapping("/bytes")
        public byte[] bytes(@ServiceRequestMessage byte[] body) {
            return body;
        }

        /**
         * The body "21" is parsed into a Long; 42 comes back as text/plain.
         */
        @ServiceRequestMapping("/number")
        public Long number(@ServiceRequestMessage Long n) {
            return n * 2;
        }

        /**
         * Swaps the coordinates, so {"x":1,"y":2} comes back as {"x":2,"y":1} with type
         * application/json.
         */
        @ServiceRequestMapping("/json")
        public Point json(@ServiceRequestMessage Point p) {
            Point q = new Point();
            q.x = p.y;
            q.y = p.x;
            return q;
        }

        /**
         * Returns nothing and fills the holders the engine passes in: header k=v and body x=7. The
         * y field stays 0, so the body is {"x":7,"y":0}.
         */
        @ServiceRequestMapping("/holders")
        public void holders(@ServiceResponseHeaders ServiceHeaders headers, @ServiceResponseMessage Point body) {
            headers.addHeader("k", "v");
            body.x = 7;
        }

        /**
         * The parameter has no annotation: hook "b" fills arguments[0] from USL parameter v. Hook
         * "a" then responds with header after=yes and the return value, so v=hey gives "hey!".
         */
        @ServiceRequestMapping(value = "/hooked", before = "b", after = "a")
        public String hooked(String value) {
            return value + "!";
        }

        @ServiceRequestBefore("b")
        public void before(ServiceRequest request, ServiceRequestMethodDescription description, Object auth, Object[] arguments) {
            arguments[0] = request.getUSL().getParameter("v");
        }

        @ServiceRequestAfter("a")
        public void after(ServiceRequest request, Object headers, Object message, Object returnValue) {
            request.respond(new ServiceHeaders().addHeader("after", "yes"), String.valueOf(returnValue).getBytes());
        }

        /**
         * The exception goes to the handler named "e", whose return value becomes the body "caught
         * broken".
         */
        @ServiceRequestMapping(value = "/fails", exception = "e")
        public String fails() {
            throw new IllegalStateException("broken");
        }

        @ServiceResponseException("e")
        public String onException(ServiceRequest request, Throwable t) {
            return "caught " + t.getMessage();
        }

        /**
         * Has no exception handler, so the call ends with error code 250. The test expects the
         * message, "secret", to appear only while the debug property is set.
         */
        @ServiceRequestMapping("/throws")
        public String throwsError() {
            throw new IllegalStateException("secret");
        }

        /**
         * The value comes from the provider named "user" at 363. With no user header,
         * hooksAuthenticationAndErrors expects code 252 here. With anonymous = true a null user is
         * passed in instead, giving "anonymous null".
         */
        @ServiceRequestMapping("/auth")
        public String auth(@ServiceRequestAuthentication("user") String user) {
            return user;
        }

        @ServiceRequestMapping("/anonymous")
        public String anonymous(@ServiceRequestAuthentication(value = "user", anonymous = true) String user) {
            return "anonymous " + user;
        }

        @ServiceRequestAuthentication("user")
        public String user(ServiceRequest request) {
            // Returns null when the request has no headers at all, not only when the user header
            // is missing.
            return request.getRequestHeaders() == null ? null : request.getRequestHeaders().getHeader("user");
        }

        /**
         * A body that cannot be converted to Integer reaches the method as the exception parameter
         * instead of failing the call. "x" gives "NumberFormatException" and "1" gives "none".
         */
        @ServiceRequestMapping("/badNumber")
        public String badNumber(@ServiceRequestMessage Integer n, @ServiceRequestException Exception e) {
            return e == null ? "none" : e.getClass().getSimpleName();
        }

        @ServiceRequestMapping("/p/*")
        public String star() {
            return "star";
        }

        @ServiceRequestMapping("/d/**")
        public String starStar() {
            return "starStar";
        }

        @ServiceRequestMapping("/p/exact")
        public String exact() {
            return "exact";
        }

        @ServiceRequestMapping("/v/{id}/x")
        public String variable() {
            return "variable";
        }

        @ServiceRequestMapping("/c/[a-c]")
        public String chars() {
            return "chars";
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Scans appnet.hstp.scan under the name cfg with the path prefix /base; the first test
        // reads those services.
        ServiceEngineConfiguration cfg = ServiceEngineConfiguration.load(new ByteArrayInputStream(
                "{\"serviceScans\": [\"cfg@appnet.hstp.scan/base\"]}".getBytes()));
        engine = ServiceEngineFactory.createServiceEngine(cfg, null, "local-test");
        engine.registerService("bind", null, Binding.class);
    }

    @AfterAll
    static void stop() {
        engine.stop();
    }

    /**
     * Sends the body as bytes, or no message if it is null, and reads the error code before
     * handing back the Service for further checks.
     */
    static Service call(String usl, ServiceHeaders headers, String body) throws Exception {
        Service service = engine.request(USL.create(usl), headers, body == null ? null : body.getBytes(), null, null);
        service.getErrorCode();
        return service;
    }

    static String text(String usl, ServiceHeaders headers, String body) throws Exception {
        byte[] message = call(usl, headers, body).getResponseMessage();
        // A missing body gives null rather than the text "null".
        return message == null ? null : new String(message);
    }

    @Test
    void registersFromConfigScanAnnotationPackageAndObject() throws Exception {
        // The config scan covered the package and its subpackage, each under the /base prefix.
        assertEquals("scan", text("hstp://cfg@local/base/scan", null, null));
        assertEquals("sub", text("hstp://cfg@local/base/sub", null, null));
        // @ServiceScan on this test class, which called the factory: the class's @ServiceName names it
        assertEquals("scan", text("hstp://named@local/scan", null, null));
        // With a trailing dot, only classes directly in that package are taken, so sub at 431 is
        // not found.
        engine.registerService("pkg", "appnet.hstp.scan.");
        assertEquals("scan", text("hstp://pkg@local/scan", null, null));
        assertThrows(ServiceNotFoundException.class, () -> call("hstp://pkg@local/sub", null, null));
        // A name ending in $ selects that single class.
        engine.registerService("one", "appnet.hstp.scan.sub.SubService$");
        assertEquals("sub", text("hstp://one@local/sub", null, null));
        engine.registerService("obj", "/plain", (ServiceRequestHandler) request -> request.respond(null, "plain".getBytes()));
        assertEquals("plain", text("hstp://obj@local/plain", null, null));

        // Flattens getLocalServicePaths into name plus path strings; name obj and path /plain give
        // "obj/plain".
        List<String> paths = new ArrayList<>();
        for (Map<String, Object> service : engine.getLocalServicePaths()) {
            for (Object path : (List<?>) service.get("paths")) {
                paths.add(service.get("name") + path.toString());
            }
        }
        assertTrue(paths.contains("obj/plain") && paths.contains("bind/uslText"), paths::toString);
        assertTrue(engine.getLocalServiceHandlers().toString().contains(Binding.class.getName()));

        // unregisterService hands back the removed handler, after which the path is no longer
        // found.
        assertTrue(engine.unregisterService("obj", "/plain") instanceof ServiceRequestHandler);
        assertThrows(ServiceNotFoundException.class, () -> call("hstp://obj@local/plain", null, null));
        // A path with a variable segment can be registered and is unregistered by the same pattern
        // string.
        engine.registerService("pat", "/p/user/{name}/info", (ServiceRequestHandler) request -> request.respond(null, "pat".getBytes()));
        assertEquals("pat", text("hstp://pat@local/p/user/ann/info", null, null));
        assertTrue(engine.unregisterService("pat", "/p/user/{name}/info") instanceof ServiceRequestHandler);
        assertThrows(ServiceNotFoundException.class, () -> call("hstp://pat@local/p/user/ann/info", null, null));
        // no name given: each class is served under its @ServiceName
        engine.registerService(null, "appnet.hstp.scan./n2");
        assertEquals("scan", text("hstp://named@local/n2/scan", null, null));
    }

    @Test
    void excludedPackageIsNotRegistered() throws Exception {
        // A trailing "!" excludes the package. Registering it a second time under the same name
        // and prefix keeps scan and drops sub, both with the /x prefix and without one.
        engine.registerService("ex", "/x", "appnet.hstp.scan");
        engine.registerService("ex", "/x", "appnet.hstp.scan.sub!");
        assertEquals("scan", text("hstp://ex@local/x/scan", null, null));
        assertThrows(ServiceNotFoundException.class, () -> call("hstp://ex@local/x/sub", null, null));
        engine.registerService("ex2", "appnet.hstp.scan");
        engine.registerService("ex2", "appnet.hstp.scan.sub!");
        assertEquals("scan", text("hstp://ex2@local/scan", null, null));
        assertThrows(ServiceNotFoundException.class, () -> call("hstp://ex2@local/sub", null, null));
    }

    @Test
    void bindsParametersAndContentTypes() throws Exception {
        // The USL parameter is percent-decoded, so %20 becomes a space.
        assertEquals("ann b", text("hstp://bind@local/uslText?name=ann%20b", null, null));
        assertEquals("42", text("hstp://bind@local/uslJson?n=41", null, null));
        ServiceHeaders headers = new ServiceHeaders().addHeader("a", "1").addHeader("b", "2").addHeader("b", "3");
        assertEquals("1,2+3", text("hstp://bind@local/header", headers, null));
        assertEquals("1", text("hstp://bind@local/headers", headers, null));

        Service bytes = call("hstp://bind@local/bytes", null, "raw");
        assertEquals("raw", new String(bytes.getResponseMessage()));
        // A byte[] return value is sent unchanged as application/octet-stream.
        assertEquals("application/octet-stream", bytes.getResponseHeaders().getHeader("Content-Type"));
        Service number = call("hstp://bind@local/number", null, "21");
        assertEquals("42", new String(number.getResponseMessage()));
        assertEquals("text/plain", number.getResponseHeaders().getHeader("Content-Type"));
        Service json = call("hstp://bind@local/json", null, "{\"x\":1,\"y\":2}");
        assertEquals("{\"x\":2,\"y\":1}", new String(json.getResponseMessage()));
        assertEquals("application/json", json.getResponseHeaders().getHeader("Content-Type"));

        Service holders = call("hstp://bind@local/holders", null, null);
        assertEquals("v", holders.getResponseHeaders().getHeader("k"));
        assertEquals("{\"x\":7,\"y\":0}", new String(holders.getResponseMessage()));
    }

    @Test
    void hooksAuthenticationAndErrors() throws Exception {
        Service hooked = call("hstp://bind@local/hooked?v=hey", null, null);
        assertEquals("hey!", new String(hooked.getResponseMessage()));
        assertEquals("yes", hooked.getResponseHeaders().getHeader("after"));
        assertEquals("caught broken", text("hstp://bind@local/fails", null, null));

        assertEquals("bob", text("hstp://bind@local/auth", new ServiceHeaders().addHeader("user", "bob"), null));
        // Without a user header the provider returns null, so the call ends with code 252 instead
        // of a body.
        assertEquals(252, call("hstp://bind@local/auth", null, null).getErrorCode());
        assertEquals("anonymous null", text("hstp://bind@local/anonymous", null, null));

        Service thrown = call("hstp://bind@local/throws", null, null);
        // Without the debug property the error code is 250 and the message is null.
        assertEquals(250, thrown.getErrorCode());
        assertNull(thrown.getErrorMessage());
        // The property is set only for one call and cleared in finally, so the other tests see the
        // default.
        System.setProperty("appnet.hstp.engine.debug", "true");
        try {
            assertTrue(call("hstp://bind@local/throws", null, null).getErrorMessage().contains("secret"));
        } finally {
            System.clearProperty("appnet.hstp.engine.debug");
        }

        assertEquals("NumberFormatException", text("hstp://bind@local/badNumber", null, "x"));
        assertEquals("none", text("hstp://bind@local/badNumber", null, "1"));
    }

    @Test
    void responseHandlerGetsTheFinishedService() throws Exception {
        CompletableFuture<Service> done = new CompletableFuture<>();
        // The response handler receives the same Service that request returns, once that Service
        // is finished.
        Service service = engine.request(USL.create("hstp://bind@local/uslText?name=h"), null, null, null,
                (e, s) -> done.complete(s));
        assertSame(service, done.get(10, TimeUnit.SECONDS));
        assertEquals("h", new String(service.getResponseMessage()));
    }

    @Test
    void anInterruptedWaiterLeavesTheResponseToOthers() throws Throwable {
        CountDownLatch go = new CountDownLatch(1);
        // The handler blocks on the latch until interruptAWaiter lets it reply.
        engine.registerService("slow", "/slow", (ServiceRequestHandler) request -> {
            go.await();
            request.respond(null, "late".getBytes());
        });
        interruptAWaiter(engine.request(USL.create("hstp://slow@local/slow"), null, null, null, null), go::countDown, "late");
    }

    /** Interrupts a thread that waits for the service's reply, then lets the reply come: another getter still has it. */
    static void interruptAWaiter(Service service, Executable reply, String expected) throws Throwable {
        // getResponseMessage on this thread is expected to end in InterruptedException; a failed
        // assert only shows on this thread.
        Thread waiter = new Thread(() -> assertThrows(InterruptedException.class, service::getResponseMessage));
        waiter.start();
        // Polls until the waiter sits in a timed wait, so the interrupt lands while it waits for
        // the reply.
        while (waiter.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        waiter.interrupt();
        waiter.join();
        // After the interrupt the reply is released, and this thread must still get the expected
        // body within 10 seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            reply.execute();
            assertEquals(expected, new String(service.getResponseMessage()));
        });
    }

    @Test
    void patternsServeMatchingPathsExactFirst() throws Exception {
        assertEquals("exact", text("hstp://bind@local/p/exact", null, null));
        assertEquals("star", text("hstp://bind@local/p/one", null, null));
        assertEquals("starStar", text("hstp://bind@local/d/one/two", null, null));
        assertThrows(ServiceNotFoundException.class, () -> call("hstp://bind@local/p/one/two", null, null));
        assertEquals("variable", text("hstp://bind@local/v/12/x", null, null));
        assertEquals("chars", text("hstp://bind@local/c/b", null, null));
        // d lies outside [a-c].
        assertThrows(ServiceNotFoundException.class, () -> call("hstp://bind@local/c/d", null, null));
    }
}
