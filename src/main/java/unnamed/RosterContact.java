/*
 * Holds one roster entry and keeps its list row (view), icon and message log in step with what
 * happens to it. The constructors settle kind, flags and authStatus from the server or profile
 * data, then build the log and the row. addMessage handles authorisation requests, typing notices,
 * alarms, SMS and plain texts. compareWith gives the order that Navigator.sort uses. setTyping may
 * run on a timer thread and then redraws the current screen.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;

import multime.MultiME;

// contact tile: status, name, group badge, unread, hidden flag
public final class RosterContact {
    public String account;
    public String displayName;
    public String sortName;
    /**
     * Set to 101 for unauthorised, 102 for invisible and 103 for phone contacts by the
     * constructors; compareWith and Navigator.rank order rows by it.
     */
    public int kind;
    // status words
    public int authStatus;
    public int serviceType;
    public int flags;
    public int contactFlags;
    // status and time
    public String statusText = "";
    /**
     * Time of the last alarm sent by pollIfDue; it starts at 0, so the first call always sends
     * one.
     */
    public long lastActivity;
    public String note = "";
    public String comment = "";
    public String phones;
    public int unreadCount = 0;
    public String extraInfo = "";
    // compiled row for the roster list; rebuilt on rename or status change
    public ItemView view;
    /**
     * Its lastLogTime is a sort key in compareWith.
     */
    public MessageLog history;
    public boolean visible;
    /**
     * Makes icon 9 win over the status icon and puts the contact ahead of others in its group.
     */
    public boolean pending;
    private boolean typing;
    public static KeyIndex userInfo;

    public static String keyUnread;
    public static String keyNickname;
    public static String storePrefix;

    static {
        MultiME.classLoaded("k");
        userInfo = new KeyIndex();
        keyUnread = "MESSAGES.UNREAD";
        keyNickname = "MRIM.NICKNAME";
    }

    public RosterContact(final int serviceType, final int flags, final int kind, final String account, final String name, final int contactFlags, final int authStatus, final String phones, final boolean visible, final boolean unauthorised) {
        this.serviceType = serviceType;
        this.flags = flags;
        this.account = account;
        // An empty or null name falls back to the account.
        this.displayName = ((name != null && name.length() != 0) ? name : account);
        this.authStatus = authStatus;
        this.contactFlags = unauthorised ? 1 : contactFlags;
        // Visibility is checked after this, so a hidden unauthorised contact ends with kind 102,
        // while contactFlags 1 still marks it inactive.
        this.kind = unauthorised ? 101 : kind;
        this.phones = phones;
        this.visible = visible;
        this.sortName = this.displayName.toLowerCase();
        if (!visible) {
            this.kind = 102;
        }
        // Inactive means contactFlags bit 0 is set or kind is 101; such contacts get authStatus 3
        // before the row's icon is chosen.
        if (!this.isActive()) {
            this.authStatus = 3;
        }
        // The log is made before the row so the row reflects the final kind, flags and authStatus.
        this.createHistory();
        this.rebuildView();
    }

    // contact from a user profile; "phone" entries become phone contacts
    public RosterContact(final int serviceType, final UserProfile profile, final boolean visible, final boolean unauthorised) {
        this(serviceType, 0, 0, profile.email, profile.nickname, 1, profile.status, profile.phone, visible, unauthorised);
        // Phone entries get kind 103 and flag bit 0x100000; the visibility test is repeated so a
        // hidden phone entry still ends as 102.
        if (profile.email.equals("phone")) {
            this.kind = 103;
            this.flags |= 1048576;
        }
        if (!visible) {
            this.kind = 102;
        }
    }

    private void createHistory() {
        // The MessageLog receives this contact, so pending is saved and put back to undo any
        // change made while the log is built.
        final boolean pending = this.pending;
        this.history = new MessageLog(RosterContact.storePrefix, this);
        this.pending = pending;
    }

    public final void reloadHistory() {
        this.history.releaseStore();
    }

    // at most once a minute: log and send a packet for this contact
    public final boolean pollIfDue() {
        long currentTimeMillis;
        // Fires only when more than 60000 ms have passed; lastActivity is updated before sending,
        // so a second call within the minute returns false.
        if ((currentTimeMillis = System.currentTimeMillis()) - this.lastActivity > 60000L) {
            this.lastActivity = currentTimeMillis;
            final Message alarm = Message.alarm(this.account);
            // The alarm is logged as actor 1 and sent as a MESSAGE packet built from
            // Message.toBytes.
            this.addMessage(1, alarm);
            ConnectionManager.getInstance().send(Packet.message(alarm.toBytes()));
            return true;
        }
        return false;
    }

    public final boolean isActive() {
        return (this.contactFlags & 0x1) == 0x0 && this.kind != 101;
    }

    private boolean isHidden() {
        return (this.flags & 0x1000000) != 0x0;
    }

    public final boolean isPhoneContact() {
        return this.account.equals("phone") || this.kind == 103;
    }

    public final boolean isAuthRequired() {
        // True for authStatus 1, 2 or 4, or when the sign bit is set together with bit 0 or bit 1;
        // for example, 0x80000001 gives true.
        return this.authStatus == 4 || ((this.authStatus & 0x80000000) != 0x0 && ((this.authStatus & 0x1) != 0x0 || (this.authStatus & 0x2) != 0x0)) || this.authStatus == 1 || this.authStatus == 2;
    }

    public final String getDisplayName() {
        // For "phone" accounts the display name is the key; Navigator.find matches messages
        // against this value.
        return this.account.equals("phone") ? this.displayName : this.account;
    }

    /**
     * Synchronized because the ten-second timer in addMessage calls it from another thread.
     */
    public final synchronized void setTyping(final boolean typing) {
        this.typing = typing;
        this.refreshIcon();
        final MainScreen instance = MainScreen.getInstance();
        final int currentScreen;
        // On the contact list the row is redrawn through screen 152 unless MessageLog is
        // rebuilding; in a chat, screen 153 is reopened for the selected contact, or for any
        // contact when typing stops.
        if ((currentScreen = instance.currentScreen) == MainScreen.CONTACTS) {
            if (!MessageLog.rebuilding) {
                instance.openScreen(152);
            }
        } else if (currentScreen == MainScreen.CHAT && (this == MainScreen.selectedContact || !typing)) {
            instance.openScreen(153);
        }
    }

    // replaces only the row's icon, not the whole view
    public final void refreshIcon() {
        if (this.view != null) {
            this.view.setElement(0, this.createIcon());
        }
    }

    /**
     * Phone contacts show 9 when pending, otherwise 33; for the others, typing (34) beats pending
     * (9), which beats the Theme status icon, and kind 101 falls back to 7.
     */
    private ChatElement createIcon() {
        if (this.isPhoneContact()) {
            if (this.pending) {
                return new ChatElement(9);
            }
            return new ChatElement(33);
        } else {
            int n = 7;
            if (this.typing) {
                n = 34;
            }
            else if (this.pending) {
                n = 9;
            }
            else if (this.kind != 101) {
                Theme.ensureLoaded();
                n = Theme.statusIcon(this.authStatus, this.statusText);
            }
            return new ChatElement(n);
        }
    }

    public final void addMessage(final int actor, Message message) {
        // An authorisation request with at least two packed parts renames the contact to parts[0],
        // marks it inactive and is turned into a plain message whose text is parts[1] and whose
        // flags are 0, so it is logged like any text below.
        if ((message.flags & 0x8) != 0x0) {
            String[] parts;
            if ((parts = message.parts) == null) {
                parts = Codec.splitFields(Codec.decodeBase64(message.text));
            }
            if (parts != null && parts.length > 1) {
                this.displayName = parts[0];
                this.contactFlags |= 0x1;
                this.rebuildView();
                message = new Message(0, message.address, parts[1], "", false);
            }
        }
        // Typing notices are not logged and make no sound; the typing mark is cleared after 10000
        // ms and the timer's thread is then ended by cancel.
        if ((message.flags & 0x400) != 0x0) {
            this.setTyping(true);
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public final void run() {
                    RosterContact.this.setTyping(false);
                    timer.cancel();
                }
            }, 10000L);
            return;
        }
        ItemView messageId = null;
        if ((message.flags & 0x4000) != 0x0) {
            // The alarm line is text 408 for actor 2 and text 407 otherwise, drawn in colour
            // 65280.
            String s = DataTable.getString(407);
            if (actor == 2) {
                s = DataTable.getString(408);
            }
            this.history.addMessage(actor, System.currentTimeMillis(), s, false, 65280);
        }
        else if ((message.flags & 0x800) != 0x0) {
            // An SMS is logged with the address in brackets before its text, e.g. "(123) hi".
            this.history.addMessage(actor, System.currentTimeMillis(), "(" + message.address + ") " + message.text, false, 65280);
        }
        else {
            messageId = this.history.addMessage(actor, System.currentTimeMillis(), message.text, this.visible);
            // Only plain texts get a log entry registered for the message.
            MessageLog.putHandler(message, messageId);
        }
        // Actor 2 is what Navigator.accept passes; only then are the icon refreshed and sound 2
        // played.
        if (actor == 2) {
            this.refreshIcon();
            SoundPlayer.getInstance().playSound(2);
        }
    }

    // negative: this contact before that; group-first uses Navigator rank
    public final int compareWith(final RosterContact other, final Navigator navigator, final boolean byGroup) {
        // The tiers are tested in order, and the first difference decides: group rank, pending
        // first, non-phone before kind 103, active and not hidden first, then online (authStatus
        // bits 0, 1, 2 or sign) first. For example, with all else equal, authStatus 1 against 0
        // gives -1.
        if (byGroup && this.kind != other.kind) {
            if (navigator.rank(this.kind) < navigator.rank(other.kind)) {
                return -1;
            }
            return 1;
        }
        else {
            if (this.pending != other.pending) {
                if (this.pending) {
                    return -1;
                }
                return 1;
            }
            else {
                final boolean phone = this.kind == 103;
                final boolean otherPhone = other.kind == 103;
                if (phone != otherPhone) {
                    if (otherPhone) {
                        return -1;
                    }
                    return 1;
                }
                else {
                    final boolean shown = this.isActive() && !this.isHidden();
                    final boolean otherShown = other.isActive() && !other.isHidden();
                    if (shown != otherShown) {
                        if (!otherShown) {
                            return -1;
                        }
                        return 1;
                    }
                    else {
                        final boolean online = (this.authStatus & 0x1) != 0x0 || (this.authStatus & 0x2) != 0x0 || (this.authStatus & Integer.MIN_VALUE) != 0x0 || (this.authStatus & 0x4) != 0x0;
                        final boolean otherOnline = (other.authStatus & 0x1) != 0x0 || (other.authStatus & 0x2) != 0x0 || (other.authStatus & Integer.MIN_VALUE) != 0x0 || (other.authStatus & 0x4) != 0x0;
                        if (online != otherOnline) {
                            if (online) {
                                return -1;
                            }
                            return 1;
                        }
                        else {
                            // The contact with the newer log time comes first; equal times fall
                            // back to the lower-cased name.
                            final long lastLogTime = this.history.lastLogTime;
                            final long otherLogTime = other.history.lastLogTime;
                            if (lastLogTime > otherLogTime) {
                                return -1;
                            }
                            if (lastLogTime < otherLogTime) {
                                return 1;
                            }
                            return this.sortName.compareTo(other.sortName);
                        }
                    }
                }
            }
        }
    }

    public final void rebuildView() {
        this.view = this.buildView();
    }

    // row: icon, wrapped name, badge, and icons for phones and inactive state
    public final ItemView buildView() {
        ItemView view;
        if (this.isPhoneContact()) {
            // Phone rows are keyed by display name and others by account, so the key matches
            // getDisplayName.
            view = new ItemView(this.displayName, MainScreen.CHAT);
            view.addElement(new ChatElement(33));
        }
        else {
            view = new ItemView(this.account, MainScreen.CHAT);
            view.addElement(this.createIcon());
        }
        String s = this.displayName;
        if (this.displayName == null || this.displayName.length() == 0) {
            s = this.account;
        }
        int color = 0;
        Font font = Theme.defaultFont;
        // Flag 0x8 colours the name 30464 and uses the highlight font when option 66 is enabled;
        // otherwise flag 0x4 colours it 7798784.
        if ((this.flags & 0x8) != 0x0) {
            color = 30464;
            if (DataTable.isEnabled(66)) {
                font = Theme.highlightFont;
            }
        }
        else if ((this.flags & 0x4) != 0x0) {
            color = 7798784;
        }
        view.addElements(ChatElement.wrapText(s, font, color, false));
        // The badge comes from DataTable entry 226 plus ListBox.colorOffset.
        view.setBadge(DataTable.getInt(226 + ListBox.colorOffset));
        // Non-phone rows get icon 33 when they hold phones and icon 30 when inactive.
        if (!this.isPhoneContact()) {
            if (this.phones != null && this.phones.length() > 0) {
                view.addElement(new ChatElement(33));
            }
            if (!this.isActive()) {
                view.addElement(new ChatElement(30));
            }
        }
        return view;
    }

    // phones from the comma-separated "phones" field
    public final String[] splitPhones() {
        // Splits phones at commas, so "123,456" gives {"123", "456"}; null phones give an empty
        // array.
        final ObjectQueue objectQueue = new ObjectQueue();
        if (this.phones != null) {
            final int length = this.phones.length();
            final StringBuffer sb = new StringBuffer();
            for (int i = 0; i < length; ++i) {
                final char char1;
                if ((char1 = this.phones.charAt(i)) == ',' && sb.length() > 0) {
                    objectQueue.add(sb.toString());
                    sb.setLength(0);
                }
                else {
                    sb.append(char1);
                }
            }
            if (sb.length() > 0) {
                objectQueue.add(sb.toString());
            }
        }
        final String[] array = new String[objectQueue.size()];
        for (int j = 0; j < array.length; ++j) {
            array[j] = (String)objectQueue.poll();
        }
        return array;
    }

    /**
     * Repeats the static initialiser, so statics cleared by staticSuperCleaningRoutine come back
     * with a fresh KeyIndex; storePrefix is not set here.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("k");
        userInfo = new KeyIndex();
        keyUnread = "MESSAGES.UNREAD";
        keyNickname = "MRIM.NICKNAME";
    }

    public static void staticSuperCleaningRoutine() {
        // Clears every static field; later constructors would pass a null storePrefix to
        // MessageLog until it is set again.
        userInfo = null;
        keyUnread = null;
        keyNickname = null;
        storePrefix = null;
    }
}
