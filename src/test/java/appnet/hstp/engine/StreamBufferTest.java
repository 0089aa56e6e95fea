/*
 * Checks StreamBuffer with a capacity of 4: writes that accept only part of the input, reads in
 * order across writes, and that after close writes return -1 while reads drain what is left and
 * then return -1.
 */
package appnet.hstp.engine;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class StreamBufferTest {

    @Test
    void takesTwoBuffersThenDrainsInOrderAfterClose() {
        StreamBuffer buffer = new StreamBuffer(4);
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8};
        // Six bytes are accepted at once, more than the capacity of 4.
        assertEquals(6, buffer.write(data, 0, 6));
        // A holds 4 and B 2: only 2 more fit, the caller resends the rest
        assertEquals(2, buffer.write(data, 6, 2));
        byte[] out = new byte[8];
        // Two reads of 3 and 5 return all 8 bytes in their original order.
        assertEquals(3, buffer.read(out, 0, 3));
        assertEquals(5, buffer.read(out, 3, 5));
        assertArrayEquals(data, out);

        assertEquals(2, buffer.write(data, 0, 2));
        buffer.close();
        assertEquals(-1, buffer.write(data, 0, 1));
        // Data written before close can still be read, and the next read returns -1.
        assertEquals(2, buffer.read(out, 0, 8));
        assertEquals(-1, buffer.read(out, 0, 8));
    }
}
