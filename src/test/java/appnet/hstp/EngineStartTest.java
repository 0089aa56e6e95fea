package appnet.hstp;

import appnet.hstp.annotation.ServiceRequestMapping;
import appnet.hstp.annotation.ServiceRequestMessage;
import appnet.hstp.annotation.USLParameter;
import appnet.hstp.exception.ServiceEngineException;
import appnet.hstp.exception.ServiceNotFoundException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class EngineStartTest {

    public static class Echo {
        @ServiceRequestMapping("/hi")
        public String hi(@USLParameter("name") String name, @ServiceRequestMessage String message) {
            return name + ":" + message;
        }
    }

    @Test
    void factoryEngineServesAnnotatedServiceAndRefusesUnmappedPath() throws Exception {
        ServiceEngine engine = ServiceEngineFactory.createServiceEngine(new ServiceEngineConfiguration(), null, "start-test");
        try {
            engine.registerService("echo", null, Echo.class);
            Service service = engine.request(USL.create("hstp://echo@local/hi?name=ann"), null, "hello".getBytes(), null, null);
            assertEquals("ann:hello", new String(service.getResponseMessage()));
            assertEquals(0, service.getErrorCode());
            assertEquals("text/plain", service.getResponseHeaders().getHeader("Content-Type"));
            assertThrows(ServiceNotFoundException.class,
                    () -> engine.request(USL.create("hstp://echo@local/nothing"), null, null, null, null));
            // the same seed in this JVM: refused as in a second process
            assertThrows(ServiceEngineException.class,
                    () -> ServiceEngineFactory.createServiceEngine(new ServiceEngineConfiguration(), null, "start-test"));
        } finally {
            engine.stop();
        }
    }
}
