/*
 * Decodes little-endian records from a byte stream: readInt assembles four bytes, and readString
 * reads such an int as a length, then that many bytes, each mapped to a character by
 * Codec.decodeChar.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads what RecordWriter writes: little-endian ints, and strings as a little-endian length
 * followed by one byte per character (Codec.decodeChar).
 */
public final class MessageReader {
	private DataInputStream in;

	public MessageReader(DataInputStream in) {
		this.in = in;
	}

	public MessageReader(byte[] data) {
		this(new DataInputStream(new ByteArrayInputStream(data)));
	}

	public final int readInt() throws IOException {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			// Byte i goes to bits 8*i, so bytes 01 02 00 00 give 0x0201 = 513; a last byte of 0x80
			// or more makes the result negative.
			value |= in.readUnsignedByte() << (8 * i);
		}
		return value;
	}

	public final String readString() throws IOException {
		byte[] bytes = readBytes(readInt());
		StringBuffer sb = new StringBuffer(bytes.length);
		for (int i = 0; i < bytes.length; i++) {
			sb.append(Codec.decodeChar(bytes[i]));
		}
		return sb.toString();
	}

	public final byte[] readBytes(int length) throws IOException {
		byte[] bytes = new byte[length];
		// readFully blocks until all length bytes are read and throws EOFException if the stream
		// ends first.
		in.readFully(bytes);
		return bytes;
	}

	public final void close() {
		try {
			in.close();
		} catch (IOException e) {
		}
	}
}
