/*
 * Callbacks for incoming bytes, given as a buffer and a length, and for coded events.
 */
package appnet.port;

import java.nio.ByteBuffer;

public interface PortHandler {

    void onData(ByteBuffer buffer, int length);

    void onEvent(int code, String message);
}
