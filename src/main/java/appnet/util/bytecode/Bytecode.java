/*
 * Integer readers build the value from the last byte backwards and writers shift out one byte per
 * position, so the two round-trip for the same length. The hex helpers look up each nibble in the
 * table below.
 */
package appnet.util.bytecode;

/**
 * Little-endian integers in byte arrays, low byte first, as the LTX frames carry them.
 */
public final class Bytecode {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Bytecode() {
    }

    public static int toInt(byte[] b, int off) {
        return toInt(b, off, 4);
    }

    public static int toInt(byte[] b, int off, int len) {
        // Bytes beyond the int are dropped by the cast, and a short read is not sign-extended: ff
        // ff with len 2 gives 65535, not -1.
        return (int) toLong(b, off, len);
    }

    public static long toLong(byte[] b, int off) {
        return toLong(b, off, 8);
    }

    public static long toLong(byte[] b, int off, int len) {
        long v = 0;
        for (int i = len - 1; i >= 0; i--) {
            // & 0xff stops a negative byte from filling the high bits with ones; for bytes 01 02
            // the loop yields 0x02 and then 0x0201, which is 513.
            v = v << 8 | (b[off + i] & 0xff);
        }
        return v;
    }

    public static void toBytes(int v, byte[] b, int off) {
        toBytes(v, b, off, 4);
    }

    public static void toBytes(int v, byte[] b, int off, int len) {
        toBytes((long) v, b, off, len);
    }

    public static void toBytes(long v, byte[] b, int off, int len) {
        for (int i = 0; i < len; i++) {
            // Writes 513 with len 2 as 01 02, the counterpart of toLong.
            b[off + i] = (byte) (v >> (8 * i));
        }
    }

    /**
     * The destination comes first here, the reverse of System.arraycopy's argument order.
     */
    public static void memcpy(byte[] dst, int dstOff, byte[] src, int srcOff, int len) {
        System.arraycopy(src, srcOff, dst, dstOff, len);
    }

    public static String toHex(byte[] b) {
        return toHex(b, 0);
    }

    public static String toHex(byte[] b, int off) {
        StringBuilder s = new StringBuilder((b.length - off) * 2);
        for (int i = off; i < b.length; i++) {
            // b[i] >> 4 keeps the sign bits and & 0x0f cuts them off, so byte 0xab prints as ab;
            // output runs from off to the end of the array.
            s.append(HEX[b[i] >> 4 & 0x0f]).append(HEX[b[i] & 0x0f]);
        }
        return s.toString();
    }
}
