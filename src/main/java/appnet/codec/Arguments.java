/*
 * Packs Java values into a compact byte array and reads them back. encode feeds each value to the
 * inner serializer, which writes one header byte per entry (type in the low nibble, a byte count
 * or boolean in the high nibble) and then little-endian value bytes. toArrayBytes prepends an
 * outer header and the body length. decode walks the same layout into the list that the typed
 * getters read by index.
 */
package appnet.codec;

import java.util.ArrayList;
import java.util.List;

public class Arguments {

	/**
	 * Holds Integer, Long, Float, Double, Boolean, String, byte[] or null entries, in the order
	 * they were decoded.
	 */
	private List<Object> args;
	
	public Arguments() {
		args = new ArrayList<Object>();
	}
	
	public int size() {
		return this.args.size();
	}
	
	public Object get(int index) {
		return this.args.get(index);
	}
	
	/**
	 * The typed getters only cast, so a mismatched entry throws ClassCastException; a value
	 * encoded from a Long comes back as a Long, and getInt fails on it.
	 */
	public String getString(int index) {
		return (String) this.args.get(index);
	}
	
	public Integer getInt(int index) {
		return (Integer) this.args.get(index);
	}
	
	public Long getLong(int index) {
		return (Long) this.args.get(index);
	}
	
	public Float getFloat(int index) {
		return (Float) this.args.get(index);
	}
	
	public Double getDouble(int index) {
		return (Double) this.args.get(index);
	}
	
	public Boolean getBoolean(int index) {
		return (Boolean) this.args.get(index);
	}
	
	public byte[] getBytes(int index) {
		return (byte[]) this.args.get(index);
	}
	
	public static Arguments decode(byte[] data, int off) {
		return Arguments.decode(data, off, Integer.MAX_VALUE);
	}
	
	/**
	 * Reads an array header (length width in the high nibble, then that many length bytes) and
	 * then typed entries until argsSize entries are read or the declared length is used up; an
	 * unknown type byte fails the decode.
	 */
	public static Arguments decode(byte[] data, int off, int argsSize) {
		Arguments args = new Arguments();
		// The shift binds before the mask, so only the high nibble is kept; the type nibble of the
		// outer header is not checked.
		int lenBytes = data[off] >> 4 & 0x0f;
		off++;
		int len = toInt(data, off, lenBytes);
		off += lenBytes;
		// len counts body bytes from s, so off - s is how much of the body has been consumed.
		int s = off;
		while (args.args.size() < argsSize && off - s < len) {
			byte type = (byte) (data[off] & 0x0f);
			lenBytes = data[off] >> 4 & 0x0f;
			switch (type) {
			case ArgumentsSerializer.ARGUMENT_INT:
				// The entry's high nibble says how many value bytes follow; e.g. bytes 21 2C 01
				// give lenBytes 2 and the value 0x012C = 300.
				args.args.add(toInt(data, ++off, lenBytes));
				off += lenBytes;
				break;
			case ArgumentsSerializer.ARGUMENT_LONG:
				args.args.add(toLong(data, ++off, lenBytes));
				off += lenBytes;
				break;
			case ArgumentsSerializer.ARGUMENT_FLOAT:
				// Floats and doubles always take 4 and 8 bytes, whatever the high nibble holds.
				args.args.add(Float.intBitsToFloat(toInt(data, ++off, 4)));
				off += 4;
				break;
			case ArgumentsSerializer.ARGUMENT_DOUBLE:
				args.args.add(Double.longBitsToDouble(toLong(data, ++off, 8)));
				off += 8;
				break;
			case ArgumentsSerializer.ARGUMENT_BOOL:
				// So 0x15 decodes as true and 0x05 as false.
				args.args.add(lenBytes != 0);
				off += 1;
				break;
			case ArgumentsSerializer.ARGUMENT_EMPTY_STR:
				args.args.add("");
				off += 1;
				break;
			case ArgumentsSerializer.ARGUMENT_EMPTY_BYTES:
				args.args.add(new byte[0]);
				off += 1;
				break;
			case ArgumentsSerializer.ARGUMENT_STR: {
				// A string or bytes entry holds its length in lenBytes bytes, then that many raw
				// bytes; checkRange throws before a declared length can run past the array.
				int strLen = toInt(data, ++off, lenBytes);
				off += lenBytes;
				checkRange(data, off, strLen);
				// Decodes with the platform default charset, the same one getBytes() uses in
				// encode, so both ends need the same default.
				args.args.add(new String(data, off, strLen));
				off += strLen;
			} break;
			case ArgumentsSerializer.ARGUMENT_BYTES: {
				int bytesLen = toInt(data, ++off, lenBytes);
				off += lenBytes;
				checkRange(data, off, bytesLen);
				byte[] newData = new byte[bytesLen];
				System.arraycopy(data, off, newData, 0, bytesLen);
				off += bytesLen;
				args.args.add(newData);
			} break;
			case ArgumentsSerializer.ARGUMENT_NULL: {
				args.args.add(null);
			} off++;
			break;
			default:
				throw new IllegalArgumentException("argument type " + type + " at " + off);
			}
		}
		return args;
	}
	
