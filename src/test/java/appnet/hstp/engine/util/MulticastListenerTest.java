package appnet.hstp.engine.util;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

@Tag("netns")
class MulticastListenerTest {

    @Test
    void receivesWhatIsSentWithTheSendersAddress() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        MulticastListener listener = new MulticastListener() {
            @Override
            public void onReceived(InetAddress address, byte[] data, int size) {
                received.add(address.getHostAddress() + " " + new String(data, 0, size));
            }
        };
        Thread thread = new Thread(listener::listen);
        thread.setDaemon(true);
        thread.start();
        String message = null;
        // the first datagrams may go out before the listener has joined the group
        for (int i = 0; i < 20 && message == null; i++) {
            listener.send("hello group".getBytes());
            message = received.poll(500, TimeUnit.MILLISECONDS);
        }
        assertEquals(InetAddress.getLocalHost().getHostAddress() + " hello group", message);
    }
}
