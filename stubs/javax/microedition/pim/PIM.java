/*
 * Stand-in for the JSR-75 PIM API (javax.microedition.pim), which MicroEmulator does not provide and
 * no registry serves. It is a plain in-memory phone book with one contact list. A run fills it from
 * the file named by the system property pim.file, one contact a line: "Name;phone;phone". With the
 * property pim.access=denied every open is refused as a phone that asks the user would refuse it.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public final class PIM {
	public static final int CONTACT_LIST = 1;
	public static final int READ_ONLY = 1;
	public static final int WRITE_ONLY = 2;
	public static final int READ_WRITE = 3;

	private static PIM instance;
	private static String loadedFile;
	private final ContactList contacts = new ContactList();

	private PIM() {
	}

	/** A new phone book is read whenever pim.file names another file than the one loaded. */
	public static synchronized PIM getInstance() {
		String file = System.getProperty("pim.file", "");
		if (instance == null || !file.equals(loadedFile)) {
			instance = new PIM();
			loadedFile = file;
			if (file.length() > 0) {
				instance.load(file);
			}
		}
		return instance;
	}

	public ContactList openPIMList(int type, int mode) throws PIMException {
		if ("denied".equals(System.getProperty("pim.access"))) {
			throw new SecurityException("PIM access denied");
		}
		if (type != CONTACT_LIST) {
			throw new PIMException("Only the contact list is kept");
		}
		return contacts;
	}

	private void load(String file) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			for (String line; (line = in.readLine()) != null;) {
				String[] parts = line.split(";");
				if (parts.length < 2 || parts[0].trim().length() == 0) {
					continue;
				}
				Contact contact = contacts.createContact();
				contact.addString(Contact.FORMATTED_NAME, 0, parts[0].trim());
				for (int i = 1; i < parts.length; i++) {
					contact.addString(Contact.TEL, Contact.ATTR_MOBILE, parts[i].trim());
				}
				contact.commit();
			}
			in.close();
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot read the phone book " + file + ": " + e);
		}
	}
}
