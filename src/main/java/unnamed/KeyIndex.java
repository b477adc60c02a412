package unnamed;

import java.util.Hashtable;

/**
 * Map of keys to values. lookup, unlike get, answers null for a null key.
 */
public final class KeyIndex extends Hashtable {
	public final Object lookup(Object key) {
		return key == null ? null : get(key);
	}
}
