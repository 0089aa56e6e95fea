package appnet.hstp.engine.util.crypto;

import org.web3j.crypto.MnemonicUtils;

/**
 * BIP39 words and seeds, handed on to web3j's MnemonicUtils.
 */
class Mnemonic {

    private Mnemonic() {
    }

    /**
     * The English words of the entropy (16 to 32 bytes, a multiple of 4).
     */
    static String generate(byte[] entropy) {
        return MnemonicUtils.generateMnemonic(entropy);
    }

    /**
     * The 64-byte seed of the words; a null password is the empty one.
     */
    static byte[] generateSeed(String mnemonic, String password) {
        // A null password is mapped to the empty one, so null and empty give the same seed.
        return MnemonicUtils.generateSeed(mnemonic, password == null ? "" : password);
    }
}
