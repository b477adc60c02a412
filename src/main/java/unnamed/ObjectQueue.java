/*
 * A first-in-first-out queue backed by a Vector, with an element count kept alongside it. Every
 * method except get locks on the Vector, so producer and consumer threads can share one queue.
 */
package unnamed;

import java.util.Vector;

import multime.MultiME;

public final class ObjectQueue {
	private Vector items;
	private int count;
	
	static {
		MultiME.classLoaded("r");
	}

	public ObjectQueue() {
		this.items = new Vector(2);
		this.count = 0;
	}

	/**
	 * Removes and returns the oldest element, or null when the queue is empty.
	 */
	public final Object poll() {
		synchronized (items) {
			if (items.size() > 0) {
				Object value = items.firstElement();
				items.removeElementAt(0);
				count--;
				return value;
			}
			return null;
		}
	}

	public final void add(Object o) {
		synchronized (items) {
			// Null elements are dropped, so a null from poll always means the queue is empty.
			if (o != null) {
				items.addElement(o);
				count++;
			}
		}
	}

	public final int size() {
		synchronized (items) {
			return count;
		}
	}

	public final void clear() {
		synchronized (items) {
			items.setSize(0);
			count = 0;
		}
	}

	/**
	 * Reads by position without removing the element, and returns null for an index outside 0 to
	 * count-1.
	 */
	public final Object get(int index) {
		if (index < 0 || index >= count) {
			return null;
		}
		return items.elementAt(index);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("r");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
