package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * Supplies a screen and takes a display delay, optionally with a count.
 */
public interface DisplayProvider {
	public Displayable getDisplayable();
	public void setDelay(long delay);
	public void setDelayAndCount(long delay, int count);
}
