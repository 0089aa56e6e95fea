import appnet.hstp.Service;
import appnet.hstp.ServiceEngine;
import appnet.hstp.ServiceEngineConfiguration;
import appnet.hstp.ServiceEngineFactory;
import appnet.hstp.ServiceHeaders;
import appnet.hstp.USL;
import appnet.hstp.annotation.ServiceRequestMapping;
import appnet.hstp.annotation.ServiceRequestMessage;
import appnet.hstp.annotation.USLParameter;

/**
 * Registers an echo service in a new engine, calls it by USL and prints the reply.
 */
public class EchoExample {

    @ServiceRequestMapping("/hi")
    public String hi(@USLParameter("name") String name, @ServiceRequestMessage String message) {
        return "hi " + name + ", you said: " + message;
    }

    public static void main(String[] args) throws Exception {
        ServiceEngine engine = ServiceEngineFactory.createServiceEngine(new ServiceEngineConfiguration(), null, "example");
        engine.registerService("echo", null, EchoExample.class);

        ServiceHeaders headers = new ServiceHeaders().addHeader("From", "example");
        Service service = engine.request(USL.create("hstp://echo@local/hi?name=ann"), headers, "hello".getBytes(), null, null);
        System.out.println("message: " + new String(service.getResponseMessage()));
        System.out.println("headers: " + service.getResponseHeaders());
        System.out.println("error code: " + service.getErrorCode());

        engine.stop();
        System.exit(0);
    }
}
