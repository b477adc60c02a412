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
        final int int1;
        if ((int1 = DataTable.getInt(74)) != 0) {
            String s = "UCB_BASIC_LATIN";
            if (int1 == 1) {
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
    public final void setDelayAndCount(final long n, final int n2) {
        if (n - this.lastEventTime > 2000L) {
            this.lastEventTime = n;
            final String string;
            final int length = (string = this.getString()).length();
            if (length != this.lastLength && n - this.lastSentTime > this.minIntervalMs && DataTable.isEnabled(107)) {
                final Message typing = new Message(1024, MainScreen.selectedContact.account, " ", "", false);
                final Packet packet = Packet.message(typing.toBytes());
                ConnectionManager.getInstance().send(packet);
                this.lastSentTime = n;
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
