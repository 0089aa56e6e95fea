/*
 * Tests that the factory starts an engine that serves an annotated class and that it refuses a
 * second engine with the same seed, both in this JVM and in a child process. It also tests that a
 * program ends once its engines stop. main is the child's entry point: with one argument it tries
 * to start an engine and prints the outcome, and with two it runs a listen, connect, request and
 * stop cycle and then returns without calling exit.
 */
package appnet.hstp;

import appnet.hstp.annotation.ServiceRequestMapping;
import appnet.hstp.annotation.ServiceRequestMessage;
import appnet.hstp.annotation.USLParameter;
import appnet.hstp.exception.ServiceEngineException;
import appnet.hstp.exception.ServiceNotFoundException;

import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EngineStartTest {

    /**
     * Joins the name USL parameter and the body with a colon, so name=ann with body "hello" gives
     * "ann:hello".
     */
    public static class Echo {
        @ServiceRequestMapping("/hi")
        public String hi(@USLParameter("name") String name, @ServiceRequestMessage String message) {
            return name + ":" + message;
        }
    }

    /**
     * The second process of the start test: prints why an engine of the seed in args[0] was
     * refused; with a second argument, calls its service from a second engine over TCP, stops
     * both and returns.
     */
    public static void main(String[] args) throws Exception {
        // This branch returns normally instead of exiting. aProgramEndsOnceItsEngineStops relies
        // on the JVM then ending by itself once both engines have stopped.
        if (args.length > 1) {
            ServiceEngine engine = ServiceEngineFactory.createServiceEngine(new ServiceEngineConfiguration(), null, args[0]);
            engine.registerService("echo", null, Echo.class);
            int port = RemoteServiceTest.freePort();
            engine.listen("127.0.0.1", port, null, null);
            ServiceEngine other = ServiceEngineFactory.createServiceEngine(new ServiceEngineConfiguration(), null, args[1]);
            other.connect("127.0.0.1", port, null, null);
            // Waits until the second engine sees echo under the first engine's id; a request sent
            // earlier could find no service.
            RemoteServiceTest.await(() -> other.getRemoteServiceMap().toString().contains("echo@" + engine.getEngineId()));
            // The response body is fetched so the call has been answered before the engines stop.
            other.request(USL.create("hstp://echo@" + engine.getEngineId() + "/hi?name=ann"), null, "hello".getBytes(), null, null).getResponseMessage();
            other.stop();
            engine.stop();
            return;
        }
        try {
            ServiceEngineFactory.createServiceEngine(new ServiceEngineConfiguration(), null, args[0]);
            System.out.println("started");
        } catch (ServiceEngineException e) {
            System.out.println(e.getMessage());
        }
        // The child exits in both cases, so the parent's readAllBytes reaches end of output.
        System.exit(0);
    }

    @Test
    void factoryEngineServesAnnotatedServiceAndRefusesUnmappedPath() throws Exception {
        ServiceEngine engine = ServiceEngineFactory.createServiceEngine(new ServiceEngineConfiguration(), null, "start-test");
        try {
            engine.registerService("echo", null, Echo.class);
            // A local request goes through the same request call that a remote one uses; the USL
            // host "local" names this engine.
            Service service = engine.request(USL.create("hstp://echo@local/hi?name=ann"), null, "hello".getBytes(), null, null);
            assertEquals("ann:hello", new String(service.getResponseMessage()));
            assertEquals(0, service.getErrorCode());
            // A String return value is sent as text/plain.
            assertEquals("text/plain", service.getResponseHeaders().getHeader("Content-Type"));
            // An unmapped path throws ServiceNotFoundException from request itself instead of
            // coming back as an error code.
            assertThrows(ServiceNotFoundException.class,
                    () -> engine.request(USL.create("hstp://echo@local/nothing"), null, null, null, null));
            // the same seed in this JVM: refused as in a second process
            assertThrows(ServiceEngineException.class,
                    () -> ServiceEngineFactory.createServiceEngine(new ServiceEngineConfiguration(), null, "start-test"));
            // and the refusal leaves the running engine's lock held against a second process
            Process other = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), EngineStartTest.class.getName(), "start-test")
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // The child gets the same seed, so its refusal message must name this engine's id. The
            // text must be exactly this message, trimmed of its line end.
            assertEquals("Service Engine #" + engine.getEngineId() + " already started",
                    new String(other.getInputStream().readAllBytes()).trim());
        } finally {
            engine.stop();
        }
    }

    @Test
    void aProgramEndsOnceItsEngineStops() throws Exception {
        // Two arguments select main's full cycle. waitFor returning true within 20 seconds means
        // the child ended on its own, and destroyForcibly in finally removes it otherwise.
        Process run = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), EngineStartTest.class.getName(), "stop-test", "stop-test-other")
                .inheritIO().start();
        try {
            assertTrue(run.waitFor(20, TimeUnit.SECONDS));
        } finally {
            run.destroyForcibly();
        }
    }
}
