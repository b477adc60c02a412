/*
 * Stand-in for the chat server, which cannot be had: a small working server on this machine for
 * runs and tests. The lookup port answers "address:port" of the protocol port and closes. The
 * protocol port logs users in against the users file, sends each his contact list and own nick,
 * relays messages (with their flags: typing, alarm, authorisation request, SMS) between connected
 * users, answers profile requests and searches from the file, keeps contacts that users add, and
 * answers pings. The HTTP port answers the update check with "version url description".
 * Usage: ChatServer [users file] [lookup port] [protocol port] [http port]; port 0 takes a free one.
 */
package server;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.Codec;
import unnamed.MessageReader;
import unnamed.Packet;
import unnamed.RecordWriter;

public final class ChatServer {
	/** Profile fields as the client reads them; a user's line holds them from Nickname to Phone. */
	private static final String[] FIELDS = {"Username", "Domain", "Nickname", "FirstName", "LastName", "Sex", "Birthday",
			"Country_id", "City_id", "Location", "Zodiac", "Phone", "mrim_status"};
	/**
	 * Sent to each client as the only value of LOGIN_OK.
	 */
	private static final int PING_SECONDS = 30;

	/**
	 * Users by full address, for login, relaying and contact lookups.
	 */
	private final Hashtable users = new Hashtable();
	/**
	 * The same users in file order, so search answers list them as the file does.
	 */
	private final Vector order = new Vector();
	/**
	 * Version, download URL and description for the HTTP answer; they stay at 0.0.0 with empty URL
	 * and text unless the file has an update line.
	 */
	private String[] update = {"0.0.0", "", ""};
	private final ServerSocket lookup;
	private final ServerSocket protocol;
	private final ServerSocket http;

	/** A user of the file: profile values in FIELDS order, contacts, and his connection if online. */
	private static final class User {
		String address;
		String password;
		String[] values = new String[FIELDS.length];
		Vector contacts = new Vector();
		/**
		 * Stream of the user's current connection, null while offline; other connections' threads
		 * write to it through send.
		 */
		OutputStream out;
	}

