package unnamed;

/**
 * Static helpers for reading packed resource data and for giving up the CPU while loading.
 */
public final class ByteUtil {

	/** Big-endian, the same order DataInputStream.readInt uses for the record headers. */
	public static int readInt(byte[] data, int offset) {
		return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
				| ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
	}

	/** Big-endian, like readInt. */
	public static short readShort(byte[] data, int offset) {
		return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
	}

	/** The 2-byte text length prefix, low byte first, as GameWorld reads the same files. */
	public static int readLength(byte[] data, int offset) {
		return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
	}

	public static void yieldCpu() {
		Thread.yield();
	}

	/** Nothing is kept between calls, so there is nothing to reset. */
	public static void reset() {
	}
}
