package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One entry of a ListBox: a key, the screen it opens (value), and ChatElements flowed left to right
 * and wrapped at the width. It may carry a background colour, a highlight colour for when it is
 * selected, a badge colour drawn under it, and a status mark at its right edge.
 */
public final class ItemView {
	public String key;
	public int value;
	public int highlightColor = -1;
	private Vector elements = new Vector(4);
	private int width = -1;
	private int height;
	private int color = -1;
	private int badge = -1;
	private String status = "";

	public ItemView(String key) {
		this(key, 0);
	}

	public ItemView(String key, int value) {
		this.key = key;
		this.value = value;
	}

	public final void addElement(ChatElement element) {
		elements.addElement(element);
		layout();
	}

	public final void addElement(ChatElement[] elements) {
		addElements(elements);
	}

	public final void addElements(ChatElement[] elements) {
		for (int i = 0; i < elements.length; i++) {
			this.elements.addElement(elements[i]);
		}
		layout();
	}

	public final void setElement(int index, ChatElement element) {
		elements.setElementAt(element, index);
		layout();
	}

	public final void setBadge(int color) {
		badge = color;
	}

	/** mark is drawn at the right edge; text says what it means. */
	public final void setStatus(String mark, String text) {
		status = mark;
	}

	public final void setColor(int color) {
		this.color = color;
	}

	public final void setWidth(int width) {
		this.width = width;
		layout();
	}

	/** The width set, or until then the width of all elements on one line. */
	public final int getWidth() {
		if (width >= 0) {
			return width;
		}
		int sum = 4;
		for (int i = 0; i < elements.size(); i++) {
			sum += ((ChatElement) elements.elementAt(i)).width;
		}
		return sum;
	}

	public final int getHeight() {
		return height;
	}

	public final ItemView copy() {
		ItemView view = new ItemView(key, value);
		view.elements = (Vector) elements.clone();
		view.width = width;
		view.color = color;
		view.highlightColor = highlightColor;
		view.badge = badge;
		view.status = status;
		view.layout();
		return view;
	}

	private void layout() {
		height = flow(null, 0, 0) + 2;
	}

	/** Places the elements, painting them when graphics is given; returns the height they take. */
	private int flow(Graphics graphics, int x, int y) {
		int right = getWidth() - 2;
		int cx = 2;
		int cy = 1;
		int rowHeight = 0;
		boolean lineEnd = false;
		for (int i = 0; i < elements.size(); i++) {
			ChatElement element = (ChatElement) elements.elementAt(i);
			if (lineEnd || cx > 2 && cx + element.width > right) {
				cx = 2;
				cy += rowHeight;
				rowHeight = 0;
			}
			if (graphics != null) {
				element.paint(graphics, x + cx, y + cy);
			}
			cx += element.width;
			rowHeight = Math.max(rowHeight, element.height);
			lineEnd = element.content instanceof String && ((String) element.content).endsWith("\n");
		}
		return cy + rowHeight;
	}

	/** A selected item is filled with its highlight colour; a highlighted one shows its badge. */
	public final void paint(Graphics graphics, int x, int y, boolean selected, boolean highlighted) {
		int w = getWidth();
		int fill = selected && highlightColor != -1 ? highlightColor : color;
		if (fill != -1) {
			graphics.setColor(fill);
			graphics.fillRect(x, y, w, height);
		}
		flow(graphics, x, y);
		if (status.length() > 0) {
			graphics.setColor(0xff0000);
			graphics.setFont(Theme.highlightFont);
			graphics.drawString(status, x + w - 2, y + 1, Graphics.TOP | Graphics.RIGHT);
		}
		if (highlighted && badge != -1) {
			graphics.setColor(badge);
			graphics.drawLine(x, y + height - 1, x + w - 1, y + height - 1);
		}
	}
}
