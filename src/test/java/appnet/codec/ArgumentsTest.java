/*
 * Round-trips values of many kinds through Arguments.encode and decode, reading each one back with
 * a typed getter. It also checks that a malformed entry makes decode throw rather than hang.
 */
package appnet.codec;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class ArgumentsTest {

    @Test
    void decodesWhatItEncodesOfEachType() {
        String text = "t".repeat(300);
        // The array is zero except for its last byte, so a truncated or shifted copy fails
        // assertArrayEquals.
        byte[] bytes = new byte[70_000];
        bytes[69_999] = 9;
        // NaN and the StringBuilder test conversions: the asserts below expect NaN back as null
        // and the builder back as its text.
        Arguments args = Arguments.decode(Arguments.encode(true, false, 7, -70000, 1L << 40, 1.5f, 2.25d, (short) 3,
                bytes, new byte[0], text, "", null, Double.NaN, new StringBuilder("sb")), 0);
        assertEquals(15, args.size());
        assertEquals(true, args.getBoolean(0));
        assertEquals(false, args.getBoolean(1));
        assertEquals(7, args.getInt(2));
        assertEquals(-70000, args.getInt(3));
        assertEquals(1L << 40, args.getLong(4));
        assertEquals(1.5f, args.getFloat(5));
        assertEquals(2.25d, args.getDouble(6));
        // The short is read back through getInt.
        assertEquals(3, args.getInt(7));
        assertArrayEquals(bytes, args.getBytes(8));
        assertArrayEquals(new byte[0], args.getBytes(9));
        assertEquals(text, args.getString(10));
        assertEquals("", args.getString(11));
        assertNull(args.get(12));
        assertNull(args.get(13));
        assertEquals("sb", args.getString(14));
        // Given a third argument of 2, decode returns two of the three encoded ints.
        assertEquals(2, Arguments.decode(Arguments.encode(1, 2, 3), 0, 2).size());
    }

    @Test
    void anEntryOfUnknownTypeFailsTheDecode() {
        // The preemptive 5-second timeout turns an endless decode loop into a test failure instead
        // of a hung build.
        assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> assertThrows(IllegalArgumentException.class, () -> Arguments.decode(new byte[]{0x1e, 1, 6}, 0)));
    }
}
