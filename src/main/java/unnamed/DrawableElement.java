package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Content of a ChatElement that draws itself at the element's position.
 */
public interface DrawableElement {
	public void paint(Graphics graphics, int x, int y);
}
