/*
 * Moves contacts between the device's PIM address book and the app's roster in both directions.
 * For import, collectNewContacts reads device contacts that have phones and queues a UserProfile
 * for each new one, and sendNext hands them to the main screen one per call. For export,
 * prepareToSend queues roster contacts whose phones are new, and createNextContact writes one per
 * call into the device book. Both directions share two KeyIndex tables, names and phones, to spot
 * duplicates, so loadKnownPhones or collectContacts should fill them first. Progress counters are
 * read through getStat, and each operation leaves an outcome code in result.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

import multime.MultiME;

/**
 * Contact import/sync helper.
 */
public final class ContactImporter {
	/**
	 * Import queue of UserProfile objects, filled by collectNewContacts and drained by sendNext.
	 */
	private ObjectQueue pendingProfiles;
	/**
	 * Export queue of RosterContact objects, filled by prepareToSend and drained by
	 * createNextContact.
	 */
	private ObjectQueue pendingContacts;
	private int scannedCount;
	private int addedCount;
	private int duplicateCount;
	private int queuedCount;
	private int createdCount;
	private int skippedCount;
	/**
	 * Phone strings already seen, each stored under both its 7- and 8-prefixed forms by
	 * rememberPhones.
	 */
	private KeyIndex knownPhones;
	/**
	 * Keyed by each contact's name from readName, or by displayName for loaded contacts.
	 */
	private KeyIndex importedNames;
	/**
	 * Outcome code of the last operation, where 0 means success. The other codes depend on the
	 * method: a permission refusal gives 1 in the collect methods but 2 in createNextContact.
	 */
	public int result;
	public static int[] phoneAttributes;
	/**
	 * Static, so the write-only list opened by createNextContact stays open across calls and
	 * across instances until a failure closes it.
	 */
	private static ContactList contactList;

	static {
		MultiME.classLoaded("v");
		// Type attribute for each phone slot. createNextContact writes phone i with
		// phoneAttributes[i], so at most three phones are written.
		phoneAttributes = new int[]{Contact.ATTR_MOBILE, Contact.ATTR_WORK, Contact.ATTR_HOME};
		contactList = null;
	}

	public ContactImporter() {
		this.result = 0;
		this.scannedCount = 0;
		this.addedCount = 0;
		this.duplicateCount = 0;
		this.queuedCount = 0;
		this.createdCount = 0;
		this.skippedCount = 0;
		this.pendingProfiles = new ObjectQueue();
		this.pendingContacts = new ObjectQueue();
		this.knownPhones = new KeyIndex();
		this.importedNames = new KeyIndex();
	}

	/**
	 * Clears the profile side and both duplicate indexes. resetQueue does the same for the contact
	 * side.
	 */
	public final void resetAll() {
		this.pendingProfiles.clear();
		this.scannedCount = 0;
		this.duplicateCount = 0;
		this.knownPhones.clear();
		this.importedNames.clear();
	}

	public final void resetQueue() {
		this.pendingContacts.clear();
		this.queuedCount = 0;
		this.skippedCount = 0;
		this.knownPhones.clear();
		this.importedNames.clear();
	}

	/**
	 * Seeds both indexes from the roster without queuing anything, so a later collectNewContacts
	 * treats device contacts with these names or phones as duplicates.
	 */
	public final void loadKnownPhones(Vector contacts) {
		int size = contacts.size();
		for (int i = 0; i < size; i++) {
			RosterContact contact = (RosterContact) contacts.elementAt(i);
			this.importedNames.put(contact.displayName, contact.displayName);
			String[] phones = Codec.splitPhones(contact.phones);
			this.rememberPhones(phones);
		}
	}

