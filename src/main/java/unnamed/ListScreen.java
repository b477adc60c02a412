package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A caption and a list of text lines with a cursor at currentIndex, moved by the Up and Down keys.
 * It lists its own lines unless a subclass gives getSize and getLine. While locked it does not
 * draw.
 */
public class ListScreen extends Canvas {
	public int currentIndex;
	public Vector lines = new Vector();
	private String caption = "";
	private boolean locked;

	public int getSize() {
		return lines.size();
	}

	protected String getLine(int index) {
		return (String) lines.elementAt(index);
	}

	public final void setCaption(String caption) {
		this.caption = caption;
		repaint();
	}

	public final void setCurrentIndex(int index) {
		currentIndex = Math.max(0, Math.min(index, getSize() - 1));
		repaint();
	}

	public final void lock() {
		locked = true;
	}

	public final void unlock() {
		locked = false;
		repaint();
	}

	protected void paint(Graphics g) {
		if (locked) {
			return;
		}
		Font font = Theme.defaultFont;
		int rowHeight = font.getHeight();
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setFont(Theme.highlightFont);
		g.setColor(0);
		g.drawString(caption, 2, 0, Graphics.TOP | Graphics.LEFT);
		g.setFont(font);
		int rows = getHeight() / rowHeight - 1;
		int first = Math.max(0, Math.min(currentIndex - rows / 2, getSize() - rows));
		for (int i = first; i < getSize() && i < first + rows; i++) {
			int y = (i - first + 1) * rowHeight;
			if (i == currentIndex) {
				g.setColor(0xc0d8ff);
				g.fillRect(0, y, getWidth(), rowHeight);
			}
			g.setColor(0);
			g.drawString(getLine(i), 2, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	protected void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		if (action == UP) {
			setCurrentIndex(currentIndex - 1);
		} else if (action == DOWN) {
			setCurrentIndex(currentIndex + 1);
		}
	}
}