	public static byte[] encode(Object... args) {
		// Starts with 8 bytes per argument; grow enlarges the buffer when a value doesn't fit.
		ArgumentsSerializer s = new ArgumentsSerializer(args.length * 8);
		for (Object v : args) {
			if (v instanceof Boolean) {
				s.write((boolean) v);
			} else if (v == null) {
				s.writeNull();
			} else if (v instanceof Integer) {
				s.write((int) v);
			} else if (v instanceof Long) {
				s.write((long) v);
			} else if (v instanceof Float) {
				// Infinite and NaN values go out as null, so they decode as null.
				if (((Float) v).isInfinite() || ((Float)v).isNaN()) {
					s.writeNull();
				} else {
					s.write((float) v);
				}
			} else if (v instanceof Double) {
				if (((Double) v).isInfinite() || ((Double)v).isNaN()) {
					s.writeNull();
				} else {
					s.write((double) v);
				}
			} else if (v instanceof Number) {
				// Any other Number, such as Short or BigDecimal, is narrowed by intValue and
				// decodes as an Integer.
				s.write(((Number)v).intValue());
			} else if (v instanceof byte[]) {
				s.write((byte[]) v, false);
			} else if (v instanceof String) {
				s.write(v.toString().getBytes(), true);
			} else {
				s.write(String.valueOf(v).getBytes(), true);
			}
		}
		return s.toArrayBytes();
	}
	
	private static class ArgumentsSerializer {
		static final byte ARGUMENT_NULL = 0;
		static final byte ARGUMENT_INT = 1;
		static final byte ARGUMENT_LONG = 2;
		static final byte ARGUMENT_FLOAT = 3;
		static final byte ARGUMENT_DOUBLE = 4;
		static final byte ARGUMENT_BOOL = 5;
		static final byte ARGUMENT_STR = 7;
		static final byte ARGUMENT_BYTES = 8;
		static final byte ARGUMENT_EMPTY_STR = 9;
		static final byte ARGUMENT_EMPTY_BYTES = 10;
		static final byte ARGUMENT_ARRAY = 14;

		private byte[] data;
		private int off;
		
		ArgumentsSerializer(int size) {
			 data = new byte[size];
		}
		
		/**
		 * Grows only when fewer than vl bytes are free, by three times vl; e.g. 16 bytes with 14
		 * used and vl 5 become 31.
		 */
		private void grow(int vl) {
			 int dl = data.length;
			 if (dl - off < vl) {
				byte[] newData = new byte[dl + vl * 3];
				System.arraycopy(data, 0, newData, 0, data.length);
				data = newData;
			}
		}
		
		void write(boolean b) {
			grow(1);
			// the value travels in the high nibble: 1 for true, 0 for false
			data[off++] = b ? (byte)((1 << 4) | ARGUMENT_BOOL) : ARGUMENT_BOOL;
		}
		
		void writeNull() {
			grow(1);
			data[off++] = (byte)(ARGUMENT_NULL);
		}
		
		void writeEmpty(boolean isString) {
			grow(1);
			data[off++] = isString ? (byte)(ARGUMENT_EMPTY_STR) : (byte)(ARGUMENT_EMPTY_BYTES);
		}
		
		void write(float value) {
			grow(5);
			data[off++] = ARGUMENT_FLOAT;
			toBytes(Float.floatToIntBits(value), data, off);
			off += 4;
		}
		
		void write(int value) {
			grow(5);
			// toBytes always fills four bytes after the header but returns only the significant
			// count, and off advances by that count, so the spare bytes are overwritten by the
			// next write. Example: 300 writes 2C 01 00 00 and returns 2, giving header 0x21; -1
			// needs all 4.
			byte len = toBytes(value, data, off + 1);
			data[off] = (byte)((len << 4) | ARGUMENT_INT);
			off += 1 + len;
		}
		
		void write(double value) {
			grow(9);
			data[off++] = ARGUMENT_DOUBLE;
			toBytes(Double.doubleToLongBits(value), data, off);
			off += 8;
		}
		
		void write(long value) {
			grow(9);
			byte len = toBytes(value, data, off + 1);
			data[off] = (byte)((len << 4) | ARGUMENT_LONG);
			off += 1 + len;
		}
		
		/**
		 * A zero-length value becomes a single empty-string or empty-bytes header with no length
		 * field.
		 */
		void write(byte[] value, boolean isString) {
			if (value.length == 0) {
				writeEmpty(isString);
				return;
			}
			int l = value.length;
			grow(5 + l);
			byte len = toBytes(l, data, off + 1);
			data[off] = (byte)((len << 4) | (isString ? ARGUMENT_STR : ARGUMENT_BYTES));
			off += 1 + len;
			System.arraycopy(value, 0, data, off, l);
			off += l;
		}
		
