package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public final class Utils {
	private Utils() {
	}

	/**
	 * "dd.MM.yyyy HH:mm", or only "HH:mm" when timeOnly is true.
	 */
	public static String formatDate(boolean timeOnly, long date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(date));
		StringBuffer sb = new StringBuffer();
		if (!timeOnly) {
			sb.append(twoDigits(calendar.get(Calendar.DAY_OF_MONTH))).append('.');
			sb.append(twoDigits(calendar.get(Calendar.MONTH) + 1)).append('.');
			sb.append(calendar.get(Calendar.YEAR)).append(' ');
		}
		sb.append(twoDigits(calendar.get(Calendar.HOUR_OF_DAY))).append(':');
		sb.append(twoDigits(calendar.get(Calendar.MINUTE)));
		return sb.toString();
	}

	private static String twoDigits(int value) {
		return value < 10 ? "0" + value : Integer.toString(value);
	}

	/**
	 * Writes the long as 8 bytes, high byte first.
	 */
	public static void writeLong(byte[] buf, int offset, long value) {
		for (int i = 7; i >= 0; i--) {
			buf[offset + i] = (byte) value;
			value >>= 8;
		}
	}

	/**
	 * The words of text that start with "http://", "https://" or "www.", or null when there are
	 * none.
	 */
	public static Vector findLinks(String text) {
		Vector links = null;
		int start = 0;
		int length = text.length();
		while (start < length) {
			int end = start;
			while (end < length && text.charAt(end) > ' ') {
				end++;
			}
			String word = text.substring(start, end);
			if (word.startsWith("http://") || word.startsWith("https://") || word.startsWith("www.")) {
				if (links == null) {
					links = new Vector();
				}
				links.addElement(word);
			}
			start = end + 1;
		}
		return links;
	}
}
