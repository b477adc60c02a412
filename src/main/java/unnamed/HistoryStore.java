/*
 * Keeps per-contact message history in record stores named "hist" plus the nick. At most one store
 * is held open at a time, through the static store and currentName, along with a Hashtable cache
 * of decoded records from that store. saveRecord appends records made of a type byte and three UTF
 * strings (sender, text, formatted date), which readRecord and getCachedRecord decode by
 * zero-based index. openStore switches the open store and empties the cache. showScreen builds one
 * shared HistoryScreen, and find moves its selection to a matching record.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordStore;

import jimm.Jimm;

import multime.MultiME;

public final class HistoryStore {
	private static RecordStore store; // Storage with history
	private static HistoryScreen screen; // History screen
	private static String currentName; // Nick of the opened store
	private static Hashtable cache; // Cache

	static {
		MultiME.classLoaded("eh");
		currentName = new String();
	}

	public HistoryStore() { 
		try {  
			MultiME.deleteRecordStore("k5", "eh");
		} catch (Exception e) {}
	}

	/**
	 * Failures while opening or writing are swallowed, so a message that cannot be stored is
	 * dropped and only the screen update below runs.
	 */
	public static synchronized void saveRecord(final String nick, 
                                  final String msg, final byte typeMessage,
                                  final String from, final long date) {
		// Measured before the record is added: the view follows new messages only if the list was
		// empty or its last row was selected.
		boolean isEnd = screen != null && (screen.getSize() == 0
			|| screen.currentIndex
				 == screen.getSize() - 1);
		// When this nick's store is already the open one, the shared handle is reused instead of
		// opening a second one.
		boolean isReopen = currentName.equals(nick);
		RecordStore store = null;

		try {
			store = isReopen ? HistoryStore.store
                        : MultiME.openRecordStore(storeName(nick), true, "eh");
		
			final ByteArrayOutputStream baos = new 
                                                  ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
                       dos.writeUTF(from);
			dos.writeUTF(msg);
			dos.writeUTF(Utils.formatDate(false, date));
			final byte[] buf = baos.toByteArray();
			final byte[] outbuf = new byte[buf.length + 1];
			Utils.writeLong(outbuf, 0, store.getNextRecordID());
			// The first byte holds the message type, returned by readRecord as hr.type, and the
			// UTF strings follow from offset 1.
			outbuf[0] = typeMessage;
			System.arraycopy(buf, 0, outbuf, 1, buf.length);
			store.addRecord(outbuf, 0, outbuf.length);
			// Only a store opened just for this call is closed, and the shared open store stays
			// open.
			if (!isReopen && store != null) store.closeRecordStore();
		} catch (Exception e) {}
		
		if (screen != null && HistoryScreen.getCurrentNick().equals(nick)) {
			screen.repaint();
			if (isEnd) {
				screen.setCurrentIndex(screen.getSize() - 1);
			}
		}
	}
	
	public static RecordStore getStore() {
		return store;
	}

	private static String storeName(String nick) {
		return new StringBuffer().append("hist").append(nick).toString();
	}
	
	/**
	 * Does nothing if this nick's store is already open. The previous store is closed first. If
	 * opening fails, store is null and currentName is cleared, so the next call tries again.
	 */
	private static void openStore(final String nick) {
	if (currentName.equals(nick)) return;

	try {
	if (store != null) { 
		store.closeRecordStore();
		store = null;
		System.gc();
	}
		store = MultiME.openRecordStore(storeName(nick), true, "eh");
	} catch (Exception e) { store = null; currentName = new String(); return; }
		
		currentName = nick; 
	// Init cache if null, else drop the records of the store before
	if (cache == null) cache = new Hashtable(); else cache.clear();
	}

	public static int getCount(String nick) {
		int count = 0;
		openStore(nick);
		try {
			count = store.getNumRecords();
		} catch (Exception e) {}
    		return count;
	 }

	 public static synchronized HistoryRecord readRecord(final String nick, 
                                                              final int id) {

		openStore(nick);
		final HistoryRecord hr = new HistoryRecord();
	
		try {
			// RMS record IDs start at 1, so index 0 reads record 1, and indexes match
			// getNumRecords only while the IDs have no gaps.
			final byte[] buf = store.getRecord(id + 1);
			hr.type = buf[0];
			final ByteArrayInputStream bais =
              new  ByteArrayInputStream(buf, 1, buf.length - 1);
                        final DataInputStream dis = new
                                       DataInputStream(bais);
			hr.from = dis.readUTF();
			hr.text = dis.readUTF();
			hr.date = dis.readUTF();
			if (Utils.findLinks(hr.text) == null) hr.hasLinks = false;
			else hr.hasLinks = true;
		} catch (Exception e) {
			hr.from = "M0";
			hr.date = "M0";
			hr.text = "M0";
			hr.hasLinks = false;
			return null;
		}
		return hr;
    	}

	public static HistoryRecord getCachedRecord(final String nick, 
                                                          final int id) { 

		HistoryRecord hr;

		// Entries are keyed by index alone, and openStore empties them whenever it switches to
		// another nick.
		if ((hr = (HistoryRecord) cache.get(new Integer(id))) != null) return hr;

		if ((hr = readRecord(nick, id)) == null) return null;

		// A 25-character text becomes its first 20 characters plus "...", 23 in all, while texts
		// of 20 characters or fewer stay whole; line breaks then become spaces.
		hr.shortText = hr.text.length() > 20 ? new StringBuffer().append(
			hr.text.substring(0, 20)).append("...").toString() : hr.text;
			
		hr.shortText = hr.shortText.replace('\n', ' ');
		hr.shortText = hr.shortText.replace('\r', ' ');
		cache.put(new Integer(id), hr);
		return hr;
	}
	
	public static void showScreen(String name, String alias) {
		if (screen == null) {
			final String title = Strings.getString("k5");
			screen = new HistoryScreen();
			screen.setCaption(title);
		}
		HistoryScreen.setCurrentContact(name, alias);
		screen.lock();
		// Selects the newest message if there is one, between lock and unlock.
		if (screen.getSize() != 0) screen.setCurrentIndex(screen.getSize() - 1);
		screen.unlock();
		Jimm.display.setCurrent(screen);
	}

	public static synchronized void deleteStore(String nick) {
	try {
		// The store is opened and then closed so the handle is released before deletion, as an RMS
		// store cannot be deleted while open.
		openStore(nick); 
		store.closeRecordStore();
		store = null;
		System.gc();
		MultiME.deleteRecordStore(storeName(nick), "eh");
		if (cache != null) cache.clear();
		currentName = new String();
	} catch (Exception e) {}
	}

	/**
	 * The open store is left open, but with currentName cleared the next openStore closes it and
	 * opens the requested one.
	 */
	public static void reset() {
		if (cache != null) {
			cache.clear();
			cache = null;
		}
		screen = null;
		currentName = new String();
	}
	public static void refreshScreens() {
		if (HistoryStore.screen != null) {
			ScreenManager.update(HistoryStore.screen);
			if (HistoryScreen.messageScreen != null) {
				ScreenManager.update((ListScreen) HistoryScreen.messageScreen);
			}
		}
	}

	private static synchronized boolean search(final String nick, final String text, 
                                final boolean isCaseSensitive, final boolean up_down) {
		// The search starts at the selected row itself, so a match there leaves the selection
		// unchanged; up_down true walks toward index 0.
		int indx = screen.currentIndex;
		if (indx < 0 || indx >= screen.getSize()) {
			return false; 
		}

		String normText = text;

		if (!isCaseSensitive) normText = normText.toLowerCase();
		int count = getCount(nick);
		while (indx >= 0 && indx < count) {
			HistoryRecord feRec = readRecord(nick, indx);		
			// Unreadable records are searched as empty text, and without case sensitivity both
			// texts are lowercased.
			String feText = feRec == null ? "" : isCaseSensitive ? feRec.text : feRec.text.toLowerCase();
                        if (feText.indexOf(normText) != -1) {
				screen.setCurrentIndex(indx);
				Jimm.display.setCurrent(screen);
				return true;
			}
	
			if (up_down) --indx; else ++indx; 
		}

		return false;
	}

	public static void find(final String nick, final String text,
                                final boolean isCaseSensitive, final boolean up_down) {
		if (screen == null) return;
			
		if (search(nick, text, isCaseSensitive, up_down)) return;
			
		// With FOREVER the alert stays until the user dismisses it, and then the history screen
		// returns.
		Alert alert = new Alert(
				Strings.getString("61"),
     new StringBuffer().append(text).append("\n").append(
					Strings.getString("l5")).toString(),
				null, AlertType.INFO); 
	alert.setTimeout(Alert.FOREVER);
		Jimm.display.setCurrent(alert, screen);
	}

	public static synchronized void clearOtherStores(final String exceptName) {
		String[] names;
		String name;
		String except =  exceptName == null ? null : storeName(exceptName);

		
		try {
			// The open store is closed first so it can be deleted too.
			if (store != null) {
				 store.closeRecordStore();
                                store = null;
                                System.gc();
                                currentName = new String();
			}
			names = MultiME.listRecordStores("eh");
			for (int i = 0; i < names.length; i++) {
				name = names[i];
				// This tests containment, not a prefix, and a null exceptName excludes nothing.
				if (name.indexOf("hist") != -1) {
					if (except == null || !except.equals(name)) 
							MultiME.deleteRecordStore(name, "eh");
				}
			}
		} catch (Exception e) {}
	}
	public static void staticClinitSuperClone() {
	 MultiME.classLoaded("eh");
         currentName = new String(); 
	}
	 /**
	  * currentName becomes null, so staticClinitSuperClone must run before methods that call
	  * currentName.equals.
	  */
	 public static void staticSuperCleaningRoutine() {
		  store = null; screen = null; currentName = null; cache = null;
	 }
}
