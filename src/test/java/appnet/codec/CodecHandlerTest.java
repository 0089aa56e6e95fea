package appnet.codec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CodecHandlerTest {

    /** Keeps the payload of each frame it reads. */
    static class Frames extends CodecHandler {
        final List<Integer> payloads = new ArrayList<>();

        Frames() {
            // No port is given; the test feeds bytes straight through onData.
            super(null);
        }

        @Override
        public void onData(Data data) {
            payloads.add(data.getPayloadLength());
        }

        @Override
        public void onEvent(int code, String message) {
        }
    }

    @Test
    void readsFramesOfAnyAllowedSizeHoweverTheirBytesArrive() {
        Frames frames = new Frames();
        // a payload longer than a block takes is cut to what fits
        frames.onData(ByteBuffer.wrap(CodecHandler.encode(new byte[1460], 0, 1460, 1, (byte) 1, (byte) 2)), 0);
        // a short payload that comes after its header
        byte[] frame = CodecHandler.encode(new byte[10], 0, 10, 1, (byte) 1, (byte) 2);
        // The frame is 30 bytes: a 20-byte header, then a 10-byte payload sent separately.
        frames.onData(ByteBuffer.wrap(frame, 0, 20), 20);
        frames.onData(ByteBuffer.wrap(frame, 20, 10), 10);
        // 1460 payload bytes arrive as 1440, since the 20-byte header shares the block: 1460 - 20
        // = 1440.
        assertEquals(List.of(1440, 10), frames.payloads);
    }
}
