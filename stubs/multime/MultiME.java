/*
 * Stand-in for the runtime of the multi-MIDlet tool (multime.MultiME), which is not served by any
 * registry. Only the members the MIDlet calls are here; each hands on to the MIDP API that
 * MicroEmulator provides. The tag argument names the calling class for the tool and is not needed
 * when one MIDlet runs alone.
 */
package multime;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MultiME {
	private MultiME() {
	}

	/** The tool counts class loads to reset statics between MIDlets; one MIDlet needs nothing. */
	public static void classLoaded(String tag) {
	}

	/** No other MIDlet shares the display, so no command is taken before the MIDlet's own listener. */
	public static boolean previewCommandAction(Object listener, Command command, Displayable displayable) {
		return false;
	}

	public static InputStream getResourceAsStream(Class owner, String name, String tag) {
		return owner.getResourceAsStream(name);
	}

	public static RecordStore openRecordStore(String name, boolean create, String tag) throws RecordStoreException {
		return RecordStore.openRecordStore(name, create);
	}

	public static void deleteRecordStore(String name, String tag) throws RecordStoreException {
		RecordStore.deleteRecordStore(name);
	}

	/** RecordStore answers null when there are no stores; callers here walk the array. */
	public static String[] listRecordStores(String tag) {
		String[] names = RecordStore.listRecordStores();
		return names == null ? new String[0] : names;
	}

	public static Image createImage(String name, String tag) throws IOException {
		return Image.createImage(name);
	}
}
