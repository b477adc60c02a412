package unnamed;

/**
 * The same table as DataTable, under the names the forms use: texts, numbers and flags of form
 * entries.
 */
public final class Settings extends DataTable {
	private Settings() {
	}

	public static String getText(int slot) {
		return getString(slot);
	}

	public static void setText(int slot, String text) {
		setString(slot, text);
	}

	public static int getNumber(int slot) {
		return getInt(slot);
	}

	public static void setNumber(int slot, int value) {
		setInt(slot, value);
	}

	public static boolean getBoolean(int slot) {
		return isEnabled(slot);
	}

	public static boolean isSet(int slot) {
		return isEnabled(slot);
	}
}
