/*
 * Covers the connection life cycle against the local server: login with roster and nickname, pings
 * counted as traffic, a clean disconnect, and three ways a connection ends on the NOTE screen.
 * Each failure test waits for both the NOTE screen and the idle state. The connecting tests use
 * Emulator.connect, and the others only start the server so that its host property is set. The
 * @After hook disconnects so a failed test does not leave a session for the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class ConnectTest {
	@After
	public void disconnect() throws Exception {
		Emulator.disconnect();
	}

	@Test
	public void connectsLogsInPingsAndDisconnects() throws Exception {
		Emulator.connect("ivan@mail.ru", "ivan");
		assertNotNull(MainScreen.navigator.find("masha@mail.ru"));
		assertEquals("Ваня", RosterContact.userInfo.lookup(RosterContact.keyNickname));
		// The received-traffic total is read before the ping interval is shortened, so the wait
		// below needs at least 24 more bytes on top of it.
		final int received = TrafficCounter.getInstance().getTraffic(0, 0);
		ConnectionManager.setPingInterval(200);
		Emulator.waitFor(() -> TrafficCounter.getInstance().getTraffic(0, 0) >= received + 24);
		assertEquals(ConnectionManager.STATE_CONNECTED, ConnectionManager.getState());
		Emulator.disconnect();
		// Emulator.connect waits for slot 164 to be on, and after disconnect it must be off again.
		assertFalse(DataTable.isEnabled(164));
	}

	@Test
	public void aConnectionTheServerClosesEndsWithTheError() throws Exception {
		Emulator.connect("ivan@mail.ru", "ivan");
		MainScreen screen = MainScreen.getInstance();
		Packet garbled = Packet.createPing();
		garbled.magic = 0;
		// the stand-in server hangs up on a packet without the magic
		ConnectionManager.getInstance().send(garbled);
		Emulator.waitFor(() -> screen.currentScreen == MainScreen.NOTE && ConnectionManager.getState() == ConnectionManager.STATE_IDLE);
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		Emulator.server();
		MainScreen screen = MainScreen.getInstance();
		// Slot 134 is set before remove, as in Emulator.connect, so remove acts on this login.
		DataTable.setString(134, "petr@bk.ru");
		if (screen.logins.exists("petr@bk.ru")) {
			screen.logins.remove();
		}
		screen.logins.add("petr@bk.ru", "wrong", true);
		LoginManager.setCurrentLogin("petr@bk.ru");
		screen.openScreen(MainScreen.CONNECT);
		Emulator.waitFor(() -> screen.currentScreen == MainScreen.NOTE && ConnectionManager.getState() == ConnectionManager.STATE_IDLE);
		assertEquals("Неверный адрес или пароль", screen.noteText);
		screen.logins.remove();
	}

	@Test
	public void withoutAServerTheErrorShows() throws Exception {
		Emulator.server();
		MainScreen screen = MainScreen.getInstance();
		String host = System.getProperty("fakeconnector.host");
		// Nothing listens on port 1 of the loopback address, so the connect attempt fails and the
		// note is expected to contain "refused".
		System.setProperty("fakeconnector.host", "127.0.0.1:1");
		try {
			screen.showScreen(MainScreen.MENU);
			screen.openScreen(MainScreen.CONNECT);
			Emulator.waitFor(() -> screen.currentScreen == MainScreen.NOTE && ConnectionManager.getState() == ConnectionManager.STATE_IDLE);
			assertTrue(screen.noteText, screen.noteText.indexOf("refused") >= 0);
		} finally {
			// Emulator.server sets this property only when it first creates the server, so the old
			// host must be restored for the tests that follow.
			System.setProperty("fakeconnector.host", host);
		}
	}
}
