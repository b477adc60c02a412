package jimm;

import javax.microedition.lcdui.Display;

/**
 * The history screens came from this suite's second MIDlet and show themselves through its display,
 * which the start sets.
 */
public final class Jimm {
	public static Display display;

	private Jimm() {
	}
}