		byte[] toArrayBytes() {
			int l;
			// The length field takes the fewest bytes that hold off; e.g. off 300 gives l = 2,
			// header 0x2E, then 2C 01. With no arguments the result is 1E 00, which decodes to an
			// empty list.
			if (off > 0xffffff) {
				l = 4;
			} else if (off > 0xffff) {
				l = 3;
			} else if (off > 0xff) {
				l = 2;
			} else {
				l = 1;
			}
			byte[] newData = new byte[off + l + 1];
			newData[0] = (byte)((l << 4) | ARGUMENT_ARRAY);
			toBytes(off, newData, 1, l);
			System.arraycopy(data, 0, newData, l + 1, off);
			return newData;
		}
	}

	private static void checkRange(byte[] data, int off, int len) {
		// Comparing len with data.length - off avoids the int overflow that off + len could hit.
		if (off < 0 || len < 0 || len > data.length - off) {
			throw new IndexOutOfBoundsException("off=" + off + ",len=" + len + ",length=" + data.length);
		}
	}

	/**
	 * Writes all four bytes, low byte first, and returns the count up to the highest non-zero
	 * byte, at least 1; a negative value always gives 4.
	 */
	private static byte toBytes(int i, byte[] bytes, int offset) {
		byte b3 = (byte) (i >> 24);
		byte b2 = (byte) (i >> 16);
		byte b1 = (byte) (i >> 8);
		bytes[offset + 3] = b3;
		bytes[offset + 2] = b2;
		bytes[offset + 1] = b1;
		bytes[offset] = (byte) i;
		if (b3 != 0) {
			return 4;
		}
		if (b2 != 0) {
			return 3;
		}
		if (b1 != 0) {
			return 2;
		}
		return 1;
	}

	/**
	 * The cases fall through, so only the low len bytes are written.
	 */
	private static void toBytes(int i, byte[] bytes, int offset, int len) {
		switch (len) {
		case 4:
			bytes[offset + 3] = (byte) (i >> 24);
		case 3:
			bytes[offset + 2] = (byte) (i >> 16);
		case 2:
			bytes[offset + 1] = (byte) (i >> 8);
		case 1:
			bytes[offset] = (byte) i;
		}
	}

	private static byte toBytes(long i, byte[] bytes, int offset) {
		byte b7 = (byte) (i >> 56);
		byte b6 = (byte) (i >> 48);
		byte b5 = (byte) (i >> 40);
		byte b4 = (byte) (i >> 32);
		byte b3 = (byte) (i >> 24);
		byte b2 = (byte) (i >> 16);
		byte b1 = (byte) (i >> 8);
		bytes[offset + 7] = b7;
		bytes[offset + 6] = b6;
		bytes[offset + 5] = b5;
		bytes[offset + 4] = b4;
		bytes[offset + 3] = b3;
		bytes[offset + 2] = b2;
		bytes[offset + 1] = b1;
		bytes[offset] = (byte) i;
		if (b7 != 0) {
			return 8;
		}
		if (b6 != 0) {
			return 7;
		}
		if (b5 != 0) {
			return 6;
		}
		if (b4 != 0) {
			return 5;
		}
		if (b3 != 0) {
			return 4;
		}
		if (b2 != 0) {
			return 3;
		}
		if (b1 != 0) {
			return 2;
		}
		return 1;
	}

	private static int toInt(byte[] b, int offset, int len) {
		int i = 0;
		switch (len) {
		case 4:
			// The cases fall through to collect len little-endian bytes; the top byte needs no
			// mask because shifting by 24 pushes its sign bits out of the int, and shorter values
			// are zero-extended.
			i = b[offset + 3] << 24;
		case 3:
			i |= (b[offset + 2] & 255) << 16;
		case 2:
			i |= (b[offset + 1] & 255) << 8;
		}
		i |= b[offset] & 255;
		return i;
	}

	private static long toLong(byte[] b, int offset, int len) {
		long l = 0;
		switch (len) {
		case 8:
			// Here every byte is masked, because the cast to long comes before the shift.
			l = (long) (b[offset + 7] & 255) << 56;
		case 7:
			l |= (long) (b[offset + 6] & 255) << 48;
		case 6:
			l |= (long) (b[offset + 5] & 255) << 40;
		case 5:
			l |= (long) (b[offset + 4] & 255) << 32;
		case 4:
			l |= (long) (b[offset + 3] & 255) << 24;
		case 3:
			l |= (long) (b[offset + 2] & 255) << 16;
		case 2:
			l |= (long) (b[offset + 1] & 255) << 8;
		}
		l |= b[offset] & 255L;
		return l;
	}
}
