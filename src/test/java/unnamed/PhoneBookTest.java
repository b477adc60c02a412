/*
 * Exercises the phone book import and export against the in-memory PIM stub. Each test writes a
 * small book file, points pim.file at it and then drives ContactImporter, either through the app's
 * form or directly. The stub reads a new book only when pim.file changes, and pim.access=denied
 * makes every list open fail.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class PhoneBookTest {
	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
	}

	@After
	public void allowAccess() {
		// A refusal left set by one test would make every later open of the phone book fail.
		System.clearProperty("pim.access");
	}

	private static void phoneBook(String lines) throws Exception {
		// A new temp file gives pim.file a new name each call, which is what makes the PIM stub
		// drop the old book and read this one.
		File file = File.createTempFile("phonebook", ".txt");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(lines.getBytes("UTF-8"));
		out.close();
		System.setProperty("pim.file", file.getPath());
	}

	private static RosterContact phoneContact(String name, String phones) {
		return new RosterContact(0, new UserProfile(0, "phone", name, phones), true, false);
	}

	@Test
	public void anImportAddsTheNewContactsAndCountsADuplicateByItsEightOrSeven() throws Exception {
		// Бабушка's 8 900 765-43-21 normalises to 79007654321, which the roster already holds, so
		// of three entries two are added and one is a repeat; a leading 8 becomes 7 in the other
		// numbers too.
		phoneBook("Бабушка;8 900 765-43-21\nДядя Коля;+7 (911) 000-11-22;8 921 333-44-55\nСоседка;89035556677\n");
		MainScreen screen = MainScreen.getInstance();
		// The extra choice is switched to its second option before the form is built and back to
		// the first at the end, so later tests see the default.
		screen.addContact("Бабушка", "79007654321");
		((ChoiceGroup) MainController.extraItem).setSelectedIndex(1, true);
		MainController.getInstance().showForm(MainController.PHONE_FORM);
		Form form = (Form) FormBuilder.getInstance().getDisplayable();
		Emulator.waitFor(() -> Midlet.getDisplay().getCurrent() == form);
		screen.commandHandler.commandAction(screen.selectCommand, form);
		assertEquals("Просмотрено: 3, добавлено: 2, повторов: 1", screen.noteText);
		assertEquals("79110001122,79213334455", MainScreen.navigator.find("Дядя Коля").phones);
		assertNotNull(MainScreen.navigator.find("79035556677"));
		((ChoiceGroup) MainController.extraItem).setSelectedIndex(0, true);
	}

	@Test
	public void aContactWithOnlyAPhoneDoesNotStopTheScan() throws Exception {
		phoneBook("Бабушка;79007654321\n");
		Contact bare = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE).createContact();
		bare.addString(Contact.TEL, Contact.ATTR_MOBILE, "79001112233");
		bare.commit();
		ContactImporter importer = new ContactImporter();
		importer.collectNewContacts();
		// Result 0 means the scan went through, and stat 0 counts both entries, the named one from
		// the file and the nameless one.
		assertEquals(0, importer.result);
		assertEquals(2, importer.getStat(0));
	}

	@Test
	public void anExportWritesThePhoneContactsTheBookLacksWithPlusSeven() throws Exception {
		phoneBook("Бабушка;79007654321\n");
		Vector contacts = new Vector();
		contacts.addElement(phoneContact("Бабушка", "89007654321"));
		contacts.addElement(phoneContact("Внук", "79001112233,84951234567"));
		contacts.addElement(phoneContact("Без номера", ""));
		ContactImporter importer = new ContactImporter();
		importer.collectContacts();
		importer.prepareToSend(contacts);
		while (importer.createNextContact()) {
		}
		assertEquals(0, importer.result);
		// Only Внук is written: Бабушка's 89007654321 matches the book's 79007654321 and Без
		// номера has no phone; the test expects 2, 1 and 1 in stats 3 to 5.
		assertEquals(2, importer.getStat(3));
		assertEquals(1, importer.getStat(4));
		assertEquals(1, importer.getStat(5));
		Enumeration items = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY).items();
		// The first item is Бабушка from the file; the written contact follows it.
		items.nextElement();
		Contact written = (Contact) items.nextElement();
		assertEquals("Внук", written.getStringArray(Contact.NAME, 0)[1]);
		// Only the number starting with 7 gets a plus; 84951234567 is written unchanged.
		assertEquals("+79001112233", written.getString(Contact.TEL, 0));
		assertEquals("84951234567", written.getString(Contact.TEL, 1));
	}

	@Test
	public void aPhoneBookThatRefusesIsReported() throws Exception {
		phoneBook("Бабушка;79007654321\n");
		System.setProperty("pim.access", "denied");
		ContactImporter importer = new ContactImporter();
		importer.collectNewContacts();
		// The test expects result 1 when reading the book is refused and 2 when writing is.
		assertEquals(1, importer.result);
		importer.collectContacts();
		assertEquals(1, importer.result);
		Vector contacts = new Vector();
		contacts.addElement(phoneContact("Внук", "79001112233"));
		importer.prepareToSend(contacts);
		assertTrue(!importer.createNextContact());
		assertEquals(2, importer.result);
		MainScreen.getInstance().exportPhoneBook();
		assertEquals("Нет доступа к телефонной книге", MainScreen.getInstance().noteText);
	}
}
