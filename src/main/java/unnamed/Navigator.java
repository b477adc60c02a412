package unnamed;

import java.util.Vector;

/**
 * The contacts of the logged-in user, kept sorted by RosterContact.compareWith with their groups first.
 * Messages reach a contact through accept.
 */
public final class Navigator {
	private Vector contacts = new Vector();

	/** Order of groups: the user's own groups by number, then phone contacts, unauthorised, hidden. */
	public final int rank(int kind) {
		return kind == 103 ? 100 : kind;
	}

	public final boolean isActive() {
		return contacts.size() > 0;
	}

	/** The contact whose row is selected on the current screen, or null. */
	public final RosterContact getSelectedContact() {
		return find(MainScreen.getInstance().getSelectedKey());
	}

	/**
	 * Hands the message to its contact, found by address or by one of its phones, and keeps texts
	 * (not typing, alarms or authorisation requests) in the history store. False when no contact has that address. refresh redraws the
	 * contact list, which sorts it.
	 */
	public final boolean accept(Message message, boolean refresh) {
		RosterContact contact = find(message.address);
		if (contact == null) {
			return false;
		}
		contact.addMessage(2, message);
		if ((message.flags & 0x4408) == 0) {
			HistoryStore.saveRecord(contact.getDisplayName(), message.text, (byte) 2, contact.displayName, System.currentTimeMillis());
		}
		if (refresh) {
			MainScreen.getInstance().openScreen(152);
		}
		return true;
	}

	/** The contact with this address, a phone contact of this name, or one holding this phone. */
	public final synchronized RosterContact find(String key) {
		for (int i = 0; key != null && i < contacts.size(); i++) {
			RosterContact contact = (RosterContact) contacts.elementAt(i);
			if (key.equals(contact.getDisplayName())) {
				return contact;
			}
			String[] phones = Codec.splitPhones(contact.phones);
			for (int j = 0; j < phones.length; j++) {
				if (key.equals(phones[j])) {
					return contact;
				}
			}
		}
		return null;
	}

	public final synchronized void setContacts(Vector contacts) {
		this.contacts = contacts;
		sort();
	}

	public final synchronized void add(RosterContact contact) {
		contacts.addElement(contact);
		sort();
	}

	public final synchronized void sort() {
		for (int i = 1; i < contacts.size(); i++) {
			RosterContact contact = (RosterContact) contacts.elementAt(i);
			int j = i;
			while (j > 0 && contact.compareWith((RosterContact) contacts.elementAt(j - 1), this, true) < 0) {
				j--;
			}
			contacts.removeElementAt(i);
			contacts.insertElementAt(contact, j);
		}
	}

	/** A copy, so that callers can walk it while messages arrive. */
	public final synchronized Vector getContacts() {
		return (Vector) contacts.clone();
	}

	public final synchronized Vector getPhoneContacts() {
		Vector phones = new Vector();
		for (int i = 0; i < contacts.size(); i++) {
			if (((RosterContact) contacts.elementAt(i)).isPhoneContact()) {
				phones.addElement(contacts.elementAt(i));
			}
		}
		return phones;
	}
}