	/**
	 * Seeds both indexes from the device book without queuing or counting, so a later
	 * prepareToSend skips roster contacts whose phones are already on the device. result is 5 when
	 * the needed fields are unsupported, 1 on permission refusal and 4 on any other exception.
	 */
	public final void collectContacts() {
		this.result = 0;
		
		try {
			PIM pim = PIM.getInstance();
			ContactList contactList = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
			
			if (!supportsPhones(contactList)) {
				this.result = 5;
				return;
			}
			
			Enumeration contacts = contactList.items();
			
			while (contacts.hasMoreElements()) {
				Contact contact = (Contact) contacts.nextElement();
				
				// Contacts with no phone are skipped and not counted.
				if (contact.countValues(Contact.TEL) > 0) {
					String name = readName(contact, contactList);
					String[] phones = readPhones(contact);
					this.importedNames.put(name, name);
					this.rememberPhones(phones);
				}
			}
			
			try {
				contactList.close();
			} catch (PIMException e) {
			}
			
			return;
		} catch (SecurityException e) {
			this.result = 1;
			return;
		} catch (Exception e) {
			this.result = 4;
			return;
		}
	}

	/**
	 * Queues a profile for each contact whose name and phones are all new. result is 3
	 * when fields are unsupported or on failure, and 1 when permission is refused.
	 */
	public final void collectNewContacts() {
		this.result = 0;
		
		try {
			PIM pim = PIM.getInstance();
			ContactList contactList = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
			
			if (!supportsPhones(contactList)) {
				this.result = 3;
				return;
			}
			
			Enumeration contacts = contactList.items();
			
			while (contacts.hasMoreElements()) {
				Contact contact = (Contact) contacts.nextElement();
				
				if (contact.countValues(Contact.TEL) > 0) {
					String name = readName(contact, contactList);
					String[] phones = readPhones(contact);
					
					// A contact is new only if its name is unseen and none of its phones is known.
					// Its phones are then remembered, so a second device entry with the same
					// number counts as a duplicate. Its name is not added to importedNames.
					if (this.importedNames.get(name) == null && !this.hasKnownPhone(phones)) {
						UserProfile profile = new UserProfile(0, "phone", name, Codec.joinPhones(phones));
						this.pendingProfiles.add(profile);
						this.rememberPhones(phones);
					} else {
						this.duplicateCount++;
					}
					
					this.scannedCount++;
				}
			}
			
			try {
				contactList.close();
			} catch (PIMException e) {
			}
			
			return;
		} catch (SecurityException e) {
			this.result = 1;
			return;
		} catch (Exception e) {
			this.result = 3;
			return;
		}
	}

	/**
	 * Counts a roster contact in queuedCount when any of its first three phones is nonempty,
	 * whether it is then skipped as known or queued. Contacts with no phone are neither counted
	 * nor queued, and names are not checked here.
	 */
	public final void prepareToSend(Vector contacts) {
		this.result = 0;
		int size = contacts.size();
		
		for (int i = 0; i < size; i++) {
			RosterContact contact = (RosterContact) contacts.elementAt(i);
			String[] phones = Codec.splitPhones(contact.phones);
			boolean hasPhone = false;
			
			for (int j = 0; j < 3 && j < phones.length; j++) {
				if (phones[j].length() > 0) {
					hasPhone = true;
				}
			}
			
			if (hasPhone) {
				if (this.hasKnownPhone(phones)) {
					this.skippedCount++;
				} else {
					this.rememberPhones(phones);
					this.pendingContacts.add(contact);
				}
				
				this.queuedCount++;
			}
		}
	}

	/**
	 * Passes one queued profile's nickname and phone to MainScreen.addContact. It returns false
	 * once the queue is empty, so callers can loop or pace the import one contact per call.
	 */
	public final boolean sendNext() {
		UserProfile profile = (UserProfile) this.pendingProfiles.poll();
		
		if (profile != null) {
			MainScreen mainScreen = MainScreen.getInstance();
			mainScreen.addContact(profile.nickname, profile.phone);
			this.addedCount++;
			return true;
		}
		
		return false;
	}

