/*
 * Wraps secp256k1 keys from Bouncy Castle to do ECIES encryption and decryption, SHA256withECDSA
 * signing and checking, and derivation of a private key from a mnemonic. Keys move between callers
 * as hex strings. A private key is the hex of its scalar. A public key is the hex of affine X
 * followed by Y, and toEcPublicKey splits it in half. The static block registers the BC provider,
 * which every getInstance(..., "BC") call needs. Derivation runs mnemonic, then seed, then a
 * SHA-256 root key, then four path steps; each step adds a SHA-256 value to the key modulo the
 * curve order n.
 */
package appnet.hstp.engine.util.crypto;

import appnet.util.bytecode.Bytecode;
import appnet.util.crypto.SHA256;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;

public class ECIES {
    /**
     * Hex of BigInteger.toByteArray(), or of getECPrivateKey's output in the random constructor;
     * it may carry a leading 00 sign byte.
     */
    public final String privateKey;
    /**
     * X hex followed by Y hex; toEcPublicKey depends on the two halves being the same length.
     */
    public final String publicKey;
    private final ECPrivateKey ecPrivateKey;
    private final ECPublicKey ecPublicKey;

    static {
        // Runs once at class load, so the provider exists before any static method can ask for
        // "BC".
        Security.addProvider(new BouncyCastleProvider());
    }

    public static String encryptToString(String publicKey, byte[] content) {
        return Bytecode.toHex(encrypt(publicKey, content));
    }

