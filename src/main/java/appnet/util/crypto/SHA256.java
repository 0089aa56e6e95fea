/*
 * Hashes with a fresh SHA-256 MessageDigest per call; the text form encodes UTF-8, hashes, and
 * hex-encodes the 32 bytes into 64 characters.
 */
package appnet.util.crypto;

import appnet.util.bytecode.Bytecode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SHA256 {

    private SHA256() {
    }

    /**
     * The lower-case hex text of the digest.
     */
    public static String digest(String text) {
        // Unlike MD5.digest(byte[]), which returns hex, the byte[] form here returns raw bytes, so
        // only this text form yields hex.
        return Bytecode.toHex(digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The raw 32 bytes of the digest.
     */
    public static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
