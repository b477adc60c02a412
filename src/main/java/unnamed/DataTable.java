package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;

import multime.MultiME;

/**
 * The app's table of numbered slots: strings, ints (booleans as 0 and 1) and longs, loaded from
 * /table.txt. A slot may stand for another one ("@n" in the file), so that a form entry edits the
 * very setting that the code reads. Every value set, except the passing texts of putString, is
 * kept in the record store "table" and laid over the file at the next start. getString hands back
 * the instance the slot holds, so labels can be compared by reference.
 */
public class DataTable {
	private static final int SIZE = 1100;
	/** Marks a slot that was set to null in the changes written to the store. */
	private static final Object NONE = new Object();
	private static Object[] slots;
	private static KeyIndex changed;

	static {
		load();
	}

	/** Reads the file, then the kept changes. */
	static synchronized void load() {
		slots = new Object[SIZE];
		changed = new KeyIndex();
		try {
			InputStream in = MultiME.getResourceAsStream(DataTable.class, "/table.txt", "dt");
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			for (int c; (c = reader.read()) != -1;) {
				if (c == '\n') {
					parseLine(line.toString());
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			}
			parseLine(line.toString());
			reader.close();
		} catch (Exception e) {
		}
		byte[][] records = new RecordRingBuffer("table", 1).takeRecords();
		if (records != null) {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(records[0]));
			try {
				while (dis.available() > 0) {
					int slot = dis.readInt();
					int type = dis.readByte();
					Object value = type == 's' ? dis.readUTF() : type == 'i' ? new Integer(dis.readInt())
							: type == 'l' ? (Object) new Long(dis.readLong()) : null;
					slots[slot] = value;
					changed.put(new Integer(slot), value == null ? NONE : value);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * "slot type values": s takes strings parted by '|', i ints parted by spaces (0x for hex), l a
	 * long, @ the slot this one stands for. Lists fill consecutive slots. '#' starts a comment.
	 */
	private static void parseLine(String line) {
		int space = line.indexOf(' ');
		if (line.length() == 0 || line.charAt(0) == '#' || space < 0) {
			return;
		}
		int slot = Integer.parseInt(line.substring(0, space));
		char type = line.charAt(space + 1);
		String rest = line.length() > space + 3 ? line.substring(space + 3) : "";
		if (type == '@') {
			slots[slot] = new int[] {Integer.parseInt(rest)};
		} else if (type == 'l') {
			slots[slot] = new Long(Long.parseLong(rest));
		} else {
			char separator = type == 's' ? '|' : ' ';
			int start = 0;
			for (int end; start <= rest.length(); start = end + 1) {
				end = rest.indexOf(separator, start);
				if (end < 0) {
					end = rest.length();
				}
				String item = rest.substring(start, end);
				slots[slot++] = type == 's' ? (Object) item
						: new Integer(item.startsWith("0x") ? Integer.parseInt(item.substring(2), 16) : Integer.parseInt(item));
			}
		}
	}

	/** The slot that slot stands for, or slot itself. */
	static int resolve(int slot) {
		while (slots[slot] instanceof int[]) {
			slot = ((int[]) slots[slot])[0];
		}
		return slot;
	}

	public static int getInt(int slot) {
		Object value = slots[resolve(slot)];
		return value instanceof Integer ? ((Integer) value).intValue() : value instanceof Long ? (int) ((Long) value).longValue() : 0;
	}

	public static long getLong(int slot) {
		Object value = slots[resolve(slot)];
		return value instanceof Long ? ((Long) value).longValue() : getInt(slot);
	}

	/** The slot's string; "" when it holds none. */
	public static String getString(int slot) {
		Object value = slots[resolve(slot)];
		return value instanceof String ? (String) value : "";
	}

	public static boolean isEnabled(int slot) {
		return getInt(slot) != 0;
	}

	public static void setInt(int slot, int value) {
		set(slot, new Integer(value));
	}

	public static void setLong(int slot, long value) {
		set(slot, new Long(value));
	}

	public static void setBoolean(int slot, boolean value) {
		setInt(slot, value ? 1 : 0);
	}

	public static void setString(int slot, String value) {
		set(slot, value);
	}

	public static void storeString(int slot, String value) {
		set(slot, value);
	}

	/** Sets a passing text, such as the last error, that is not kept across starts. */
	public static synchronized void putString(int slot, String value) {
		slots[resolve(slot)] = value;
	}

	private static synchronized void set(int slot, Object value) {
		slot = resolve(slot);
		slots[slot] = value;
		changed.put(new Integer(slot), value == null ? NONE : value);
		save();
	}

	private static void save() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			for (Enumeration e = changed.keys(); e.hasMoreElements();) {
				Integer slot = (Integer) e.nextElement();
				Object value = changed.get(slot);
				dos.writeInt(slot.intValue());
				if (value instanceof String) {
					dos.writeByte('s');
					dos.writeUTF((String) value);
				} else if (value instanceof Integer) {
					dos.writeByte('i');
					dos.writeInt(((Integer) value).intValue());
				} else if (value instanceof Long) {
					dos.writeByte('l');
					dos.writeLong(((Long) value).longValue());
				} else {
					dos.writeByte('n');
				}
			}
		} catch (Exception e) {
		}
		RecordRingBuffer store = new RecordRingBuffer("table", 1);
		store.deleteStore();
		store.addRecord(baos.toByteArray());
	}
}
