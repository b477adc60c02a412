/*
 * Drives the MIDlet through the shared Emulator to check chat behaviour end to end: incoming and
 * outgoing messages over the local server, the order the navigator gives contacts, and how many
 * history messages survive a new contact object. The connecting tests log in as ivan and open a
 * plain-socket peer as masha, so both users must exist in the server's users file. Roster, screen
 * and DataTable state are static and shared across tests. The @After hook therefore drops any
 * connection so the next test starts from the idle state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class ChatTest {
	@After
	public void disconnect() throws Exception {
		// Only acts when the connection state is not idle, so it is harmless after the tests that
		// never connect.
		Emulator.disconnect();
	}

	@Test
	public void aReceivedMessageReachesTheContactsChat() throws Exception {
		Emulator.connect("ivan@mail.ru", "ivan");
		Emulator.Peer masha = new Emulator.Peer("masha@mail.ru", "masha");
		final RosterContact contact = MainScreen.navigator.find("masha@mail.ru");
		masha.message(0, "ivan@mail.ru", "Привет, как ты?");
		// The contact's pending flag is polled because the packet arrives on the connection
		// thread, not the test thread.
		Emulator.waitFor(() -> contact.pending);
		ObjectQueue messages = contact.history.getMessages();
		// Emulator.text joins the view's element contents, so the message text is followed by the
		// trailing space the chat view adds.
		assertTrue(Emulator.text((ItemView) messages.get(messages.size() - 1)).endsWith("Привет, как ты? "));
		masha.close();
	}

	@Test
	public void aWrittenMessageGoesOutAfterATypingNotice() throws Exception {
		Emulator.connect("ivan@mail.ru", "ivan");
		Emulator.Peer masha = new Emulator.Peer("masha@mail.ru", "masha");
		final MainScreen screen = MainScreen.getInstance();
		// With no selected contact the contacts screen starts its own selection, and the wait
		// below holds until masha is the selected key.
		MainScreen.selectedContact = null;
		screen.showScreen(MainScreen.CONTACTS);
		Emulator.waitFor(() -> "masha@mail.ru".equals(screen.getSelectedKey()));
		screen.handleEvent(Canvas.FIRE, false);
		assertEquals(MainScreen.CHAT, screen.currentScreen);
		// The second FIRE, now on the chat screen, opens the MessageBox on the display.
		screen.handleEvent(Canvas.FIRE, false);
		Emulator.waitFor(() -> Midlet.getDisplay().getCurrent() instanceof MessageBox);
		MessageBox box = (MessageBox) Midlet.getDisplay().getCurrent();
		box.setString("Как дела?");
		// Setting the box text alone must already send masha a message packet with flags 0x400,
		// ahead of the text itself.
		Message typing = Message.read(masha.receive(Packet.MESSAGE).reader());
		assertEquals(0x400, typing.flags);
		screen.commandHandler.commandAction(screen.selectCommand, box);
		Message message = Message.read(masha.receive(Packet.MESSAGE).reader());
		// The peer reads the ivan address in the packet it receives, so the sender's address is
		// what arrives.
		assertEquals("ivan@mail.ru", message.address);
		assertEquals("Как дела?", message.text);
		assertEquals(MainScreen.CHAT, screen.currentScreen);
		screen.keyPressed(Canvas.KEY_STAR);
		// Pressing star on the chat screen sends one more packet, this one with flags 0x4000.
		assertEquals(0x4000, Message.read(masha.receive(Packet.MESSAGE).reader()).flags);
		masha.close();
	}

	@Test
	public void contactsSortPendingFirstThenActiveThenPhonesThenByName() {
		RosterContact.storePrefix = "sort";
		RosterContact bob = new RosterContact(0, 0, 0, "bob@mail.ru", "Bob", 0, 1, "", true, false);
		RosterContact amy = new RosterContact(0, 0, 0, "amy@mail.ru", "Amy", 0, 1, "", true, false);
		RosterContact away = new RosterContact(0, 0, 0, "away@mail.ru", "Aaron", 1, 1, "", true, false);
		RosterContact phone = new RosterContact(0, new UserProfile(0, "phone", "Aunt", "79001234567"), true, false);
		RosterContact waiting = new RosterContact(0, 0, 0, "zed@mail.ru", "Zed", 0, 1, "", true, false);
		waiting.pending = true;
		Navigator navigator = new Navigator();
		RosterContact[] all = {bob, amy, away, phone, waiting};
		for (int i = 0; i < all.length; i++) {
			navigator.add(all[i]);
		}
		Vector sorted = navigator.getContacts();
		// The test expects pending Zed first, then Amy and Bob by name, then Aaron, then the phone
		// entry. Aaron has status 1, so he sorts after Bob although his name comes first
		// alphabetically.
		RosterContact[] expected = {waiting, amy, bob, away, phone};
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], sorted.elementAt(i));
		}
	}

	@Test
	public void chatsAreCappedAndKeptAcrossARestartWhileSetting70IsOn() {
		// The slot 71 value is saved here and written back at the end, because DataTable is shared
		// with the other tests.
		int cap = DataTable.getInt(71);
		DataTable.setInt(71, 2);
		RosterContact.storePrefix = "kept";
		RosterContact contact = new RosterContact(0, 0, 0, "x@mail.ru", "X", 0, 1, "", true, false);
		for (int i = 0; i < 3; i++) {
			contact.history.addMessage(2, i, "message " + i, true);
		}
		// With slot 71 at 2, three added messages leave two in the history.
		assertEquals(2, contact.history.getMessages().size());
		// A fresh contact for the same address also shows two messages, so the history is read
		// back from storage.
		assertEquals(2, new RosterContact(0, 0, 0, "x@mail.ru", "X", 0, 1, "", true, false).history.getMessages().size());
		DataTable.setBoolean(70, false);
		new RosterContact(0, 0, 0, "y@mail.ru", "Y", 0, 1, "", true, false).history.addMessage(2, 0, "gone", true);
		// After slot 70 is turned off, a message added for y is not there for the next contact
		// object built for y.
		assertEquals(0, new RosterContact(0, 0, 0, "y@mail.ru", "Y", 0, 1, "", true, false).history.getMessages().size());
		DataTable.setBoolean(70, true);
		DataTable.setInt(71, cap);
	}
}
