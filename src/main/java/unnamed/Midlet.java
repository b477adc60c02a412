package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import jimm.Jimm;

/**
 * The start: reads the version and the update URL from the app properties (MIDlet-Version,
 * Update-URL), hands the display to the history screens and shows the main screen.
 */
public class Midlet extends MIDlet {
	public static String version;
	public static String verURL;
	private static Midlet instance;

	public Midlet() {
		instance = this;
	}

	public static Midlet getInstance() {
		return instance;
	}

	public static Display getDisplay() {
		return Display.getDisplay(instance);
	}

	protected void startApp() {
		if (Jimm.display == null) {
			version = getAppProperty("MIDlet-Version");
			verURL = getAppProperty("Update-URL");
			Jimm.display = getDisplay();
			MainScreen.getInstance().start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		TrafficCounter.getInstance().save();
	}
}