	public ChatServer(String usersFile, int lookupPort, int protocolPort, int httpPort) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(usersFile), "UTF-8"));
		for (String line; (line = in.readLine()) != null;) {
			// The space keeps trailing empty columns: "a|b|" splits to a and b alone, but "a|b| "
			// gives a, b and a last column that trims to empty.
			String[] cols = (line + " ").split("\\|");
			cols[cols.length - 1] = cols[cols.length - 1].trim();
			if (line.startsWith("#") || cols.length < 3) {
				continue;
			}
			// A line update|version|url|description sets the HTTP answer instead of adding a user.
			if (cols[0].equals("update")) {
				update = new String[] {cols[1], cols[2], cols[3]};
				continue;
			}
			User user = new User();
			user.address = cols[0];
			user.password = cols[1];
			int at = user.address.indexOf('@');
			// A user line is address|password, ten values from Nickname to Phone, then a contacts
			// column; user and domain are cut at the @, which the address must hold, and
			// mrim_status stays null.
			user.values[0] = user.address.substring(0, at);
			user.values[1] = user.address.substring(at + 1);
			System.arraycopy(cols, 2, user.values, 2, 10);
			// Entries are comma separated: phone:Home:79001112233 79004445566 becomes a phone
			// entry with the numbers joined by commas, any other entry an address whose name is
			// filled in at login.
			for (String entry : cols[12].split(",")) {
				if (entry.startsWith("phone:")) {
					String[] phone = entry.split(":");
					user.contacts.addElement(new String[] {"phone", phone[1], phone[2].replace(' ', ',')});
				} else if (entry.length() > 0) {
					user.contacts.addElement(new String[] {entry, null, ""});
				}
			}
			users.put(user.address, user);
			order.addElement(user);
		}
		in.close();
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		lookup = new ServerSocket(lookupPort, 50, loopback);
		protocol = new ServerSocket(protocolPort, 50, loopback);
		http = new ServerSocket(httpPort, 50, loopback);
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		ChatServer server = new ChatServer(args.length > 0 ? args[0] : "stubs/server/users.txt", args.length > 1 ? Integer.parseInt(args[1]) : 2042,
				args.length > 2 ? Integer.parseInt(args[2]) : 2041, args.length > 3 ? Integer.parseInt(args[3]) : 8042);
		server.start();
		System.out.println("Chat server: lookup " + server.getLookupPort() + ", protocol " + server.protocol.getLocalPort() + ", http "
				+ server.getHttpPort());
		// The accept threads are daemons, so the main thread waits here to keep the server
		// running.
		Thread.currentThread().join();
	}

	public int getLookupPort() {
		return lookup.getLocalPort();
	}

	public int getHttpPort() {
		return http.getLocalPort();
	}

	public void start() {
		accept(lookup, 0);
		accept(protocol, 1);
		accept(http, 2);
	}

	/**
	 * One daemon thread accepts for each socket and starts a thread per connection; a failed
	 * accept is ignored and the loop goes on until the socket is closed.
	 */
	private void accept(final ServerSocket server, final int kind) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket socket = server.accept();
						new Thread(new Runnable() {
							public void run() {
								serve(socket, kind);
							}
						}).start();
					} catch (IOException e) {
					}
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private void serve(Socket socket, int kind) {
		try {
			// The lookup answer is just address:port of the protocol port; the finally closes the
			// socket straight after.
			if (kind == 0) {
				socket.getOutputStream().write(("127.0.0.1:" + protocol.getLocalPort()).getBytes("US-ASCII"));
			} else if (kind == 1) {
				serveClient(socket);
			} else {
				serveUpdate(socket);
			}
		} catch (IOException e) {
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private void serveUpdate(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
		// Request headers are read up to the blank line and only logged; every request gets the
		// same answer.
		for (String line; (line = in.readLine()) != null && line.length() > 0;) {
			System.out.println("update check: " + line);
		}
		String text = update[0] + " " + update[1] + " " + update[2];
		// Codec.encodeChar turns each character into one byte, so Content-Length is the character
		// count.
		byte[] bytes = new byte[text.length()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = Codec.encodeChar(text.charAt(i));
		}
		String head = "HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + bytes.length + "\r\n\r\n";
		OutputStream out = socket.getOutputStream();
		out.write(head.getBytes("US-ASCII"));
		out.write(bytes);
		out.flush();
	}

	private void serveClient(Socket socket) throws IOException {
		OutputStream out = socket.getOutputStream();
		MessageReader reader = new MessageReader(new DataInputStream(socket.getInputStream()));
		User user = null;
		try {
			while (true) {
				Packet packet = new Packet(reader);
				if (packet.magic != Packet.MAGIC) {
					return;
				}
				MessageReader body = packet.reader();
				if (packet.type == Packet.PING) {
					send(out, Packet.createPing());
				} else if (packet.type == Packet.LOGIN) {
					User found = (User) users.get(body.readString());
					if (found == null || !found.password.equals(body.readString())) {
						RecordWriter writer = new RecordWriter();
						writer.writeString("Неверный адрес или пароль");
						send(out, new Packet(Packet.LOGIN_FAIL, writer.toBytes()));
						return;
					}
					user = found;
					user.out = out;
					System.out.println(user.address + " logged in");
					login(user);
				} else if (user == null) {
					continue;
				} else if (packet.type == Packet.MESSAGE) {
					relay(user, body.readInt(), body.readString(), body.readString());
				} else if (packet.type == Packet.PROFILE_REQUEST) {
					String key = body.readString();
					String[] fields = new String[16];
					int at = key.indexOf('@');
					// A key without @ is matched as a phone (field 6), otherwise as user and
					// domain (fields 0 and 1).
					if (at < 0) {
						fields[6] = key;
					} else {
						fields[0] = key.substring(0, at);
						fields[1] = key.substring(at + 1);
					}
					answer(out, Packet.PROFILE_REQUEST, key, fields);
				} else if (packet.type == Packet.SEARCH) {
					String[] fields = new String[16];
					// The search body is a count, then pairs of field number and value, numbered
					// as answer describes.
					for (int n = body.readInt(); n > 0; n--) {
						fields[body.readInt()] = body.readString();
					}
					System.out.println(user.address + " searched " + java.util.Arrays.asList(fields));
					answer(out, Packet.SEARCH, "", fields);
				} else if (packet.type == Packet.ADD_CONTACT) {
					int flags = body.readInt();
					String address = body.readString();
					String name = body.readString();
					// Added contacts are kept in memory only and go out in the user's next contact
					// list; flag 0x100000 marks a phone contact, logged by name.
					user.contacts.addElement(new String[] {address, name, body.readString()});
					System.out.println(user.address + " added " + ((flags & 0x100000) != 0 ? name : address));
				}
			}
		} catch (IOException e) {
		} finally {
			// The stream is cleared only if it is still this connection's, so a later login of the
			// same user elsewhere is not cut off when this one ends.
			if (user != null && user.out == out) {
				user.out = null;
				System.out.println(user.address + " left");
			}
		}
	}

	/** The ping interval, the contact list and the user's own nick. */
	private void login(User user) throws IOException {
		RecordWriter writer = new RecordWriter();
		writer.writeInt(PING_SECONDS);
		send(user.out, new Packet(Packet.LOGIN_OK, writer.toBytes()));
		writer = new RecordWriter();
		writer.writeInt(user.contacts.size());
		for (int i = 0; i < user.contacts.size(); i++) {
			String[] contact = (String[]) user.contacts.elementAt(i);
			User other = (User) users.get(contact[0]);
			boolean phone = contact[0].equals("phone");
			// Each record holds flags (0x100000 for phone entries), a number (103 for phone
			// entries, else 0), address, name, a zero, 1 if the other user is connected, and
			// phones.
			writer.writeInt(phone ? 0x100000 : 0);
			writer.writeInt(phone ? 103 : 0);
			writer.writeString(contact[0]);
			// The name is the stored one, else the nick of a user of the file, else the address
			// itself.
			writer.writeString(contact[1] != null ? contact[1] : other != null ? other.values[2] : contact[0]);
			writer.writeInt(0);
			writer.writeInt(other != null && other.out != null ? 1 : 0);
			// For a user of the file his Phone value is sent; otherwise the stored phones.
			writer.writeString(other != null ? other.values[11] : contact[2]);
		}
		send(user.out, new Packet(Packet.CONTACTS, writer.toBytes()));
		writer = new RecordWriter();
		writer.writeInt(2);
		writer.writeString("MRIM.NICKNAME");
		writer.writeString(user.values[2]);
		writer.writeString("MESSAGES.UNREAD");
		writer.writeString("0");
		send(user.out, new Packet(Packet.USER_INFO, writer.toBytes()));
	}

	/** To an online user, from the sender's address, or from his phone for an SMS. */
	private void relay(User from, int flags, String to, String text) throws IOException {
		User target = (User) users.get(to);
		OutputStream out = target == null ? null : target.out;
		// Messages to users who are not connected are not stored.
		if (out == null) {
			System.out.println(from.address + " -> " + to + ": not online, dropped");
			return;
		}
		RecordWriter writer = new RecordWriter();
		writer.writeInt(flags);
		// With the SMS flag 0x800 and a Phone value, the recipient sees the sender's phone, which
		// is why StrangerTest finds olga's SMS under 79223334455.
		writer.writeString((flags & 0x800) != 0 && from.values[11].length() > 0 ? from.values[11] : from.address);
		writer.writeString(text);
		send(out, Packet.message(writer.toBytes()));
	}

	/**
	 * Profiles matching the request fields (0 user, 1 domain, 2-4 nick and names as parts, 5 sex,
	 * 6 phone, 7-8 age range, 9 online, 11 city, 12 zodiac, 13-14 birth month and day, 15 country).
	 */
	private void answer(OutputStream out, int asked, String query, String[] fields) throws IOException {
		Vector rows = new Vector();
		for (int i = 0; i < order.size(); i++) {
			User user = (User) order.elementAt(i);
			if (matches(user, fields)) {
				rows.addElement(user);
			}
		}
		RecordWriter writer = new RecordWriter();
		writer.writeInt(asked);
		writer.writeString(query);
		// The header is the request type, the echoed query, server time in seconds and the field
		// names, then the row count.
		writer.writeInt((int) (System.currentTimeMillis() / 1000));
		writer.writeInt(FIELDS.length);
		for (int i = 0; i < FIELDS.length; i++) {
			writer.writeString(FIELDS[i]);
		}
		writer.writeInt(rows.size());
		for (int i = 0; i < rows.size(); i++) {
			User user = (User) rows.elementAt(i);
			for (int j = 0; j < FIELDS.length - 1; j++) {
				writer.writeString(user.values[j]);
			}
			// Each row holds values 0 to 11 and, in place of mrim_status, 1 or 0 for whether the
			// user is online.
			writer.writeString(user.out != null ? "1" : "0");
		}
		send(out, new Packet(Packet.ANSWER, writer.toBytes()));
	}

	private static boolean matches(User user, String[] fields) {
		String birthday = user.values[6];
		// Birthday must be yyyy-mm-dd: month and day are cut from fixed positions and the age is
		// parsed as a number.
		int age = Integer.parseInt(Codec.computeAge(0, birthday));
		// own lines the user's values up with the request's field numbers: 6 is Phone, 11 City_id,
		// 12 Zodiac, 15 Country_id, 9 the online flag; 7, 8 and 10 have none.
		String[] own = {user.values[0], user.values[1], user.values[2], user.values[3], user.values[4], user.values[5],
				user.values[11], null, null, user.out != null ? "1" : "0", null, user.values[8], user.values[10],
				Integer.toString(Integer.parseInt(birthday.substring(5, 7))), Integer.toString(Integer.parseInt(birthday.substring(8, 10))),
				user.values[7]};
		for (int i = 0; i < fields.length; i++) {
			String want = fields[i];
			// A null field sets no condition, and field 10 is never checked.
			if (want == null || i == 10) {
				continue;
			}
			// Fields 7 and 8 bound the age inclusively; nick and names match as case-insensitive
			// parts, so "ash" finds Masha; the rest must be equal ignoring case.
			boolean ok = i == 7 ? age >= Integer.parseInt(want) : i == 8 ? age <= Integer.parseInt(want)
					: i >= 2 && i <= 4 ? own[i].toLowerCase().indexOf(want.toLowerCase()) >= 0 : want.equalsIgnoreCase(own[i]);
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	private static void send(OutputStream out, Packet packet) throws IOException {
		// Locking the stream keeps a message relayed from another connection's thread from
		// interleaving with this connection's own replies.
		synchronized (out) {
			out.write(packet.getBytes());
			out.flush();
		}
	}
}
