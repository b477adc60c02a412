/*
 * Checks that DataTable values survive a reload, Codec's packing, phone, age and smiley helpers,
 * and how contact rows and messages render with icons.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TableTest {
	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
	}

	@Test
	public void theTableLoadsAndAValueSetSurvivesAReload() throws Exception {
		assertEquals("Поиск", DataTable.getString(448));
		// Settings reaches the same stored values under other numbers: its text 300 is the very
		// String DataTable holds at 448, and its number 331 is read back as setting 16.
		assertSame(DataTable.getString(448), Settings.getText(300));
		String login = DataTable.getString(133);
		DataTable.setString(133, "someone@mail.ru");
		Settings.setNumber(331, 33);
		// A value put with putString is gone after load, while those set with setString and
		// setNumber stay.
		DataTable.putString(148, "a passing error");
		DataTable.load();
		assertEquals("someone@mail.ru", LoginManager.getCurrentLogin());
		assertEquals(33, Settings.getInt(16));
		assertEquals("", DataTable.getString(148));
		DataTable.setString(133, login);
		DataTable.setInt(16, -1);
	}

	@Test
	public void packedFieldsAndCharactersRoundTrip() throws Exception {
		String[] fields = {"Ваня", "Добавь меня, ёлка!"};
		RecordWriter writer = new RecordWriter();
		writer.writeStrings(fields);
		String packed = new MessageReader(writer.toBytes()).readString();
		assertArrayEquals(fields, Codec.splitFields(Codec.decodeBase64(packed)));
		// Text that is not packed fields gives null rather than an array.
		assertNull(Codec.splitFields(Codec.decodeBase64("no fields here")));
		assertEquals('Ё', Codec.decodeChar(Codec.encodeChar('Ё')));
		// Each Cyrillic letter becomes one escaped byte, not a UTF-8 pair, and the space %20.
		assertEquals("%D0%EE%20x", Codec.urlEncode("Ро x"));
	}

	@Test
	public void phonesAgesAndSmileys() {
		assertArrayEquals(new String[] {"79001234567", "89005554433"}, Codec.splitPhones("79001234567, 89005554433"));
		// Null and empty entries are left out of the joined list.
		assertEquals("7900,8900", Codec.joinPhones(new String[] {"7900", null, "", "8900"}));
		assertTrue(Codec.isPhoneNumber("+7 (900) 123-45-67"));
		assertFalse(Codec.isPhoneNumber("Иван 8900"));
		assertFalse(Codec.isPhoneNumber("()"));
		assertEquals("79001234567", Codec.normalizePhone("+7 (900) 123-45-67"));
		int midJune2020 = 1592222400;
		// The two birthdays, one day apart, fall on either side of the given time: the one already
		// passed gives 30, the next day's 29, and none gives ?.
		assertEquals("29", Codec.computeAge(midJune2020, "1990-06-16"));
		assertEquals("30", Codec.computeAge(midJune2020, "1990-06-15"));
		assertEquals("?", Codec.computeAge(midJune2020, null));
		// Position 3 is where :-) starts and gives 0; the space before it gives -1.
		assertEquals(0, Codec.findSmileyAt("ok :-) x", 3));
		assertEquals(-1, Codec.findSmileyAt("ok :-) x", 2));
	}

	@Test
	public void rowsAndMessagesDrawWithIconsAndSmileys() throws Exception {
		assertEquals(16, PartImageCache.getInstance().getPartWidth(221 + 59));
		RosterContact.storePrefix = "table";
		RosterContact contact = new RosterContact(0, 0, 0, "row@mail.ru", "Ряд", 0, 1, "79001234567", true, false);
		assertEquals("[1]Ряд [33]", Emulator.text(contact.view));
		assertTrue(Emulator.text(contact.history.addMessage(2, 0, "hi :) there", false)).endsWith("hi [46] there "));
		DataTable.setBoolean(69, false);
		// With entry 69 off the smiley stays as text.
		assertTrue(Emulator.text(contact.history.addMessage(2, 0, "hi :) there", false)).endsWith("hi :) there "));
		DataTable.setBoolean(69, true);
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(176, 100);
		// Painting is only checked not to throw.
		contact.history.addMessage(2, 0, "hi :) there", false).paint(image.getGraphics(), 0, 0, true, true);
	}
}
