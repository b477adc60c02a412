package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * Supplies a screen, which the main screen's loop ticks with the time and a key code while it is
 * shown.
 */
public interface DisplayProvider {
	public Displayable getDisplayable();
	public void setDelay(long delay);
	public void tick(long time, int keyCode);
}
