/*
 * Checks that ECIES keys made from the same seed are equal and differ for another seed, that data
 * encrypted to one public key decrypts with the matching private key, and that a signature checks
 * only against the exact text it signed.
 */
package appnet.hstp.engine.util.crypto;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ECIESTest {

    @Test
    void seedGivesTheSameKeysAndTheKeysRoundTrip() throws Exception {
        byte[] seed = "0123456789abcdef0123456789abcdef".getBytes();
        ECIES one = ECIES.generate(seed);
        ECIES two = ECIES.generate(seed);
        // Two generations from one seed must give equal keys.
        assertEquals(one.publicKey, two.publicKey);
        assertEquals(one.privateKey, two.privateKey);
        assertNotEquals(one.publicKey, ECIES.generate("fedcba9876543210fedcba9876543210".getBytes()).publicKey);

        byte[] secret = "nonce 42".getBytes();
        // The two key pairs are equal, so one's public key and two's private key work together.
        assertArrayEquals(secret, ECIES.decrypt(two.privateKey, ECIES.encrypt(one.publicKey, secret)));

        String signature = one.sign("hello");
        assertTrue(ECIES.verifySignature(two.publicKey, "hello", signature));
        // Changing one letter of the text must fail the check.
        assertFalse(ECIES.verifySignature(two.publicKey, "hullo", signature));
    }
}
