/*
 * Stand-in for the JSR-75 PIM API (javax.microedition.pim), which MicroEmulator does not provide and
 * no registry serves: the phone book's one contact list, kept in memory. It supports the formatted
 * name, the name array (family and given name) and phone numbers.
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

public final class ContactList {
	private final Vector items = new Vector();

	ContactList() {
	}

	public Enumeration items() throws PIMException {
		return ((Vector) items.clone()).elements();
	}

	public boolean isSupportedField(int field) {
		return field == Contact.FORMATTED_NAME || field == Contact.NAME || field == Contact.TEL;
	}

	public int stringArraySize(int field) {
		return field == Contact.NAME ? 5 : 0;
	}

	public boolean isSupportedArrayElement(int field, int element) {
		return field == Contact.NAME && (element == Contact.NAME_FAMILY || element == Contact.NAME_GIVEN);
	}

	public Contact createContact() {
		return new Contact(this);
	}

	public void close() throws PIMException {
	}

	void commit(Contact contact) {
		if (!items.contains(contact)) {
			items.addElement(contact);
		}
	}
}
