package unnamed;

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

	static synchronized void start() throws Exception {
		if (Midlet.getInstance() == null) {
			org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.Midlet",
					"--propertiesjad", "messenger.jad"});
			waitFor(() -> MainScreen.getInstance().currentScreen == MainScreen.MENU);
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