	/**
	 * Writes one queued roster contact to the device book and returns false on any failure. When
	 * the queue is empty, poll returns null, and reading its displayName throws
	 * NullPointerException, so the call returns false and leaves result unchanged.
	 */
	public final boolean createNextContact() {
		boolean success = true;
		
		try {
			RosterContact contact = (RosterContact) this.pendingContacts.poll();
			
			if (contactList == null) {
				contactList = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.WRITE_ONLY);
			}
			
			Contact pimContact = contactList.createContact();
			String name = contact.displayName;
			writeName(pimContact, contactList, name);
			String[] phones = Codec.splitPhones(contact.phones);
			StringBuffer buffer = new StringBuffer();
			
			for (int i = 0; i < 3 && i < phones.length; i++) {
				buffer.setLength(0);
				
				if (phones[i].length() > 0) {
					// An 11-digit number starting with 7 gets a leading plus: 79161234567 is
					// written as +79161234567. Numbers of any other shape are written unchanged.
					if (phones[i].charAt(0) == '7' && phones[i].length() == 11) {
						buffer.append('+');
					}
					
					buffer.append(phones[i]);
					// The slot index chooses the attribute: the first phone is mobile, the second
					// work and the third home.
					pimContact.addString(Contact.TEL, phoneAttributes[i], buffer.toString());
				}
			}
			
			pimContact.commit();
			this.createdCount++;
			this.result = 0;
		} catch (SecurityException e) {
			this.result = 2;
			success = false;
		} catch (NullPointerException e) {
			success = false;
		} catch (Exception e) {
			this.result = 4;
			success = false;
		}
		
		try {
			// The list is closed only on failure; after a success it stays open for the next call.
			if (!success && contactList != null) {
				contactList.close();
				// a closed list must be reopened on the next call
				contactList = null;
			}
		} catch (PIMException e) {
		}
		
