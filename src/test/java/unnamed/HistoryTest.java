/*
 * Walks the history stores through the UI and through HistoryStore's static calls: saving messages
 * written without a connection, listing and opening records, finding text, clearing other
 * contacts' stores, and finding past a record that cannot be read. Stores are named per address,
 * and the tests delete their own stores first and last so earlier runs leave no records behind.
 * HistoryStore.find moves the cursor of the history screen on display, so find is called only
 * after that screen is shown.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import multime.MultiME;

import org.junit.BeforeClass;
import org.junit.Test;

public class HistoryTest {
	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
	}

	/**
	 * Writes one message from the current chat and returns once the main screen is back on the
	 * display.
	 */
	private static void write(MainScreen screen, String text) throws Exception {
		screen.openScreen(MainScreen.WRITE);
		Emulator.waitFor(() -> Midlet.getDisplay().getCurrent() instanceof MessageBox);
		MessageBox box = (MessageBox) Midlet.getDisplay().getCurrent();
		box.setString(text);
		screen.commandHandler.commandAction(screen.selectCommand, box);
		Emulator.waitFor(() -> Midlet.getDisplay().getCurrent() == screen);
	}

	@Test
	public void aChatIsSavedListedFoundAndDeleted() throws Exception {
		MainScreen screen = MainScreen.getInstance();
		RosterContact.storePrefix = "history";
		RosterContact contact = new RosterContact(0, 0, 0, "h@mail.ru", "Эйч", 0, 1, "", true, false);
		MainScreen.navigator.add(contact);
		MainScreen.selectedContact = contact;
		// The store is deleted before writing, so the history below holds exactly the two messages
		// of this test.
		HistoryStore.deleteStore("h@mail.ru");
		screen.showScreen(MainScreen.CHAT);
		write(screen, "first message about cats that sit on the warm roof all day long");
		write(screen, "second");
		ObjectQueue chat = contact.history.getMessages();
		// No connection is open, so the last chat item is the not-delivered notice naming the
		// contact.
		assertTrue(Emulator.text((ItemView) chat.get(chat.size() - 1)).endsWith("Не доставлено сообщение для Эйч: нет соединения с сервером. "));
		HistoryStore.saveRecord("other@mail.ru", "kept elsewhere", (byte) 2, "Other", 0);
		screen.keyPressed(Canvas.KEY_NUM0);
		Emulator.waitFor(() -> Midlet.getDisplay().getCurrent() instanceof HistoryScreen);
		HistoryScreen history = (HistoryScreen) Midlet.getDisplay().getCurrent();
		assertEquals(2, history.getSize());
		// The list opens with its cursor on the newest record, index 1.
		assertEquals(1, history.currentIndex);
		HistoryRecord first = HistoryStore.getCachedRecord("h@mail.ru", 0);
		assertEquals(1, first.type);
		assertEquals("first message about cats that sit on the warm roof all day long", first.text);
		// The short text is expected as the first 20 characters, "first message about ", followed
		// by "...".
		assertEquals("first message about ...", first.shortText);
		assertTrue(history.getLine(1).endsWith(": second"));
		history.keyPressed(history.getKeyCode(Canvas.FIRE));
		assertEquals(2, ((ListScreen) HistoryScreen.messageScreen).getSize());
		history.setCurrentIndex(0);
		history.keyPressed(history.getKeyCode(Canvas.FIRE));
		// One line of the message screen is left out of this count. The remaining lines are the
		// text, which must wrap to more than one and fewer than 13.
		int rows = ((ListScreen) HistoryScreen.messageScreen).getSize() - 1;
		assertTrue(rows > 1 && rows < 13);
		assertEquals("first message about cats ", ((ListScreen) HistoryScreen.messageScreen).getLine(1).substring(0, 25));
		history.setCurrentIndex(1);

		// Upper-case "CATS" is found in the lower-case record 0 when searching from record 1 with
		// the last argument true.
		HistoryStore.find("h@mail.ru", "CATS", false, true);
		assertEquals(0, history.currentIndex);
		HistoryStore.find("h@mail.ru", "second", false, false);
		assertEquals(1, history.currentIndex);
		Emulator.waitFor(() -> Midlet.getDisplay().getCurrent() == history);
		Thread.sleep(200);
		HistoryStore.find("h@mail.ru", "cats", false, false);
		// Searching "cats" from record 1 with the last argument false leaves the cursor where it
		// was and shows an Alert.
		assertEquals(1, history.currentIndex);
		Emulator.waitFor(() -> Midlet.getDisplay().getCurrent() instanceof Alert);

		HistoryStore.showScreen("other@mail.ru", "Other");
		assertEquals("kept elsewhere", HistoryStore.getCachedRecord("other@mail.ru", 0).text);
		// from h's own history, on the event thread that paints it, as the command would run
		HistoryStore.showScreen("h@mail.ru", "Эйч");
		boolean[] cleared = {false};
		Midlet.getDisplay().callSerially(() -> {
			HistoryStore.clearOtherStores("h@mail.ru");
			cleared[0] = true;
		});
		Emulator.waitFor(() -> cleared[0]);
		String[] stores = MultiME.listRecordStores("test");
		assertTrue(Arrays.asList(stores).contains("histh@mail.ru"));
		assertFalse(Arrays.asList(stores).contains("histother@mail.ru"));
		HistoryStore.deleteStore("h@mail.ru");
		assertEquals(0, HistoryStore.getCount("h@mail.ru"));
	}

	@Test
	public void aFindPassesOverARecordItCannotRead() throws Exception {
		HistoryStore.deleteStore("b@mail.ru");
		HistoryStore.saveRecord("b@mail.ru", "dogs", (byte) 1, "B", 0);
		HistoryStore.getCount("b@mail.ru");
		// A one-byte record is added straight to the store that getStore returns after the count
		// of b's history, placing it between the two saved records.
		HistoryStore.getStore().addRecord(new byte[] {1}, 0, 1);
		HistoryStore.saveRecord("b@mail.ru", "cats", (byte) 1, "B", 0);
		HistoryStore.showScreen("b@mail.ru", "B");
		Emulator.waitFor(() -> Midlet.getDisplay().getCurrent() instanceof HistoryScreen);
		HistoryScreen history = (HistoryScreen) Midlet.getDisplay().getCurrent();
		HistoryStore.find("b@mail.ru", "dogs", false, true);
		// The find from the cursor reaches "dogs" at index 0 past the one-byte record, so the
		// unreadable record does not end the search.
		assertEquals(0, history.currentIndex);
		HistoryStore.deleteStore("b@mail.ru");
	}
}
