package unnamed;

import java.io.IOException;

/**
 * A message to or from the address in key. flags: 0x8 authorisation request (its text packs the
 * sender's nick and words, see parts), 0x400 typing notice, 0x800 SMS, 0x4000 alarm. name is the
 * other side's name as the chat shows it.
 */
public final class ChannelKey {
	public int flags;
	public String key;
	public String text;
	public String[] parts;
	public String name;

	/** With split, the packed fields of the text are read into parts at once. */
	public ChannelKey(int flags, String key, String text, String name, boolean split) {
		this.flags = flags;
		this.key = key;
		this.text = text;
		this.name = name;
		if (split) {
			parts = Codec.splitFields(Codec.unescape(text));
		}
	}

	/** The alarm sent to an address. */
	public static ChannelKey forAccount(String address) {
		return new ChannelKey(0x4000, address, "", address, false);
	}

	/** A message body as the server relays it; authorisation requests come with their parts. */
	public static ChannelKey read(MessageReader reader) throws IOException {
		int flags = reader.readInt();
		String from = reader.readString();
		return new ChannelKey(flags, from, reader.readString(), from, (flags & 0x8) != 0);
	}

	/** The body of the message packet: flags, address, then the text or the packed parts. */
	public final byte[] toKey() {
		RecordWriter writer = new RecordWriter();
		writer.writeInt(flags);
		writer.writeString(key);
		if (parts != null) {
			writer.writeStrings(parts);
		} else {
			writer.writeString(text);
		}
		return writer.toBytes();
	}
}