		return success;
	}

	/**
	 * Maps 0 to scanned, 1 to added, 2 to duplicates, 3 to queued, 4 to created and 5 to skipped,
	 * and returns 0 for any other code. resetAll zeroes scanned and duplicates, resetQueue zeroes
	 * queued and skipped, and no method shown resets added or created.
	 */
	public final int getStat(int statType) {
		if (statType == 0) {
			return this.scannedCount;
		}
		
		if (statType == 1) {
			return this.addedCount;
		}
		
		if (statType == 2) {
			return this.duplicateCount;
		}
		
		if (statType == 3) {
			return this.queuedCount;
		}
		
		if (statType == 4) {
			return this.createdCount;
		}
		
		if (statType == 5) {
			return this.skippedCount;
		}
		
		return 0;
	}

	private boolean hasKnownPhone(String[] phones) {
		for (int i = 0; i < phones.length; i++) {
			String phone = phones[i];
			
			// Null slots come from readPhones leaving unused entries empty, and empty strings are
			// ignored.
			if (phone != null && phone.length() > 0 && this.isKnown(phone)) {
				return true;
			}
		}
		
		return false;
	}

	private void rememberPhones(String[] phones) {
		for (int i = 0; i < phones.length; i++) {
			String phone = phones[i];
			
			if (phone != null && phone.length() > 0) {
				this.knownPhones.put(phone, phone);
				
				// Each number is stored under both prefixes so that either spelling matches later:
				// 89161234567 also stores 79161234567, and a number starting with 7 also stores
				// its 8 form.
				if (phone.startsWith("8")) {
					this.knownPhones.put("7" + phone.substring(1), phone);
				}
				
				if (phone.startsWith("7")) {
					this.knownPhones.put("8" + phone.substring(1), phone);
				}
			}
		}
	}

	private boolean isKnown(String phone) {
		return this.knownPhones.get(phone) != null;
	}

	/**
	 * The list must support phones and at least one of the three name fields that readName and
	 * writeName use.
	 */
	private static boolean supportsPhones(ContactList contactList) {
		return contactList.isSupportedField(Contact.TEL) && 
			(contactList.isSupportedField(Contact.NAME) || 
			contactList.isSupportedField(Contact.NICKNAME) || 
			contactList.isSupportedField(Contact.FORMATTED_NAME));
	}

	/**
	 * Tries FORMATTED_NAME, then NICKNAME, then the parts of the NAME array joined by spaces,
	 * stopping at the first nonempty value. The result is normalized only when Codec accepts it as a phone number.
	 */
	private static String readName(Contact contact, ContactList contactList) {
		String name = "";
		
		try {
			if (contactList.isSupportedField(Contact.FORMATTED_NAME)) {
				name = contact.getString(Contact.FORMATTED_NAME, 0);
			}
		} catch (IndexOutOfBoundsException e) {
			name = "";
		}
		
		try {
			if (name.length() == 0 && contactList.isSupportedField(Contact.NICKNAME)) {
				name = contact.getString(Contact.NICKNAME, 0);
			}
		} catch (IndexOutOfBoundsException e) {
			name = "";
		}
		
		if (contactList.isSupportedField(Contact.NAME) && name.length() == 0 && contact.countValues(Contact.NAME) > 0) {
			StringBuffer buffer = new StringBuffer();
			String[] nameArray = contact.getStringArray(Contact.NAME, 0);
			
			for (int i = 0; i < nameArray.length; i++) {
				if (nameArray[i] != null && nameArray[i].length() > 0) {
					if (buffer.length() > 0) {
						buffer.append(" ");
					}
					
					buffer.append(nameArray[i]);
				}
			}
			
			name = buffer.toString();
		}
		
		// Phone-like names are normalized so they match the same name read from another source.
		if (name.length() > 0 && Codec.isPhoneNumber(name)) {
			name = Codec.normalizePhone(name);
		}
		
		return name;
	}

	/**
	 * Returns exactly three slots holding up to the first three nonempty normalized numbers in
	 * order. Unused slots stay null, and numbers past the third are ignored.
	 */
	private String[] readPhones(Contact contact) {
		String[] phones = new String[3];
		int count = contact.countValues(Contact.TEL);
		int phoneIndex = 0;
		
		for (int i = 0; i < count && phoneIndex < 3; i++) {
			String phone = normalizeDigits(contact.getString(Contact.TEL, i));
			
			if (phone != null && phone.length() > 0) {
				phones[phoneIndex++] = phone;
			}
		}
		
		return phones;
	}

	/**
	 * Keeps only the digits and turns a leading 8 into 7, so "8 (916) 123-45-67" becomes
	 * 79161234567. An 8 anywhere later in the number is kept.
	 */
	private static String normalizeDigits(String phone) {
		StringBuffer buffer = new StringBuffer();
		int length = phone.length();
		
		for (int i = 0; i < length; i++) {
			char chr = phone.charAt(i);
			
			if (chr >= '0' && chr <= '9') {
				if (chr == '8' && buffer.length() == 0) {
					chr = '7';
				}
				
				buffer.append(chr);
			}
		}
		
		return buffer.toString();
	}

	/**
	 * Writes to the first supported field among NAME, NICKNAME and FORMATTED_NAME. In the NAME array
	 * the given name is preferred, then the family name, then the other name.
	 */
	private static void writeName(Contact contact, ContactList contactList, String name) {
		if (contactList.isSupportedField(Contact.NAME)) {
			// Elements that are not set stay null. If none of the three name elements is
			// supported, an all-null array is still added.
			String[] nameArray = new String[contactList.stringArraySize(Contact.NAME)];
			
			if (contactList.isSupportedArrayElement(Contact.NAME, Contact.NAME_GIVEN)) {
				nameArray[Contact.NAME_GIVEN] = name;
			} else if (contactList.isSupportedArrayElement(Contact.NAME, Contact.NAME_FAMILY)) {
				nameArray[Contact.NAME_FAMILY] = name;
			} else if (contactList.isSupportedArrayElement(Contact.NAME, Contact.NAME_OTHER)) {
				nameArray[Contact.NAME_OTHER] = name;
			}
			
			contact.addStringArray(Contact.NAME, 0, nameArray);
			return;
		}
		
		if (contactList.isSupportedField(Contact.NICKNAME)) {
			contact.addString(Contact.NICKNAME, 0, name);
			return;
		}
		
		if (contactList.isSupportedField(Contact.FORMATTED_NAME)) {
			contact.addString(Contact.FORMATTED_NAME, 0, name);
		}
	}

	/**
	 * Repeats the static initializer so the class state can be rebuilt after
	 * staticSuperCleaningRoutine clears it.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("v");
		phoneAttributes = new int[]{Contact.ATTR_MOBILE, Contact.ATTR_WORK, Contact.ATTR_HOME};
		contactList = null;
	}

	public static void staticSuperCleaningRoutine() {
		phoneAttributes = null;
		contactList = null;
	}
}
