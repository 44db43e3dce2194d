package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// Special input stream that reads data in little-endian format
public final class LittleEndianInputStream extends DataInputStream {
	// Creates new little-endian stream wrapper
	public LittleEndianInputStream(InputStream in) {
		super(in);
	}

	// Reads a 16-bit unsigned value in little-endian format
	public final int readLittleEndianShort() throws IOException {
		// Read two unsigned bytes and combine them:
		// First byte is LSB, second byte is MSB
		return readUnsignedByte() + (readUnsignedByte() << 8);
	}
}
