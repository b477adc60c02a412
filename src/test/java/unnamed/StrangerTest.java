package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The app is Петя, who has no contacts, so everyone who writes is a stranger. */
public class StrangerTest {
	private int strangers;

	@Before
	public void connect() throws Exception {
		strangers = DataTable.getInt(109);
		Emulator.connect("petr@bk.ru", "petr");
	}

	@After
	public void disconnect() throws Exception {
		DataTable.setInt(109, strangers);
		Emulator.disconnect();
	}

	/**
	 * Gives an empty string when the contact is absent or has no messages, so polling conditions
	 * can call it before the contact appears.
	 */
	private static String last(RosterContact contact) throws Exception {
		if (contact == null) {
			return "";
		}
		ObjectQueue messages = contact.history.getMessages();
		return messages.size() == 0 ? "" : Emulator.text((ItemView) messages.get(messages.size() - 1));
	}

	@Test
	public void strangersAreIgnoredAskedAboutOrTakenBySetting109() throws Exception {
		MainScreen screen = MainScreen.getInstance();
		screen.showScreen(MainScreen.MENU);
		DataTable.setInt(109, 0);
		Emulator.Peer olga = new Emulator.Peer("olga@list.ru", "olga");
		olga.message(0, "petr@bk.ru", "ignored");
		// Nothing visible follows an ignored message, so the test just waits before changing the
		// entry.
		Thread.sleep(500);
		DataTable.setInt(109, 2);
		Emulator.Peer ivan = new Emulator.Peer("ivan@mail.ru", "ivan");
		ivan.message(0, "petr@bk.ru", "may I?");
		Emulator.waitFor(() -> screen.currentScreen == MainScreen.QUESTION);
		screen.openScreen(MainScreen.REFUSE);
		assertEquals(MainScreen.MENU, screen.currentScreen);
		// Once refused, ivan's next message leaves the menu in place and ivan out of the roster.
		ivan.message(0, "petr@bk.ru", "again");
		Thread.sleep(500);
		DataTable.setInt(109, 1);
		Emulator.Peer masha = new Emulator.Peer("masha@mail.ru", "masha");
		masha.message(0, "petr@bk.ru", "hello Petya");
		Emulator.waitFor(() -> MainScreen.navigator.find("masha@mail.ru") != null);
		Emulator.waitFor(() -> last(MainScreen.navigator.find("masha@mail.ru")).endsWith("hello Petya "));
		assertEquals(MainScreen.MENU, screen.currentScreen);
		assertNull(MainScreen.navigator.find("olga@list.ru"));
		assertNull(MainScreen.navigator.find("ivan@mail.ru"));
		olga.close();
		ivan.close();
		masha.close();
	}

	@Test
	public void aStrangersProfileIsAskedForOnce() throws Exception {
		DataTable.setInt(109, 1);
		int sent = TrafficCounter.getInstance().getTraffic(0, 1);
		MessageDispatcher.dispatch(new Message(0, "ghost@mail.ru", "one", "", false));
		MessageDispatcher.dispatch(new Message(0, "ghost@mail.ru", "two", "", false));
		Thread.sleep(1000);
		int request = Packet.profileRequest("ghost@mail.ru").getLength();
		// Two messages from the same unknown address must add exactly one profile request's bytes
		// to the total sent, so the profile is asked for once.
		assertEquals(request, TrafficCounter.getInstance().getTraffic(0, 1) - sent);
	}

	@Test
	public void authorisationRequestsAndSmsShowAsTheContactFormatsThem() throws Exception {
		Emulator.Peer masha = new Emulator.Peer("masha@mail.ru", "masha");
		// With flag 0x8 and parts of name and text, the contact takes its display name from the
		// first part and shows it before the text.
		Message request = new Message(0x8, "petr@bk.ru", "", "", false);
		request.parts = new String[] {"Машенька", "Добавь меня"};
		masha.send(Packet.message(request.toBytes()));
		Emulator.waitFor(() -> last(MainScreen.navigator.find("masha@mail.ru")).endsWith("Добавь меня "));
		RosterContact asking = MainScreen.navigator.find("masha@mail.ru");
		assertEquals("Машенька", asking.displayName);
		assertTrue(last(asking).startsWith("Машенька "));
		Emulator.Peer olga = new Emulator.Peer("olga@list.ru", "olga");
		// The chat server sends an SMS (flag 0x800) from the sender's phone, so it arrives under
		// that number rather than olga's address.
		olga.message(0x800, "petr@bk.ru", "SMS text");
		Emulator.waitFor(() -> last(MainScreen.navigator.find("79223334455")).endsWith("(79223334455) SMS text "));
		masha.close();
		olga.close();
	}
}
