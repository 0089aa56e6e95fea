/*
 * Registers the annotated hi handler in one engine and calls it by USL, then calls it again from a
 * second engine over TCP and prints each reply. The two engines meet through listen and connect on
 * a loopback port. A latch fed by a register listener holds back the remote call, and the first
 * engine's id serves as the USL domain.
 */
import appnet.hstp.Service;
import appnet.hstp.ServiceEngine;
import appnet.hstp.ServiceEngineConfiguration;
import appnet.hstp.ServiceEngineFactory;
import appnet.hstp.ServiceHeaders;
import appnet.hstp.USL;
import appnet.hstp.annotation.ServiceRequestMapping;
import appnet.hstp.annotation.ServiceRequestMessage;
import appnet.hstp.annotation.USLParameter;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Registers an echo service in a new engine, calls it by USL and prints the reply; then calls it
 * from a second engine connected over TCP on 127.0.0.1.
 */
public class EchoExample {

    /**
     * For the first call, name comes from ?name=ann and message from the "hello" bytes, so the
     * reply reads "hi ann, you said: hello".
     */
    @ServiceRequestMapping("/hi")
    public String hi(@USLParameter("name") String name, @ServiceRequestMessage String message) {
        return "hi " + name + ", you said: " + message;
    }

    public static void main(String[] args) throws Exception {
        // A non-null configuration means no file is loaded, and the seed keeps this engine's id
        // apart from the second engine's.
        ServiceEngine engine = ServiceEngineFactory.createServiceEngine(new ServiceEngineConfiguration(), null, "example");
        engine.registerService("echo", null, EchoExample.class);

        ServiceHeaders headers = new ServiceHeaders().addHeader("From", "example");
        // The response getters below wait until the reply has arrived.
        Service service = engine.request(USL.create("hstp://echo@local/hi?name=ann"), headers, "hello".getBytes(), null, null);
        System.out.println("message: " + new String(service.getResponseMessage()));
        System.out.println("headers: " + service.getResponseHeaders());
        System.out.println("error code: " + service.getErrorCode());

        int port;
        // Port 0 makes the OS pick a free port, and the socket is closed so that the engine can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        engine.listen("127.0.0.1", port, null, null);
        ServiceEngine other = ServiceEngineFactory.createServiceEngine(new ServiceEngineConfiguration(), null, "example-other");
        CountDownLatch announced = new CountDownLatch(1);
        // Leave events and peer-engine events give registered false or a null name, and neither
        // counts down.
        other.addServiceRegisterListener((name, domain, engineId, registered) -> {
            if (registered && "echo".equals(name) && engine.getEngineId().equals(engineId)) {
                announced.countDown();
            }
        });
        other.connect("127.0.0.1", port, null, null);
        // After at most 10 seconds the call goes ahead whether or not the latch reached zero.
        announced.await(10, TimeUnit.SECONDS);
        Service remote = other.request(USL.create("hstp://echo@" + engine.getEngineId() + "/hi?name=bob"), null, "hello from afar".getBytes(), null, null);
        System.out.println("remote message: " + new String(remote.getResponseMessage()));
        System.out.println("remote error code: " + remote.getErrorCode());

        other.stop();
        engine.stop();
        System.exit(0);
    }
}
