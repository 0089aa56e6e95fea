/*
 * Hashes text as UTF-8 bytes with a fresh MessageDigest per call, so no digest state is shared
 * between threads, and both forms return hex text.
 */
package appnet.util.crypto;

import appnet.util.bytecode.Bytecode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5 {

    private MD5() {
    }

    /**
     * The lower-case hex text of the digest.
     */
    public static String digest(String text) {
        return digest(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String digest(byte[] data) {
        try {
            return Bytecode.toHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            // A missing MD5 provider becomes an unchecked IllegalStateException, so callers
            // declare nothing.
            throw new IllegalStateException(e);
        }
    }
}