    /**
     * Failures of any kind are caught and printed, and the method returns null instead of
     * throwing, so callers must null-check.
     */
    public static byte[] encrypt(String publicKey, byte[] content) {
        byte[] encodeBytes = null;
        try {
            Cipher cipher = Cipher.getInstance("ECIES", "BC");
            cipher.init(Cipher.ENCRYPT_MODE, toEcPublicKey(publicKey));
            encodeBytes = cipher.doFinal(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encodeBytes;
    }

    public static byte[] encrypt(ECPublicKey publicKey, byte[] content) {
        byte[] encodeBytes = null;
        try {
            Cipher cipher = Cipher.getInstance("ECIES", "BC");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            encodeBytes = cipher.doFinal(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encodeBytes;
    }

    /**
     * Same flow as encrypt but Base64-encodes the ciphertext; null on any failure.
     */
    public static String encryptToBase64(String publicKey, byte[] content) {
        String encrypt = null;
        try {
            Cipher cipher = Cipher.getInstance("ECIES", "BC");

            cipher.init(Cipher.ENCRYPT_MODE, toEcPublicKey(publicKey));
            byte[] encodeBytes = cipher.doFinal(content);
            encrypt = Base64.getEncoder().encodeToString(encodeBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypt;
    }

    /**
     * The key string is read as base-16, so non-hex input throws inside the try and the method
     * returns null.
     */
    public static byte[] decrypt(String privateKey, byte[] encryptedBytes) {
        try {
            Cipher cipher = Cipher.getInstance("ECIES", "BC");
            cipher.init(Cipher.DECRYPT_MODE, toEcPrivateKey(new BigInteger(privateKey, 16)));
            return cipher.doFinal(encryptedBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] decrypt(ECPrivateKey privateKey, byte[] encryptedBytes) {
        try {
            Cipher cipher = Cipher.getInstance("ECIES", "BC");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(encryptedBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same flow as decrypt(String, byte[]), but the plaintext is decoded as UTF-8; null on any
     * failure.
     */
    public static String decryptToString(String privateKey, byte[] encryptedBytes) {
        String decrypt = null;
        try {
            Cipher cipher = Cipher.getInstance("ECIES", "BC");
            cipher.init(Cipher.DECRYPT_MODE, toEcPrivateKey(new BigInteger(privateKey, 16)));
            byte[] decodeBytes = cipher.doFinal(encryptedBytes);
            decrypt = new String(decodeBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decrypt;
    }

    /**
     * Produces BC key objects, which the two getters below cast to BCECPrivateKey and
     * BCECPublicKey.
     */
    public static KeyPair generateKeyPair() throws Exception {
        String name = "secp256k1";
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("ECDH", "BC");
        kpg.initialize(new ECGenParameterSpec(name));

        KeyPair pair = kpg.generateKeyPair();

        return pair;
    }

    /**
     * toByteArray is two's-complement, so a scalar whose top byte is 0x9A gives 33 bytes, "009a…";
     * new BigInteger(hex, 16) reads either length back to the same value.
     */
    public static String getECPrivateKey(KeyPair keyPair) {
        BigInteger d = ((BCECPrivateKey) keyPair.getPrivate()).getD();

        return Bytecode.toHex(d.toByteArray());
    }

    /**
     * Always 128 hex characters, so toEcPublicKey's split at length/2 lands exactly between X and
     * Y.
     */
    public static String getECPublicKey(KeyPair keyPair) {
        ECPoint q = ((BCECPublicKey) keyPair.getPublic()).getQ();
        // 固定64位十六进制，保证X、Y两半等长
        return String.format("%064x", q.getAffineXCoord().toBigInteger())
                + String.format("%064x", q.getAffineYCoord().toBigInteger());
    }

    /**
     * Splits the string at length/2, so 128 chars become 64 for X and 64 for Y; EC5Util turns the
     * BC curve into the JCA ECParameterSpec that ECPublicKeySpec requires.
     */
    private static ECPublicKey toEcPublicKey(String publicKey) throws InvalidKeySpecException, NoSuchAlgorithmException {
        ECNamedCurveParameterSpec params = ECNamedCurveTable.getParameterSpec("secp256k1");
        ECNamedCurveSpec curveSpec = new ECNamedCurveSpec("secp256k1", params.getCurve(), params.getG(), params.getN());

        String pubKeyX = publicKey.substring(0, publicKey.length() / 2);
        String pubKeyY = publicKey.substring(publicKey.length() / 2);

        java.security.spec.ECPoint ecPoint = new java.security.spec.ECPoint(new BigInteger(pubKeyX, 16), new BigInteger(pubKeyY, 16));

        ECParameterSpec convertedParams = EC5Util.convertSpec(curveSpec.getCurve(), params);

        ECPublicKeySpec keySpec = new ECPublicKeySpec(ecPoint, convertedParams);
        // "ECDSA" is served by the registered Bouncy Castle provider, whose keys satisfy the cast
        // to the BC ECPublicKey interface.
        KeyFactory factory = KeyFactory.getInstance("ECDSA");
        return (ECPublicKey) factory.generatePublic(keySpec);
    }

    private static ECPrivateKey toEcPrivateKey(BigInteger privateKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        ECNamedCurveParameterSpec params = ECNamedCurveTable.getParameterSpec("secp256k1");
        ECNamedCurveSpec keySpec = new ECNamedCurveSpec("secp256k1", params.getCurve(), params.getG(), params.getN());

        // ECNamedCurveSpec extends the JCA ECParameterSpec, so it can be passed here directly.
        ECPrivateKeySpec ecPrivateKeySpec = new ECPrivateKeySpec(privateKey, keySpec);
        KeyFactory keyFactory = KeyFactory.getInstance("ECDSA");
        return (ECPrivateKey) keyFactory.generatePrivate(ecPrivateKeySpec);
    }

    // 椭圆曲线相关参数
    public static final int HARDENED_BIT = 0x80000000;
    /**
     * Curve constants used by the derivation code; CURVE wraps them for point multiplication and
     * reduction mod n.
     */
    public static final X9ECParameters CURVE_PARAMS = CustomNamedCurves.getByName("secp256k1");
    static final ECDomainParameters CURVE = new ECDomainParameters(
            CURVE_PARAMS.getCurve(), CURVE_PARAMS.getG(), CURVE_PARAMS.getN(), CURVE_PARAMS.getH());
    static final BigInteger HALF_CURVE_ORDER = CURVE_PARAMS.getN().shiftRight(1);

    // 私钥转公钥
    public static ECPoint publicPointFromPrivate(BigInteger privateKey) {
        // The fixed-point comb multiplier accepts scalars only up to n's bit length; because G has
        // order n, reducing mod n leaves the product unchanged.
        if (privateKey.bitLength() > CURVE.getN().bitLength()) {
            privateKey = privateKey.mod(CURVE.getN());
        }
        return new FixedPointCombMultiplier().multiply(CURVE.getG(), privateKey);
    }

    /**
     * getEncoded(false) gives the uncompressed SEC form, 65 bytes for this curve: 0x04 followed by
     * X and Y.
     */
    public static byte[] loadPublicKey(BigInteger privateKey) {
        ECPoint q = CURVE.getG().multiply(privateKey);
        ECPublicKeyParameters publicParams = new ECPublicKeyParameters(q, CURVE);
        return publicParams.getQ().getEncoded(false);
    }

    // 由助记词生成BIP44路径私钥
    public static BigInteger loadPrivateKey(String password, String mnemonic) {
        // 由助记词生成种子
        byte[] seed = Mnemonic.generateSeed(mnemonic, password);
        // 生成根私钥
        BigInteger master = generatePrivateKey(seed);
        // 生成BIP44路径私钥
        return generateBip44KeyPair(master);
    }

    // BIP44路径私钥派生
    public static BigInteger generateBip44KeyPair(BigInteger master) {
        // 使用BIP44路径参数
        int[] path = {
                44 | HARDENED_BIT, // 用途（44'）
                60 | HARDENED_BIT, // 货币类型（60'）
                0x80000000,        // 账户索引（0'）
                0                 // 是否外部链（0）
        };
        // Steps run in order; the first three have the top bit set and take the hardened branch,
        // the last does not.
        return deriveKeyPair(master, path);
    }

    // 按路径逐级派生私钥
    public static BigInteger deriveKeyPair(BigInteger master, int[] path) {
        // 派生私钥
        BigInteger currPrivate = master;
        // A null or empty path returns the master key unchanged.
        if (path != null) {
            for (int childNumber : path) {
                currPrivate = deriveChildKey(currPrivate, childNumber);
            }
        }
        return currPrivate;
    }

    // 通用工具方法
    private static boolean isHardened(int value) {
        // Tests the top bit: 44 | 0x80000000 = 0x8000002C is hardened, 0 is not.
        return (value & HARDENED_BIT) != 0;
    }

    // 转换为32字节的大端序
    private static byte[] bigIntegerToBytes32(BigInteger value) {
        final int numBytes = 32;

        // Strips a leading 00 sign byte and right-aligns the rest, e.g. 0x01FF gives src [01, FF]
        // and lands at offset 30; zero gives src [00], length 0, an all-zero result.
        byte[] src = value.toByteArray();
        byte[] dest = new byte[numBytes];
        boolean isFirstByteOnlyForSign = src[0] == 0;
        int length = isFirstByteOnlyForSign ? src.length - 1 : src.length;
        int srcPos = isFirstByteOnlyForSign ? 1 : 0;
        // Values longer than 32 bytes after stripping make destPos negative, and arraycopy then
        // throws; callers pass keys already reduced mod n.
        int destPos = numBytes - length;
        System.arraycopy(src, srcPos, dest, destPos, length);
        return dest;
    }

    // 生成私钥的33字节表示
    public static byte[] getPrivateKeyBytes33(BigInteger privateKey) {
        // First byte stays zero and the 32-byte key follows, so both branches of deriveChildKey
        // put 33 bytes into the buffer.
        final int numBytes = 33;

        byte[] bytes33 = new byte[numBytes];
        byte[] bytes = bigIntegerToBytes32(privateKey);

        System.arraycopy(bytes, 0, bytes33, numBytes - bytes.length, bytes.length);

        return bytes33;
    }

    // 子密钥派生实现
    private static BigInteger deriveChildKey(BigInteger privateKey, int childNumber) {
        // 1. 构造哈希输入数据
        ByteBuffer data = ByteBuffer.allocate(1 + 32 + 4);
        // Hardened steps hash the private key bytes; other steps hash the 33-byte compressed
        // public point, 0x02 or 0x03 followed by X.
        if (isHardened(childNumber)) {
            // 硬化派生：使用私钥
            data.put(getPrivateKeyBytes33(privateKey));
        } else {
            // 普通派生：使用公钥
            ECPoint publicKeyPoint = publicPointFromPrivate(privateKey);
            byte[] parentPublicKey = publicKeyPoint.getEncoded(true);
            data.put(parentPublicKey);
        }
        // The big-endian 4-byte index fills the last of the 1 + 32 + 4 = 37 bytes.
        data.putInt(childNumber);

        // 2. 计算SHA-256
        final byte[] hash = SHA256.digest(data.array());

        assert hash != null;
        // SHA-256 yields 32 bytes, so il is the whole digest, read below as an unsigned integer.
        byte[] il = Arrays.copyOfRange(hash, 0, 32);

        // 3. 计算子私钥
        BigInteger ilInt = new BigInteger(1, il);
        // child = (parent + IL) mod n, which keeps each step's result below n for the next step
        // and for bigIntegerToBytes32.
        return privateKey.add(ilInt).mod(CURVE.getN());
    }

    public static BigInteger generatePrivateKey(byte[] seed) {
        // The root is the unsigned SHA-256 of the seed and is not reduced here; the first
        // derivation step reduces it mod n.
        return new BigInteger(1, Objects.requireNonNull(SHA256.digest(seed)));
    }

    /**
     * Builds a mnemonic from the seed and derives with a null password; any exception is swallowed
     * and null returned without a trace.
     */
    public static ECIES generate(byte[] seed) {
        try {
            String mnemonic = Mnemonic.generate(seed);
            BigInteger privateKey = loadPrivateKey(null, mnemonic);
            return new ECIES(privateKey);
        } catch (Exception e) {
        }
        return null;
    }

    public static ECIES generate(String password, String mnemonic) {
        try {
            BigInteger privateKey = loadPrivateKey(password, mnemonic);
            return new ECIES(privateKey);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns null instead of throwing when the constructor fails, e.g. when the key cannot form a
     * valid key spec.
     */
    public static ECIES generate(BigInteger privateKey) {
        try {
            return new ECIES(privateKey);
        } catch (Exception e) {
        }
        return null;
    }

    public static ECIES generate() {
        try {
            return new ECIES();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Fills both forms of each key; the public point is G multiplied by the private scalar.
     */
    public ECIES(BigInteger privateKey) throws Exception {
        this.privateKey = Bytecode.toHex(privateKey.toByteArray());
        this.ecPrivateKey = toEcPrivateKey(privateKey);

        byte[] publicKeyBytes = loadPublicKey(privateKey);
        // loadPublicKey returns the uncompressed encoding, 65 bytes, so the else branch is the one
        // reached with its output.
        if (publicKeyBytes.length == 64) {
            this.publicKey = Bytecode.toHex(publicKeyBytes);
        } else {
            this.publicKey = Bytecode.toHex(publicKeyBytes, 1);
        }
        // Rebuilt from the hex just stored, so publicKey and ecPublicKey describe the same point.
        this.ecPublicKey = toEcPublicKey(this.publicKey);
    }

    public ECIES() throws Exception {
        KeyPair keyPair = generateKeyPair();

        // The scalar is re-wrapped through toEcPrivateKey so that this field is built the same way
        // as in the BigInteger constructor.
        this.ecPrivateKey = toEcPrivateKey(((BCECPrivateKey) keyPair.getPrivate()).getD());

        this.privateKey = getECPrivateKey(keyPair);
        // getECPublicKey depends only on the point, so both calls give the same string.
        this.ecPublicKey = toEcPublicKey(getECPublicKey(keyPair));
        this.publicKey = getECPublicKey(keyPair);
    }


    public byte[] encrypt(byte[] content) {
        return encrypt(this.ecPublicKey, content);
    }

    /**
     * The hex is parsed through BigInteger before decrypting; non-hex input throws
     * NumberFormatException here, outside any catch.
     */
    public byte[] decrypt(String encryptedContent) {
        return decrypt(this.ecPrivateKey, new BigInteger(encryptedContent, 16).toByteArray());
    }

    public byte[] decrypt(byte[] encryptedContent) {
        return decrypt(this.ecPrivateKey, encryptedContent);
    }

    /**
     * BC returns a DER-encoded signature, stored as hex; exceptions propagate to the caller.
     */
    public String sign(String content) throws Exception {
        Signature ecdsaSign = Signature.getInstance("SHA256withECDSA", "BC");
        ecdsaSign.initSign(this.ecPrivateKey);
        ecdsaSign.update(content.getBytes(StandardCharsets.UTF_8));
        byte[] signature = ecdsaSign.sign();
        return Bytecode.toHex(signature);
    }

    public static boolean verifySignature(String publicKey, String content, String signature) throws Exception {
        // A DER signature starts with the SEQUENCE tag 0x30, whose top bit is clear and which is
        // nonzero, so the BigInteger round trip returns the original bytes.
        return verifySignature(publicKey, content, new BigInteger(signature, 16).toByteArray());
    }

    /**
     * Unlike the encrypt and decrypt methods, errors here propagate instead of yielding null.
     */
    public static boolean verifySignature(String publicKey, String content, byte[] signature) throws Exception {
        Signature ecdsaVerify = Signature.getInstance("SHA256withECDSA", "BC");
        ecdsaVerify.initVerify(toEcPublicKey(publicKey));
        ecdsaVerify.update(content.getBytes(StandardCharsets.UTF_8));
        return ecdsaVerify.verify(signature);
    }


}
