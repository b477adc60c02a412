package unnamed;

import java.io.IOException;

/**
 * A message to or from the address. flags: 0x8 authorisation request (its text packs the
 * sender's nick and words, see parts), 0x400 typing notice, 0x800 SMS, 0x4000 alarm. name is the
 * other side's name as the chat shows it.
 */
public final class Message {
	public int flags;
	public String address;
	public String text;
	public String[] parts;
	public String name;

	/** With split, the packed fields of the text are read into parts at once. */
	public Message(int flags, String address, String text, String name, boolean split) {
		this.flags = flags;
		this.address = address;
		this.text = text;
		this.name = name;
		if (split) {
			parts = Codec.splitFields(Codec.decodeBase64(text));
		}
	}

	/** The alarm sent to an address. */
	public static Message alarm(String address) {
		return new Message(0x4000, address, "", address, false);
	}

	/** A message body as the server relays it; authorisation requests come with their parts. */
	public static Message read(MessageReader reader) throws IOException {
		int flags = reader.readInt();
		String from = reader.readString();
		return new Message(flags, from, reader.readString(), from, (flags & 0x8) != 0);
	}

	/** The body of the message packet: flags, address, then the text or the packed parts. */
	public final byte[] toBytes() {
		RecordWriter writer = new RecordWriter();
		writer.writeInt(flags);
		writer.writeString(address);
		if (parts != null) {
			writer.writeStrings(parts);
		} else {
			writer.writeString(text);
		}
		return writer.toBytes();
	}
}
