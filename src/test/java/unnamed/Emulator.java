package unnamed;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;

import server.ChatServer;

/**
 * Starts the MIDlet once in MicroEmulator (headless, record stores in memory) and, for the tests
 * that connect, the stand-in server on free ports, with the host the code names pointed at it.
 */
final class Emulator {
	interface Condition {
		boolean holds() throws Exception;
	}

	private static ChatServer server;
	/** What the display showed once the MIDlet had started. */
	static Object firstScreen;

	static synchronized void start() throws Exception {
		if (Midlet.getInstance() == null) {
			org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.Midlet",
					"--propertiesjad", "messenger.jad"});
			waitFor(() -> Midlet.getDisplay().getCurrent() == MainScreen.getInstance());
			firstScreen = Midlet.getDisplay().getCurrent();
		}
	}

	static synchronized ChatServer server() throws Exception {
		start();
		if (server == null) {
			server = new ChatServer("stubs/server/users.txt", 0, 0, 0);
			server.start();
			System.setProperty("fakeconnector.host", "127.0.0.1:" + server.getLookupPort());
		}
		return server;
	}

	/** Logs the app in as this user of the server's file, through the menu's Connect. */
	static void connect(String login, String password) throws Exception {
		server();
		MainScreen screen = MainScreen.getInstance();
		disconnect();
		if (screen.logins.exists(login)) {
			DataTable.setString(134, login);
			screen.logins.remove();
		}
		screen.logins.add(login, password, true);
		LoginManager.setCurrentLogin(login);
		RosterContact.userInfo.remove(RosterContact.keyNickname);
		screen.openScreen(MainScreen.CONNECT);
		waitFor(() -> DataTable.isEnabled(164) && RosterContact.userInfo.lookup(RosterContact.keyNickname) != null);
	}

	static void disconnect() throws Exception {
		if (ConnectionManager.getState() != ConnectionManager.STATE_IDLE) {
			MainScreen.getInstance().openScreen(MainScreen.DISCONNECT);
			waitFor(() -> ConnectionManager.getState() == ConnectionManager.STATE_IDLE);
		}
	}

	/** Another user of the server, on a plain socket. */
	static final class Peer {
		final OutputStream out;
		final MessageReader in;

		Peer(String login, String password) throws Exception {
			Socket lookup = new Socket("127.0.0.1", server().getLookupPort());
			byte[] buffer = new byte[100];
			String address = new String(buffer, 0, lookup.getInputStream().read(buffer), "US-ASCII");
			lookup.close();
			Socket session = new Socket("127.0.0.1", Integer.parseInt(address.substring(address.indexOf(':') + 1)));
			session.setSoTimeout(10000);
			out = session.getOutputStream();
			in = new MessageReader(new DataInputStream(session.getInputStream()));
			send(Packet.login(login, password));
			receive(Packet.USER_INFO);
		}

		void send(Packet packet) throws Exception {
			out.write(packet.getBytes());
			out.flush();
		}

		void message(int flags, String to, String text) throws Exception {
			Message message = new Message(flags, to, text, to, false);
			send(Packet.message(message.toBytes()));
		}

		Packet receive(int type) throws Exception {
			Packet packet;
			while ((packet = new Packet(in)).type != type) {
			}
			return packet;
		}

		void close() throws Exception {
			out.close();
		}
	}

	/** The texts and sprite numbers of a view, in order. */
	static String text(ItemView view) throws Exception {
		java.lang.reflect.Field field = ItemView.class.getDeclaredField("elements");
		field.setAccessible(true);
		StringBuffer sb = new StringBuffer();
		java.util.Vector elements = (java.util.Vector) field.get(view);
		for (int i = 0; i < elements.size(); i++) {
			Object content = ((ChatElement) elements.elementAt(i)).content;
			sb.append(content instanceof Integer ? "[" + content + "]" : content);
		}
		return sb.toString();
	}

	static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}
}
