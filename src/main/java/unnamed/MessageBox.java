/*
 * Keeps one text box for writing to the selected contact and, while the user types, sends typing
 * notices to that contact at a limited rate. getInstance builds it lazily, so the title keeps the
 * contact chosen at that moment until reset drops the instance.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

// single instance; throttled typing notices; initial input mode from setting 74
public final class MessageBox extends TextBox implements DisplayProvider {
    private long lastEventTime;
    private long lastSentTime;
    private int lastLength;
    private int minIntervalMs = 10000;
    private static MessageBox instance;

    static {
        MultiME.classLoaded("p");
        instance = null;
    }

    private MessageBox() {
        super("Сообщение для " + MainScreen.selectedContact.account, "", 1000, TextField.INITIAL_CAPS_SENTENCE);
        // Setting 74 picks the first input mode: 1 means Cyrillic, any other non-zero value means
        // basic Latin, and 0 leaves the platform default.
        final int inputMode = DataTable.getInt(74);
        if (inputMode != 0) {
            String s = "UCB_BASIC_LATIN";
            if (inputMode == 1) {
                s = "UCB_CYRILLIC";
            }
            this.setInitialInputMode(s);
        }
    }

    public static MessageBox getInstance() {
        if (MessageBox.instance == null) {
            MessageBox.instance = new MessageBox();
        }
        return MessageBox.instance;
    }

    public final void setDelay(final long n) {
    }

    // sends a typing notice at most every minIntervalMs while the text length changes
    public final void tick(final long time, final int keyCode) {
        // Checks run at most once per two seconds. A notice also needs the length to differ from
        // the one last sent, ten seconds since the last notice, and setting 107 enabled.
        // lastLength changes only when a notice goes out.
        if (time - this.lastEventTime > 2000L) {
            this.lastEventTime = time;
            final int length = this.getString().length();
            if (length != this.lastLength && time - this.lastSentTime > this.minIntervalMs && DataTable.isEnabled(107)) {
                final Message typing = new Message(1024, MainScreen.selectedContact.account, " ", "", false);
                final Packet packet = Packet.message(typing.toBytes());
                ConnectionManager.getInstance().send(packet);
                this.lastSentTime = time;
                this.lastLength = length;
            }
        }
    }

    public final String getText() {
        return this.getString();
    }

    public final Displayable getDisplayable() {
        return this;
    }

    /**
     * Dropping the instance makes the next getInstance build a new box with the current contact in
     * its title.
     */
    public static void reset() {
        MessageBox.instance = null;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("p");
        instance = null;
    }

    public static void staticSuperCleaningRoutine() {
        instance = null;
    }
}
