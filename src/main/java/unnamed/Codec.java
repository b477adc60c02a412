package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * The protocol's text rules. Characters go over the wire as one byte each in the Windows-1251
 * layout (Latin as is, Cyrillic from 0xC0, Ё and ё at 0xA8 and 0xB8). Packed field lists travel as
 * Base64 text: RecordWriter.writeStrings writes them and splitFields(decodeBase64(...)) reads them back.
 */
public final class Codec {
	private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	private Codec() {
	}

	public static byte encodeChar(char c) {
		if (c < 0x80) {
			return (byte) c;
		}
		if (c >= '\u0410' && c <= '\u044f') {
			return (byte) (c - 0x410 + 0xC0);
		}
		if (c == '\u0401') {
			return (byte) 0xA8;
		}
		if (c == '\u0451') {
			return (byte) 0xB8;
		}
		return (byte) '?';
	}

	public static char decodeChar(byte b) {
		int v = b & 0xFF;
		if (v < 0x80) {
			return (char) v;
		}
		if (v >= 0xC0) {
			return (char) (v - 0xC0 + 0x410);
		}
		if (v == 0xA8) {
			return '\u0401';
		}
		if (v == 0xB8) {
			return '\u0451';
		}
		return '?';
	}

	/**
	 * Keeps the URL as the wire can carry it: characters outside the one-byte layout become '?'.
	 */
	public static String convert(String url) {
		StringBuffer sb = new StringBuffer(url.length());
		for (int i = 0; i < url.length(); i++) {
			sb.append(decodeChar(encodeChar(url.charAt(i))));
		}
		return sb.toString();
	}

	public static String urlEncode(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.~".indexOf(c) >= 0) {
				sb.append(c);
			} else {
				int b = encodeChar(c) & 0xFF;
				sb.append('%').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(b & 15, 16)));
			}
		}
		return sb.toString();
	}

	/** Base64 of the bytes. */
	public static String encodeBase64(byte[] data) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i += 3) {
			int n = (data[i] & 0xFF) << 16;
			if (i + 1 < data.length) {
				n |= (data[i + 1] & 0xFF) << 8;
			}
			if (i + 2 < data.length) {
				n |= data[i + 2] & 0xFF;
			}
			for (int j = 0; j < 4; j++) {
				sb.append(i + j - 1 < data.length ? BASE64.charAt((n >> (18 - 6 * j)) & 63) : '=');
			}
		}
		return sb.toString();
	}

	/** Decodes Base64 into a string holding one byte per character; null when it is not Base64. */
	public static String decodeBase64(String text) {
		StringBuffer sb = new StringBuffer();
		int bits = 0;
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '=') {
				break;
			}
			int v = BASE64.indexOf(c);
			if (v < 0) {
				return null;
			}
			bits = bits << 6 | v;
			count += 6;
			if (count >= 8) {
				count -= 8;
				sb.append((char) ((bits >> count) & 0xFF));
			}
		}
		return sb.toString();
	}

	/**
	 * Reads what RecordWriter.writeStrings packed: a little-endian count, then each string as a
	 * little-endian length and one byte per character. Null when the text does not hold that.
	 */
	public static String[] splitFields(String packed) {
		if (packed == null) {
			return null;
		}
		int[] pos = new int[1];
		int count = readInt(packed, pos);
		if (count < 0 || count > packed.length()) {
			return null;
		}
		String[] fields = new String[count];
		for (int i = 0; i < count; i++) {
			int length = readInt(packed, pos);
			if (length < 0 || pos[0] + length > packed.length()) {
				return null;
			}
			StringBuffer sb = new StringBuffer(length);
			for (int j = 0; j < length; j++) {
				sb.append(decodeChar((byte) packed.charAt(pos[0]++)));
			}
			fields[i] = sb.toString();
		}
		return fields;
	}

	private static int readInt(String s, int[] pos) {
		if (pos[0] + 4 > s.length()) {
			return -1;
		}
		int value = 0;
		for (int i = 0; i < 4; i++) {
			value |= (s.charAt(pos[0]++) & 0xFF) << (8 * i);
		}
		return value;
	}

	/**
	 * Index of the smiley whose code (table strings from 958 on) starts at position index, or -1.
	 */
	public static int findSmileyAt(String text, int index) {
		for (int i = 0;; i++) {
			String code = DataTable.getString(958 + i);
			if (code.length() == 0) {
				return -1;
			}
			if (text.startsWith(code, index)) {
				return i;
			}
		}
	}

	/**
	 * Full years from a "YYYY-MM-DD" birthday to the time given in seconds (0: now); "?" when the
	 * birthday is missing or unreadable.
	 */
	public static String computeAge(int time, String birthday) {
		try {
			int year = Integer.parseInt(birthday.substring(0, 4));
			int month = Integer.parseInt(birthday.substring(5, 7));
			int day = Integer.parseInt(birthday.substring(8, 10));
			Calendar now = Calendar.getInstance();
			now.setTime(new Date(time == 0 ? System.currentTimeMillis() : time * 1000L));
			int age = now.get(Calendar.YEAR) - year;
			int nowMonth = now.get(Calendar.MONTH) + 1;
			if (nowMonth < month || nowMonth == month && now.get(Calendar.DAY_OF_MONTH) < day) {
				age--;
			}
			return Integer.toString(age);
		} catch (Exception e) {
			return "?";
		}
	}

	/** Phones kept comma-separated; null gives none. */
	public static String[] splitPhones(String phones) {
		if (phones == null || phones.length() == 0) {
			return new String[0];
		}
		ObjectQueue parts = new ObjectQueue();
		int start = 0;
		for (int comma; (comma = phones.indexOf(',', start)) >= 0; start = comma + 1) {
			parts.add(phones.substring(start, comma).trim());
		}
		parts.add(phones.substring(start).trim());
		String[] result = new String[parts.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String) parts.poll();
		}
		return result;
	}

	/** Joins the non-empty phones with commas. */
	public static String joinPhones(String[] phones) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < phones.length; i++) {
			if (phones[i] != null && phones[i].length() > 0) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(phones[i]);
			}
		}
		return sb.toString();
	}

	/** Digits with only '+', spaces, dashes and brackets beside them. */
	public static boolean isPhoneNumber(String text) {
		boolean digit = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '0' && c <= '9') {
				digit = true;
			} else if ("+-() ".indexOf(c) < 0) {
				return false;
			}
		}
		return digit;
	}

	/** The digits of a phone number. */
	public static String normalizePhone(String phone) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < phone.length(); i++) {
			char c = phone.charAt(i);
			if (c >= '0' && c <= '9') {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
