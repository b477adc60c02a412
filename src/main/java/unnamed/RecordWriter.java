/*
 * Builds a record in memory: ints are little-endian, strings are a length int followed by one
 * encoded byte per character, and string arrays become one Base64 string. toBytes returns the
 * bytes written so far.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import multime.MultiME;

public final class RecordWriter {
	private ByteArrayOutputStream buffer;
	private DataOutputStream out; 

	static {
		MultiME.classLoaded("f");
	}

	public RecordWriter() { this(new ByteArrayOutputStream()); }

	private RecordWriter(ByteArrayOutputStream buffer) {
		this.buffer = buffer;
		this.out = new DataOutputStream(buffer);
	}
	
	public final void writeInt(int b) {
		try {
			this.out.writeInt(swapBytes(b));
		} catch (IOException e) {}
	}
	
	public final void writeString(String s) {
		try {
			// The length counts characters, each written as one byte, so "ab" gives 02 00 00 00
			// followed by two bytes.
			writeInt(s.length());
			for (int i = 0; i < s.length(); ++i) {
				char c = s.charAt(i);
				out.writeByte(Codec.encodeChar(c));
	}
	} catch (IOException e) {}
}
	
/**
 * Serializes the count and all strings into a separate buffer, encodes those bytes with
 * Codec.encodeBase64, and writes the result as a single string.
 */
public final void writeStrings(final String[] buf) {
RecordWriter writer = new RecordWriter();
	String s;
	writer.writeInt(buf.length);
	for (int i = 0; i < buf.length; ++i) {
		writer.writeString(buf[i]);
	}
	s = Codec.encodeBase64(writer.toBytes());
	try {
		writer.close();
	} catch (Exception e) {}
	writeString(s);
}
	
	public final byte[] toBytes() {
		return this.buffer.toByteArray();
	}
	public final void close() {
		try { 
			this.out.close();
		} catch (Exception e) {}
	}
	/**
	 * Reverses the byte order so that DataOutputStream's big-endian writeInt emits the
	 * little-endian form; for example, 0x01020304 becomes 0x04030201.
	 */
	private static int swapBytes(int i) {
		return ((i>>24) & 0xFF) | 
	              (((((i>>16) & 0xFF)<<8)) & 0xFF00) | 
                      (((((i>>8) & 0xFF)<<16)) & 0xFF0000) |
                      (((((i>>0) & 0xFF)<<24)));
	}
	public static void staticClinitSuperClone() {
 		MultiME.classLoaded("f");
	}
	public static void staticSuperCleaningRoutine() {
	}
}
