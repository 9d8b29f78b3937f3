/*
 * Little-endian byte conversions of ints and shorts; ints go through ByteUtils.toBytes.
 */
package util;

public final class ByteConverter {
	private ByteConverter() {
	}

	/* little-endian */
	public static byte[] intToBytes(int value) {
		return ByteUtils.toBytes(value);
	}

	/* little-endian */
	public static byte[] shortToBytes(short value) {
		return new byte[] { (byte) value, (byte) (value >> 8) };
	}
}
