/*
 * Builds a non-negative long id from a string. It hashes the MD5 digest of the UTF-8 bytes over
 * bytes 0–7 and 8–15, joins the two results as high and low halves, and clears the sign bit.
 */
package appnet.hstp.engine.util;

import appnet.util.crypto.MD5;

import java.nio.charset.StandardCharsets;

public class EngineIdGenerator {

	public static long id(String source)
	{
		byte[] hashBytes = MD5.digest(source.getBytes(StandardCharsets.UTF_8)).getBytes();

		return ((long)hashCode(hashBytes,0) << 32 | ((long)hashCode(hashBytes,8) & 0xffffffffL)) & 0x7FFFFFFFFFFFFFFFL;
	}

	
	public static int hashCode(byte[] value, int offset) {
        var h = 0;
        for (int i = offset, length = offset + 8; i < length; i++) {
            h = 31 * h + (value[i] & 0xff);
        }
        return h;
    }

}
