package unnamed;

public final class TextUtil {
	private static final String LATIN = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String CYRILLIC = "\u0430\u0431\u0446\u0434\u0435\u0444\u0433\u0445\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u044f\u0440\u0441\u0442\u0443\u0432\u0448\u0445\u044b\u0437"
			+ "\u0410\u0411\u0426\u0414\u0415\u0424\u0413\u0425\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u042f\u0420\u0421\u0422\u0423\u0412\u0428\u0425\u042b\u0417";

	private TextUtil() {
	}

	/**
	 * Drops carriage returns and other control characters but line breaks and tabs. Null gives "".
	 */
	public static String filterText(String text) {
		StringBuffer sb = new StringBuffer();
		if (text != null) {
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c >= ' ' || c == '\n' || c == '\t') {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	public static String formatTime(long time) {
		return Utils.formatDate(true, time);
	}

	/**
	 * Transliterates the Latin letters typed into a field to Cyrillic ones, letter for letter, and
	 * keeps at most maxLength characters. Returns null when nothing changes.
	 */
	public static String convertInput(String text, int maxLength) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length() && i < maxLength; i++) {
			char c = text.charAt(i);
			int index = LATIN.indexOf(c);
			sb.append(index < 0 ? c : CYRILLIC.charAt(index));
		}
		String converted = sb.toString();
		return converted.equals(text) ? null : converted;
	}

	/**
	 * Position of the '@' that parts a user from the domain in an address, or -1.
	 */
	public static int indexOfSeparator(String address) {
		return address.indexOf('@');
	}
}
