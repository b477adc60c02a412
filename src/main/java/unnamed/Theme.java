package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Fonts, the screen width that text wraps to, and the sprite of a contact's status.
 */
public final class Theme {
	public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font highlightFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private static int width;

	private Theme() {
	}

	/** Takes the width of the main screen the first time it is needed. */
	public static void ensureLoaded() {
		if (width == 0) {
			width = MainScreen.getInstance().getWidth();
		}
	}

	public static int screenWidth() {
		return width;
	}

	/**
	 * Sprite of a status: 0 offline, 1 online, 2 away, 3 invisible (the 0x80000000 flag), 4 any
	 * other status.
	 */
	public static int statusIcon(int status, String statusText) {
		if ((status & 0x80000000) != 0) {
			return 3;
		}
		return status >= 0 && status <= 2 ? status : 4;
	}
}
