/*
 * Lists one contact's saved messages and handles the commands of the list and of the screens it
 * builds itself. The contact is static state that setCurrentContact fills before the screen is
 * shown: currentNick keys every HistoryStore call, while currentAlias only captions the message
 * view. Rows come from HistoryStore's cache by index as ListScreen paints them. Open builds a
 * plain ListScreen with the whole message wrapped to the screen width. The find commands show a
 * TextBox whose OK passes the text and direction to HistoryStore.find.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import jimm.Jimm;

/**
 * The saved messages of one contact, a line each: date, sender and the start of the text. Open
 * shows a message in full (messageScreen); Find asks for a text and looks for it up or down; the
 * two deletes empty this contact's store or all the others.
 */
public final class HistoryScreen extends ListScreen implements CommandListener {
	/**
	 * The message view that Open built last; each Open replaces it with a new ListScreen.
	 */
	public static Displayable messageScreen;
	/**
	 * Starts empty, so until setCurrentContact runs, getSize and getLine ask HistoryStore about
	 * the empty nick.
	 */
	private static String currentNick = "";
	private static String currentAlias = "";
	private final Command backCommand = new Command("Назад", Command.BACK, 1);
	private final Command openCommand = new Command("Открыть", Command.ITEM, 1);
	private final Command findUpCommand = new Command("Найти вверх", Command.ITEM, 2);
	private final Command findDownCommand = new Command("Найти вниз", Command.ITEM, 3);
	private final Command deleteCommand = new Command("Удалить историю", Command.ITEM, 4);
	private final Command deleteOthersCommand = new Command("Удалить остальные", Command.ITEM, 5);
	private final Command okCommand = new Command("OK", Command.OK, 1);
	private TextBox searchBox;
	/**
	 * Records which find command opened searchBox, so that OK searches in that direction.
	 */
	private boolean searchUp;

	public HistoryScreen() {
		addCommand(backCommand);
		addCommand(openCommand);
		addCommand(findUpCommand);
		addCommand(findDownCommand);
		addCommand(deleteCommand);
		addCommand(deleteOthersCommand);
		setCommandListener(this);
	}

	public static String getCurrentNick() {
		return currentNick;
	}

	/**
	 * ListScreen.paint calls getSize and getLine, which read these fields, so a change shows at
	 * the next repaint.
	 */
	public static void setCurrentContact(String nick, String alias) {
		currentNick = nick;
		currentAlias = alias;
	}

	public int getSize() {
		return HistoryStore.getCount(currentNick);
	}

	/**
	 * Row text is "date from: shortText". An index the cache gives no record for yields an empty
	 * row instead of failing.
	 */
	protected String getLine(int index) {
		HistoryRecord record = HistoryStore.getCachedRecord(currentNick, index);
		return record == null ? "" : record.date + " " + record.from + ": " + record.shortText;
	}

	/**
	 * FIRE does the same as Open; every other key goes to ListScreen for Up and Down.
	 */
	protected void keyPressed(int keyCode) {
		if (getGameAction(keyCode) == FIRE) {
			commandAction(openCommand, this);
		} else {
			super.keyPressed(keyCode);
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == backCommand) {
			// The list, the message view and the search box all use this listener. Back from the
			// list returns to MainScreen; from either of the others it returns to the list.
			Jimm.display.setCurrent(displayable == this ? MainScreen.getInstance() : this);
		} else if (command == openCommand && getSize() > 0) {
			HistoryRecord record = HistoryStore.getCachedRecord(currentNick, currentIndex);
			ListScreen screen = new ListScreen();
			screen.setCaption(currentAlias);
			screen.lines.addElement(record.date + " " + record.from + ":");
			// Pieces are packed greedily into rows. A row closes when it ends in a newline, or
			// when the next piece, trimmed, would make it wider than the screen less 4 pixels. On
			// a 240-pixel screen the limit is 236. The piece is appended untrimmed, so its
			// trailing space stays in the row.
			ChatElement[] words = ChatElement.wrapText(record.text, Theme.defaultFont, 0);
			String row = "";
			for (int i = 0; i < words.length; i++) {
				String word = words[i].content.toString();
				if (row.length() > 0 && (row.endsWith("\n") || Theme.defaultFont.stringWidth(row + word.trim()) > screen.getWidth() - 4)) {
					screen.lines.addElement(row);
					row = "";
				}
				row += word;
			}
			// The last row is always added, even when it is empty.
			screen.lines.addElement(row);
			screen.addCommand(backCommand);
			screen.setCommandListener(this);
			messageScreen = screen;
			Jimm.display.setCurrent(screen);
		} else if (command == findUpCommand || command == findDownCommand) {
			searchUp = command == findUpCommand;
			searchBox = new TextBox(command.getLabel(), "", 100, TextField.ANY);
			searchBox.addCommand(okCommand);
			searchBox.addCommand(backCommand);
			searchBox.setCommandListener(this);
			Jimm.display.setCurrent(searchBox);
		} else if (command == okCommand) {
			Jimm.display.setCurrent(this);
			HistoryStore.find(currentNick, searchBox.getString(), false, searchUp);
		} else if (command == deleteCommand) {
			HistoryStore.deleteStore(currentNick);
			// After the store is emptied, getSize is 0, and setCurrentIndex clamps max(0, min(0,
			// -1)) to 0.
			setCurrentIndex(0);
		} else if (command == deleteOthersCommand) {
			HistoryStore.clearOtherStores(currentNick);
		}
	}
}
