package unnamed;

import java.io.IOException;

/**
 * One protocol packet: a header of three little-endian ints (magic 0xDEADBEEF, type, body length)
 * and the body, written with RecordWriter and read with MessageReader.
 */
public final class Packet {
	public static final int MAGIC = 0xDEADBEEF;
	/** Either way; the server answers with another ping. */
	public static final int PING = 1;
	/** To the server: login, password. */
	public static final int LOGIN = 2;
	/** From the server: ping interval in seconds. */
	public static final int LOGIN_OK = 3;
	/** From the server: the reason, then it closes. */
	public static final int LOGIN_FAIL = 4;
	/** From the server: count, then flags, group, address, nick, contact flags, status, phones. */
	public static final int CONTACTS = 5;
	/** From the server: count, then key and value strings (RosterContact.keyNickname, keyUnread). */
	public static final int USER_INFO = 6;
	/** Either way: flags, the other side's address, text (Message.toBytes). */
	public static final int MESSAGE = 7;
	/** To the server: the address or phone whose profile is wanted. */
	public static final int PROFILE_REQUEST = 8;
	/** From the server: asked type, query, time, field names, rows of values (UserProfile). */
	public static final int ANSWER = 9;
	/** To the server: the sixteen search fields, each present one as its index and value. */
	public static final int SEARCH = 10;
	/** To the server: flags, address, name, phones of a contact added to the user's list. */
	public static final int ADD_CONTACT = 11;

	public int magic;
	public int type;
	public byte[] body;

	public Packet(int type, byte[] body) {
		this.magic = MAGIC;
		this.type = type;
		this.body = body;
	}

	/** Reads the next packet; the body is read only behind the right magic. */
	public Packet(MessageReader reader) throws IOException {
		magic = reader.readInt();
		type = reader.readInt();
		int length = reader.readInt();
		body = magic == MAGIC ? reader.readBytes(length) : new byte[0];
	}

	public final byte[] getBytes() {
		RecordWriter writer = new RecordWriter();
		writer.writeInt(magic);
		writer.writeInt(type);
		writer.writeInt(body.length);
		byte[] header = writer.toBytes();
		byte[] bytes = new byte[header.length + body.length];
		System.arraycopy(header, 0, bytes, 0, header.length);
		System.arraycopy(body, 0, bytes, header.length, body.length);
		return bytes;
	}

	public final int getLength() {
		return 12 + body.length;
	}

	public final MessageReader reader() {
		return new MessageReader(body);
	}

	public static Packet createPing() {
		return new Packet(PING, new byte[0]);
	}

	public static Packet message(byte[] body) {
		return new Packet(MESSAGE, body);
	}

	public static Packet profileRequest(String address) {
		RecordWriter writer = new RecordWriter();
		writer.writeString(address);
		return new Packet(PROFILE_REQUEST, writer.toBytes());
	}

	public static Packet login(String login, String password) {
		RecordWriter writer = new RecordWriter();
		writer.writeString(login);
		writer.writeString(password);
		return new Packet(LOGIN, writer.toBytes());
	}

	/** The fields that are not null, as FormBuilder.buildInfoFields gives them. */
	public static Packet search(String[] fields) {
		int count = 0;
		for (int i = 0; i < fields.length; i++) {
			if (fields[i] != null) {
				count++;
			}
		}
		RecordWriter writer = new RecordWriter();
		writer.writeInt(count);
		for (int i = 0; i < fields.length; i++) {
			if (fields[i] != null) {
				writer.writeInt(i);
				writer.writeString(fields[i]);
			}
		}
		return new Packet(SEARCH, writer.toBytes());
	}

	public static Packet addContact(int flags, String address, String name, String phones) {
		RecordWriter writer = new RecordWriter();
		writer.writeInt(flags);
		writer.writeString(address);
		writer.writeString(name);
		writer.writeString(phones == null ? "" : phones);
		return new Packet(ADD_CONTACT, writer.toBytes());
	}
}
