/*
 * Keeps login profiles as an ordered Vector of nicks and a nick-to-password KeyIndex, persisted in
 * a RecordRingBuffer "Logins" of size 10 where each record holds a nick and then its password.
 * replace and remove act on the nick in DataTable string 134, and the current login is DataTable
 * string 133. Every change rewrites all records through save.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import multime.MultiME;

public final class LoginManager {
	private Vector nicks; // Nicks collection
	private KeyIndex profiles; // (nick->pass) map
	private static RecordRingBuffer store = null; // Profiles storage

	static {
		MultiME.classLoaded("g");
	}

	public LoginManager() {
		this.nicks = new Vector(1);
		this.profiles = new KeyIndex();
  		store = new RecordRingBuffer("Logins", 10);

 		byte[][] records = store.takeRecords();
		if (records != null) {
			String nick = null;
                       for (int i = 0; i < records.length; i++) {
				MessageReader reader = new MessageReader(records[i]);
				try {
					nick = reader.readString();
					// save is false so loading does not rewrite the records, and a record that
					// fails to read is skipped.
					add(nick, reader.readString(), false);
				} catch (IOException e) {}
				reader.close();
			}
			// With exactly one record, its nick becomes the current login, or null if it failed to
			// read.
			if (records.length == 1) {
				setCurrentLogin(nick);
			}
		}
	}
	
	public final boolean add(String nick, String password, boolean save) {
		nicks.addElement(nick);
		profiles.put(nick, password);
		if (save) return save();
		return true;
	}
	public final boolean replace(String newNick, String newPassword) {
		final String old = DataTable.getString(134);
		// The nick in string 134 must be present, otherwise idx is -1 and setElementAt throws.
		final int idx = nicks.indexOf(old);
               String lc = getCurrentLogin();
		nicks.setElementAt(newNick,idx);
		profiles.remove(old);
		profiles.put(newNick, newPassword);
		if (old.equals(lc)) setCurrentLogin(newNick); 
                return save();
	}
	public final boolean remove() {
		String n = DataTable.getString(134);
		int idx = nicks.indexOf(n);
		nicks.removeElementAt(idx);
		profiles.remove(n);
		String lc;
		if ((lc = getCurrentLogin()) != null && lc.equals(n)) setCurrentLogin(null);
		return save();
	}
	
	public final boolean exists(String name) {
		return profiles.get(name) != null;
	}
 	public final String[] getNames() {
		final int num = getCount();
                String[] names = new String[num];
		for (int i = 0; i < num; ++i) names[i] = (String) nicks.elementAt(i);
		return names;
	}
	public final String getPassword(String n) {
		return (String) profiles.get(n);
	}
	public static void setCurrentLogin(String nick) {	
		DataTable.setString(133, nick);
		// A null nick clears the current login and sets flag 162 to false.
		DataTable.setBoolean(162, nick != null);
		RosterContact.storePrefix = nick;
	}
	public static String getCurrentLogin() {
		return DataTable.getString(133);
	}	
	public final int getCount() { return nicks.size(); }
	private boolean save() {
		int i;
		boolean ok = false;
		String[] names;

		// Records are rewritten in nicks order, and the result is that of the last addRecord, so
		// an empty list returns false.
		store.deleteStore();
		names = getNames();
	 	for ( i = 0; i < names.length; ++i) {
			final RecordWriter writer = new RecordWriter();
	 	 	writer.writeString(names[i]);
			writer.writeString(getPassword(names[i]));
			ok = store.addRecord(writer.toBytes());
			writer.close();
		}
		return ok;
	}
	public static void staticClinitSuperClone() {
 		MultiME.classLoaded("g");
		store = null;
	}
	public static void staticSuperCleaningRoutine() {
 		store = null;
	}
}
