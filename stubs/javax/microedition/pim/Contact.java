/*
 * Stand-in for the JSR-75 PIM API (javax.microedition.pim), which MicroEmulator does not provide and
 * no registry serves: one phone book entry, its values kept per field in the order they were added.
 */
package javax.microedition.pim;

import java.util.Hashtable;
import java.util.Vector;

public final class Contact {
	public static final int FORMATTED_NAME = 105;
	public static final int NAME = 106;
	public static final int NICKNAME = 107;
	public static final int TEL = 115;
	public static final int ATTR_HOME = 8;
	public static final int ATTR_MOBILE = 16;
	public static final int ATTR_WORK = 512;
	public static final int NAME_FAMILY = 0;
	public static final int NAME_GIVEN = 1;
	public static final int NAME_OTHER = 2;

	private final ContactList list;
	private final Hashtable fields = new Hashtable();

	Contact(ContactList list) {
		this.list = list;
	}

	public int countValues(int field) {
		Vector values = (Vector) fields.get(new Integer(field));
		return values == null ? 0 : values.size();
	}

	public String getString(int field, int index) {
		return (String) value(field, index);
	}

	public String[] getStringArray(int field, int index) {
		return (String[]) value(field, index);
	}

	/**
	 * The attributes are dropped here, while JSR-75 keeps them with each value.
	 */
	public void addString(int field, int attributes, String value) {
		add(field, value);
	}

	public void addStringArray(int field, int attributes, String[] value) {
		add(field, value);
	}

	public void commit() throws PIMException {
		list.commit(this);
	}

	private Object value(int field, int index) {
		if (index < 0 || index >= countValues(field)) {
			throw new IndexOutOfBoundsException("No value " + index + " in field " + field);
		}
		return ((Vector) fields.get(new Integer(field))).elementAt(index);
	}

	private void add(int field, Object value) {
		// An unsupported field throws IllegalArgumentException here, where JSR-75 throws
		// UnsupportedFieldException.
		if (!list.isSupportedField(field)) {
			throw new IllegalArgumentException("Unsupported field " + field);
		}
		Vector values = (Vector) fields.get(new Integer(field));
		if (values == null) {
			fields.put(new Integer(field), values = new Vector());
		}
		values.addElement(value);
	}
}
