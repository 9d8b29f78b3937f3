/*
 * Turns an int into four little-endian bytes, lowest byte first.
 */
package util;

public final class ByteUtils {
	private ByteUtils() {
	}

	/* little-endian */
	public static byte[] toBytes(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}
}
