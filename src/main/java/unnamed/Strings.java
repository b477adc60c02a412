package unnamed;

/**
 * Texts of the history screens, which the code names by hidden keys. No text ships for them, so a
 * key is shown as it is.
 */
public final class Strings {
	private Strings() {
	}

	public static String getString(String key) {
		return key;
	}
}
