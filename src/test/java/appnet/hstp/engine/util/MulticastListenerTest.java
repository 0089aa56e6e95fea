/*
 * Checks that MulticastListener delivers sent data together with the sender's address. listen runs
 * on a daemon thread, and onReceived waits 200 ms before queueing "address text". Sending is
 * retried until the first datagram comes back. Then two more messages must both arrive. Copies of
 * the first message that arrive late are ignored.
 */
package appnet.hstp.engine.util;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The tag lets this test be selected or left out by tag.
 */
@Tag("netns")
class MulticastListenerTest {

    @Test
    void receivesWhatIsSentWithTheSendersAddress() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        MulticastListener listener = new MulticastListener() {
            @Override
            public void onReceived(InetAddress address, byte[] data, int size) {
                try {
                    // the next datagram arrives meanwhile
                    Thread.sleep(200);
                } catch (InterruptedException ignore) {
                }
                // Only the first size bytes of data hold the datagram.
                received.add(address.getHostAddress() + " " + new String(data, 0, size));
            }
        };
        // A daemon thread, so a listen that never returns does not keep the JVM running.
        Thread thread = new Thread(listener::listen);
        thread.setDaemon(true);
        thread.start();
        String message = null;
        // the first datagrams may go out before the listener has joined the group
        for (int i = 0; i < 20 && message == null; i++) {
            listener.send("hello group".getBytes());
            message = received.poll(500, TimeUnit.MILLISECONDS);
        }
        // The reported sender must match the address of InetAddress.getLocalHost.
        String host = InetAddress.getLocalHost().getHostAddress();
        assertEquals(host + " hello group", message);

        listener.send("first message".getBytes());
        listener.send("2nd".getBytes());
        Set<String> seen = new HashSet<>();
        // The loop stops after two distinct messages, or after 5 s with nothing received.
        while (seen.size() < 2 && (message = received.poll(5, TimeUnit.SECONDS)) != null) {
            if (!message.endsWith("hello group")) {
                seen.add(message);
            }
        }
        // A set, so the order of arrival does not matter.
        assertEquals(Set.of(host + " first message", host + " 2nd"), seen);
    }
}
