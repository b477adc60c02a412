/*
 * Runs the app on one Canvas. showScreen sets currentScreen, and refresh rebuilds a ListBox for it
 * through build. select and exit route the shared Select and Exit commands according to what is
 * displayed: a MessageBox, a form, or this canvas. start launches a thread that calls tick about
 * every 100 ms. tick sends the login, reports connection errors, delivers queued messages, raises
 * the question screen and ticks provider. handlePacket runs on the connection's reader thread and
 * changes the same state, which is why list and provider are read into locals before use.
 * openScreen dispatches on item values and hands any other non-zero value to showScreen.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The app's canvas. Each screen is a ListBox of ItemViews; an item's value is the screen, form or
 * action that Select opens, and Exit goes back a screen (from the menu it leaves the app). Forms
 * and the message box share the same two commands. A loop thread logs in once connected, shows
 * connection errors, delivers messages of strangers, asks about them, and ticks the shown form or
 * message box.
 */
public final class MainScreen extends Canvas implements Runnable {
	/**
	 * Screen and action ids. They are also the item values that openScreen dispatches on, so they
	 * share one number space with the form slots 156, 761 and 866.
	 */
	public static final int MENU = 1;
	public static final int NOTE = 2;
	public static final int CONTACTS = 4;
	public static final int CONNECT = 10;
	public static final int DISCONNECT = 11;
	public static final int PROFILES = 20;
	public static final int PROFILE = 21;
	public static final int MAKE_CURRENT = 22;
	public static final int REMOVE_PROFILE = 23;
	public static final int RENAME_PROFILE = 24;
	public static final int ADD_PROFILE = 25;
	public static final int UPDATE = 32;
	public static final int TRAFFIC = 33;
	public static final int RESET_SESSION = 34;
	public static final int RESET_ALL = 35;
	public static final int CHECK_UPDATE = 36;
	public static final int OPEN_PAGE = 37;
	public static final int CHAT = 40;
	public static final int QUESTION = 50;
	public static final int ACCEPT = 51;
	public static final int REFUSE = 52;
	public static final int CARDS = 87;
	public static final int CARD = 88;
	public static final int ADD_FOUND = 90;
	/** What a list without selectable items gives: write in the chat, elsewhere go back. */
	public static final int WRITE = 180;
	/**
	 * Indexed by importer.result. Slot 0 stays empty because a result of 0 shows the counts
	 * instead.
	 */
	private static final String[] REFUSALS = {"", "Нет доступа к телефонной книге", "Запись в телефонную книгу запрещена",
			"Не удалось прочитать телефонную книгу", "Ошибка телефонной книги", "Телефонная книга не хранит имена и телефоны"};

	/**
	 * Shared contact list; the CONTACTS screen, the chat, packet handling and the phone book
	 * import all go through it.
	 */
	public static Navigator navigator = new Navigator();
	/** The contact whose chat is open. */
	public static RosterContact selectedContact;
	private static MainScreen instance;
	public Command exitCommand = new Command("Назад", Command.BACK, 1);
	public Command selectCommand = new Command("Выбор", Command.OK, 1);
	public CommandHandler commandHandler = new CommandHandler();
	/**
	 * Forms and the message box are shown over the canvas without changing this, so Exit from them
	 * shows this screen again.
	 */
	public int currentScreen;
	/** The shown form or message box, ticked by the loop. */
	public DisplayProvider provider;
	public LoginManager logins;
	private ListBox list;
	private ContactImporter importer = new ContactImporter();
	private UpdateChecker updater;
	private Vector found = new Vector();
	private UserProfile card;
	private String noteTitle;
	String noteText;
	/**
	 * The screen a note goes back to on Exit.
	 */
	private int noteReturn = MENU;
	/**
	 * The screen that was shown when the question screen took over; answer returns to it.
	 */
	private int questionReturn = MENU;
	private boolean running;
	/**
	 * Set once the login packet goes out; CONNECT clears it, so each new connection logs in again.
	 */
	private boolean loginSent;
	/**
	 * Keeps tick from raising the question screen again while one is being answered.
	 */
	private boolean asking;
	/**
	 * True while an update check runs; tick polls updater.checkDone until the check ends.
	 */
	private boolean checking;
	/**
	 * Chooses between replace and add when the profile form is saved.
	 */
	private boolean renaming;
	/**
	 * The connection state the last tick saw, so errors are shown and the menu rebuilt only when
	 * the state changes.
	 */
	private int lastState;

	private MainScreen() {
		addCommand(selectCommand);
		addCommand(exitCommand);
		setCommandListener(commandHandler);
	}

	public static MainScreen getInstance() {
		if (instance == null) {
			instance = new MainScreen();
		}
		return instance;
	}

	/** Loads the profiles, starts the weekly update check, shows the menu and starts the loop. */
	public final void start() {
		logins = new LoginManager();
		// Slot 162 gates use of the current login here, in the menu header and in CONNECT.
		if (DataTable.isEnabled(162)) {
			RosterContact.storePrefix = LoginManager.getCurrentLogin();
		}
		updater = UpdateChecker.getInstance();
		// The check runs in the background; tick shows UPDATE once it finishes.
		if (updater.isCheckDue()) {
			checking = true;
			updater.startCheck();
		}
		showScreen(MENU);
		// Set before the thread starts; exit from the menu clears it, and the loop then ends.
		running = true;
		new Thread(this).start();
	}

	public final void run() {
		while (running) {
			// An exception from tick is swallowed so the loop keeps going; the sleep is skipped
			// for that round.
			try {
				tick(System.currentTimeMillis());
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
	}

	final void tick(long now) {
		PartImageCache.updateBlink(now);
		int state = ConnectionManager.getState();
		// The login goes out on the first tick that sees the connection up, with the stored
		// password of the current login.
		if (state == ConnectionManager.STATE_CONNECTED && !loginSent) {
			loginSent = true;
			String login = LoginManager.getCurrentLogin();
			ConnectionManager.getInstance().send(Packet.login(login, logins.getPassword(login)));
		}
		if (state != lastState) {
			lastState = state;
			// States from STATE_NETWORK_ERROR upward count as errors, except STATE_DISCONNECTING.
			// The text at 148 is taken and cleared with putString, which does not keep it across
			// starts. When it is empty, the text at 210 is shown.
			if (state >= ConnectionManager.STATE_NETWORK_ERROR && state != ConnectionManager.STATE_DISCONNECTING) {
				ConnectionManager.getInstance().disconnect();
				String error = DataTable.getString(148);
				DataTable.putString(148, null);
				SoundPlayer.getInstance().playSound(0);
				showNote("Ошибка соединения", error.length() > 0 ? error : DataTable.getString(210));
			} else if (currentScreen == MENU) {
				refresh();
			}
		}
		// Called on every tick, whatever screen is shown.
		MessageDispatcher.deliverPending(navigator);
		// Only the first time the queue fills is the question raised; asking holds until answer
		// runs.
		if (!asking && MessageDispatcher.questionQueue.size() > 0) {
			asking = true;
			questionReturn = currentScreen;
			showScreen(QUESTION);
		}
		// provider is copied because showScreen, which may run on the reader thread, sets it to
		// null between the check and the call.
		DisplayProvider shown = provider;
		// The form or box is ticked only while it is the displayed screen.
		if (shown != null && Midlet.getDisplay().getCurrent() == shown.getDisplayable()) {
			shown.tick(now, 65);
		}
		if (checking && updater.checkDone) {
			checking = false;
			// After a check the update screen appears only if an update was found, or if it is
			// already shown, to replace its "checking" line.
			if (updater.updateAvailable || currentScreen == UPDATE) {
				showScreen(UPDATE);
			}
		}
		repaint();
	}

	protected final void paint(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());
		// The background colour comes from table slot 238 plus ListBox.colorOffset.
		g.setColor(DataTable.getInt(238 + ListBox.colorOffset));
		g.fillRect(0, 0, getWidth(), getHeight());
		// A local copy, because refresh swaps list from other threads.
		ListBox box = list;
		if (box != null) {
			box.paint(g);
		}
	}

	protected final void keyPressed(int keyCode) {
		// In the chat, * refreshes only when pollIfDue reports true, and 0 opens the saved history
		// of the selected contact.
		if (currentScreen == CHAT && keyCode == KEY_STAR) {
			if (selectedContact.pollIfDue()) {
				refresh();
			}
		} else if (currentScreen == CHAT && keyCode == KEY_NUM0) {
			HistoryStore.showScreen(selectedContact.getDisplayName(), selectedContact.displayName);
		} else {
			handleEvent(getGameAction(keyCode), false);
		}
	}

	protected final void keyRepeated(int keyCode) {
		// held=true lets a held arrow key repeat its move while FIRE does not select again.
		handleEvent(getGameAction(keyCode), true);
	}

	protected final void pointerPressed(int x, int y) {
		list.handleClick(x, y);
		// The canvas is repainted after the click so that whatever the ListBox changed is drawn.
		repaint();
	}

	/** A game action from a key, or FIRE from a tap; a held key does not select again. */
	public final void handleEvent(int action, boolean held) {
		// One snapshot of list is used for the whole event, even if refresh replaces it meanwhile.
		ListBox box = list;
		if (action == UP) {
			box.moveUp(false);
		} else if (action == DOWN) {
			box.moveDown(false);
		} else if (action == LEFT) {
			box.selectPrevious();
		} else if (action == RIGHT) {
			box.selectNext();
		} else if (action == FIRE && !held) {
			select();
		}
		repaint();
	}

	public final void select() {
		// Select means different things depending on what is displayed. A MessageBox sends its
		// text; any other screen but this canvas is taken as a MainController form and submitted;
		// on the canvas the selected item's value is opened.
		Displayable shown = Midlet.getDisplay().getCurrent();
		if (shown instanceof MessageBox) {
			sendMessage(((MessageBox) shown).getText());
		} else if (shown != this) {
			MainController.getInstance().submit();
		} else {
			openScreen(list.getSelectedExtra());
		}
	}

	public final void exit() {
		// Exit from the MessageBox clears it and returns to the chat. Exit from a form shows the
		// current screen again. On the menu it stops the loop, disconnects unless idle, saves
		// traffic and ends the MIDlet. On a question it refuses. Elsewhere it goes to the parent:
		// CHAT to CONTACTS, PROFILE to PROFILES, CARD to CARDS, NOTE to noteReturn, the rest to
		// MENU.
		Displayable shown = Midlet.getDisplay().getCurrent();
		if (shown instanceof MessageBox) {
			MessageBox.reset();
			showScreen(CHAT);
		} else if (shown != this) {
			showScreen(currentScreen);
		} else if (currentScreen == MENU) {
			running = false;
			if (ConnectionManager.getState() != ConnectionManager.STATE_IDLE) {
				ConnectionManager.getInstance().disconnect();
			}
			TrafficCounter.getInstance().save();
			Midlet.getInstance().notifyDestroyed();
		} else if (currentScreen == QUESTION) {
			answer(1);
		} else {
			showScreen(currentScreen == CHAT ? CONTACTS : currentScreen == PROFILE ? PROFILES
					: currentScreen == CARD ? CARDS : currentScreen == NOTE ? noteReturn : MENU);
		}
	}

	/** Opens what an item's value names; 152 and 153 redraw the contact list and the chat. */
	public final void openScreen(int value) {
		// 152 and 153 rebuild their list only when it is the one shown; elsewhere they do nothing.
		if (value == 152 || value == 153) {
			if (currentScreen == (value == 152 ? CONTACTS : CHAT)) {
				refresh();
			}
		} else if (value == CHAT) {
			// The chat opens only when the navigator has a selected contact.
			selectedContact = navigator.getSelectedContact();
			if (selectedContact != null) {
				showScreen(CHAT);
			}
		} else if (value == WRITE) {
			// In the chat, WRITE shows the message box with the shared commands and makes it
			// provider, so tick ticks it. Elsewhere it acts as Exit.
			if (currentScreen == CHAT) {
				MessageBox box = MessageBox.getInstance();
				box.addCommand(selectCommand);
				box.addCommand(exitCommand);
				box.setCommandListener(commandHandler);
				provider = box;
				Midlet.getDisplay().setCurrent(box);
			} else {
				exit();
			}
		} else if (value == PROFILE) {
			// Slot 134 holds the chosen profile's key; the PROFILE header, MAKE_CURRENT and
			// RENAME_PROFILE read it.
			DataTable.setString(134, getSelectedKey());
			showScreen(PROFILE);
		} else if (value == CARD) {
			// Picks the found profile whose email equals the selected key. If none matches, card
			// keeps its previous value.
			for (int i = 0; i < found.size(); i++) {
				if (((UserProfile) found.elementAt(i)).email.equals(getSelectedKey())) {
					card = (UserProfile) found.elementAt(i);
				}
			}
			showScreen(CARD);
		} else if (value == CONNECT) {
			String login = LoginManager.getCurrentLogin();
			// Connecting needs slot 162 on and a stored profile for the current login; otherwise a
			// note explains and nothing starts.
			if (!DataTable.isEnabled(162) || !logins.exists(login)) {
				showNote("Подключение", "Нет текущего профиля: выберите его в Профилях.");
				return;
			}
			loginSent = false;
			ConnectionManager.getInstance().requestConnect();
			refresh();
		} else if (value == DISCONNECT) {
			ConnectionManager.getInstance().disconnect();
			refresh();
		} else if (value == MAKE_CURRENT || value == REMOVE_PROFILE) {
			if (value == MAKE_CURRENT) {
				LoginManager.setCurrentLogin(DataTable.getString(134));
			} else {
				logins.remove();
			}
			showScreen(PROFILES);
		} else if (value == RENAME_PROFILE || value == ADD_PROFILE) {
			// Renaming fills slots 115 and 119 with the profile's nick and password, and adding
			// clears them. The profile form edits these slots, and submit passes them to
			// saveProfile.
			renaming = value == RENAME_PROFILE;
			String nick = renaming ? DataTable.getString(134) : "";
			DataTable.setString(115, nick);
			DataTable.setString(119, renaming ? logins.getPassword(nick) : "");
			MainController.getInstance().showForm(MainController.PROFILE_FORM);
		} else if (value == RESET_SESSION || value == RESET_ALL) {
			// RESET_SESSION passes 1, the index getTraffic uses for the session figures, and
			// RESET_ALL passes 0.
			TrafficCounter.getInstance().resetSession(value == RESET_SESSION ? 1 : 0);
			showScreen(TRAFFIC);
		} else if (value == CHECK_UPDATE) {
			checking = true;
			updater.startCheck();
			showScreen(UPDATE);
		} else if (value == OPEN_PAGE) {
			if (!UpdateChecker.openUpdatePage()) {
				showNote("Обновление", "Не удалось открыть " + DataTable.getString(93));
			}
		} else if (value == ACCEPT || value == REFUSE) {
			answer(value == ACCEPT ? 0 : 1);
		} else if (value == ADD_FOUND) {
			addFound();
		} else if (value == MainController.SEARCH_FORM || value == MainController.PHONE_FORM || value == MainController.SETTINGS_FORM) {
			MainController.getInstance().showForm(value);
		} else if (value != 0) {
			showScreen(value);
		}
	}

	public final void showScreen(int screen) {
		currentScreen = screen;
		// Clearing provider stops tick from ticking a form or box once the canvas is back.
		provider = null;
		refresh();
		Midlet.getDisplay().setCurrent(this);
	}

	/** Rebuilds the current screen, keeping the selected item. */
	private void refresh() {
		// The selection survives the rebuild by key: the new box selects the item with the same
		// text. The box is filled before it is assigned, so paint and tick never see a half-built
		// list.
		String selected = getSelectedKey();
		ListBox box = new ListBox(ListBox.MODE_VERTICAL, getWidth(), getHeight(), currentScreen != CHAT && currentScreen != NOTE);
		build(box, currentScreen);
		box.selectByKey(selected);
		list = box;
		repaint();
	}

	public final String getSelectedKey() {
		ListBox box = list;
		return box == null ? null : box.getSelectedText();
	}

	private void build(ListBox box, int screen) {
		if (screen == MENU) {
			int state = ConnectionManager.getState();
			// Idle and error states count as offline. While connected, the header says "в сети"
			// only once LOGIN_OK has set 164, and "вход" until then.
			boolean offline = state == ConnectionManager.STATE_IDLE || state >= ConnectionManager.STATE_NETWORK_ERROR;
			header(box, "Меню: " + (DataTable.isEnabled(162) ? LoginManager.getCurrentLogin() : "нет профиля") + ", "
					+ (offline ? "не в сети" : state != ConnectionManager.STATE_CONNECTED ? "подключение" : DataTable.isEnabled(164) ? "в сети" : "вход"));
			add(box, "Контакты", CONTACTS);
			// The connection item has the fixed key "connection", so the selection stays on it
			// when its label switches between connect and disconnect.
			box.addItem(item("connection", offline ? "Подключиться" : "Отключиться", offline ? CONNECT : DISCONNECT), true);
			add(box, "Профили", PROFILES);
			add(box, "Поиск людей", MainController.SEARCH_FORM);
			add(box, "Телефонный контакт", MainController.PHONE_FORM);
			add(box, "Настройки", MainController.SETTINGS_FORM);
			add(box, "Обновление", UPDATE);
			add(box, "Трафик", TRAFFIC);
		} else if (screen == CONTACTS) {
			navigator.sort();
			Vector contacts = navigator.getContacts();
			header(box, "Контакты: " + contacts.size());
			for (int i = 0; i < contacts.size(); i++) {
				box.addItem(((RosterContact) contacts.elementAt(i)).view, true);
			}
			// Keeps the open chat's contact selected when returning to the list.
			if (selectedContact != null) {
				box.selectByKey(selectedContact.view.key);
			}
		} else if (screen == CHAT) {
			// Opening the chat clears the contact's pending flag before its icon is redrawn.
			selectedContact.pending = false;
			selectedContact.refreshIcon();
			box.setHeader(selectedContact.view);
			ObjectQueue messages = selectedContact.history.getMessages();
			for (int i = 0; i < messages.size(); i++) {
				box.addItem((ItemView) messages.get(i), false);
			}
			box.selectLast();
		} else if (screen == NOTE) {
			header(box, noteTitle);
			add(box, noteText, 0);
		} else if (screen == QUESTION) {
			// The question screen shows only the first queued message.
			Message message = (Message) MessageDispatcher.questionQueue.get(0);
			header(box, "Сообщение от " + message.address);
			add(box, message.text, 0);
			add(box, "Принять", ACCEPT);
			add(box, "Отклонить", REFUSE);
		} else if (screen == PROFILES) {
			header(box, "Профили");
			String[] names = logins.getNames();
			for (int i = 0; i < names.length; i++) {
				box.addItem(item(names[i], names[i].equals(LoginManager.getCurrentLogin()) ? names[i] + " (текущий)" : names[i], PROFILE), true);
			}
			add(box, "Добавить профиль", ADD_PROFILE);
		} else if (screen == PROFILE) {
			header(box, DataTable.getString(134));
			add(box, "Сделать текущим", MAKE_CURRENT);
			add(box, "Изменить", RENAME_PROFILE);
			add(box, "Удалить", REMOVE_PROFILE);
		} else if (screen == CARDS) {
			header(box, "Найдено: " + found.size());
			for (int i = 0; i < found.size(); i++) {
				box.addItem(((UserProfile) found.elementAt(i)).card, true);
			}
		} else if (screen == CARD) {
			box.setHeader(card.card);
			// params holds name and value pairs; a trailing odd entry is skipped.
			for (int i = 0; i + 1 < card.params.size(); i += 2) {
				add(box, card.params.get(i) + ": " + card.params.get(i + 1), 0);
			}
			add(box, "Добавить в контакты", ADD_FOUND);
		} else if (screen == TRAFFIC) {
			TrafficCounter traffic = TrafficCounter.getInstance();
			header(box, "Трафик, байт");
			add(box, "Сессия: принято " + traffic.getTraffic(1, 0) + ", отправлено " + traffic.getTraffic(1, 1), 0);
			add(box, "Всего: принято " + traffic.getTraffic(0, 0) + ", отправлено " + traffic.getTraffic(0, 1), 0);
			add(box, "Сбросить сессию", RESET_SESSION);
			add(box, "Сбросить всё", RESET_ALL);
		} else if (screen == UPDATE) {
			header(box, "Обновление, версия " + Midlet.version);
			if (updater.updateAvailable) {
				add(box, "Есть новая версия: " + DataTable.getString(92), 0);
				add(box, "Открыть " + DataTable.getString(93), OPEN_PAGE);
			} else {
				add(box, checking ? "Проверка..." : "Новой версии нет", 0);
			}
			add(box, "Проверить", CHECK_UPDATE);
		}
	}

	private static ItemView item(String key, String text, int value) {
		ItemView view = new ItemView(key, value);
		view.addElements(ChatElement.wrapText(text, Theme.defaultFont, 0));
		return view;
	}

	private static void add(ListBox box, String text, int value) {
		// Items with value 0 are added as not selectable, so plain text cannot be chosen.
		box.addItem(item(text, text, value), value != 0);
	}

	private static void header(ListBox box, String title) {
		ItemView view = new ItemView(title);
		view.addElements(ChatElement.wrapText(title, Theme.highlightFont, 0));
		box.setHeader(view);
	}

	public final void showNote(String title, String text) {
		noteTitle = title;
		noteText = text;
		// When one note replaces another, noteReturn keeps the screen from before the first, so
		// Exit skips both notes.
		if (currentScreen != NOTE) {
			noteReturn = currentScreen;
		}
		showScreen(NOTE);
	}

	/** phase 0 takes the strangers' messages in, 1 drops them and their senders' later ones. */
	private void answer(int phase) {
		// For a refusal, every queued message is marked seen before the dispatcher flushes with
		// the chosen phase.
		for (int i = 0; phase == 1 && i < MessageDispatcher.questionQueue.size(); i++) {
			MessageDispatcher.markSeen((Message) MessageDispatcher.questionQueue.get(i));
		}
		MessageDispatcher.phase = phase;
		MessageDispatcher.flush();
		asking = false;
		showScreen(questionReturn);
	}

	private static String ownNick() {
		// The user's own nick from the USER_INFO table, or storePrefix when the server sent none.
		String nick = (String) RosterContact.userInfo.lookup(RosterContact.keyNickname);
		return nick != null ? nick : RosterContact.storePrefix;
	}

	/** Shows the text in the open chat and sends it; without a connection the chat says so. */
	private void sendMessage(String text) {
		MessageBox.reset();
		RosterContact contact = selectedContact;
		// An empty text sends nothing and only returns to the chat.
		if (text.length() > 0) {
			Message message = new Message(0, contact.account, text, contact.displayName, false);
			contact.addMessage(1, message);
			// The message is shown in the chat and saved to history as type 1 with the current
			// time in milliseconds before any send is tried.
			HistoryStore.saveRecord(contact.getDisplayName(), text, (byte) 1, ownNick(), System.currentTimeMillis());
			if (ConnectionManager.getState() == ConnectionManager.STATE_CONNECTED) {
				ConnectionManager.getInstance().send(Packet.message(message.toBytes()));
			} else {
				// Without a connection the message is not sent: the chat logs it as a connection
				// event and it is removed from MessageLog's handlers.
				contact.history.logConnectionEvent(1, message);
				MessageLog.removeHandler(message);
			}
		}
		showScreen(CHAT);
	}

	/** Adds a phone contact to the list and to the server's list of the user. */
	public final void addContact(String name, String phones) {
		addToList(new RosterContact(0, new UserProfile(0, "phone", name, phones), true, false));
	}

	private void addToList(RosterContact contact) {
		navigator.add(contact);
		ConnectionManager.getInstance().send(Packet.addContact(contact.flags, contact.account, contact.displayName, contact.phones));
		// Rebuilds the contact list if it is the screen shown.
		openScreen(152);
	}

	/** Adds the found person and asks him for authorisation with the text at 412. */
	private void addFound() {
		// A person already listed under the same email gets a note, and nothing is sent.
		if (navigator.find(card.email) != null) {
			showNote(card.nickname, "Уже в списке контактов");
			return;
		}
		selectedContact = new RosterContact(0, card, true, false);
		addToList(selectedContact);
		Message request = new Message(0x8, card.email, "", card.nickname, false);
		// The request carries flags 0x8, an empty text, and two parts: the user's own nick and the
		// text at 412.
		request.parts = new String[] {ownNick(), DataTable.getString(412)};
		ConnectionManager.getInstance().send(Packet.message(request.toBytes()));
		showScreen(CONTACTS);
	}

	final void addPhoneContact(String name, String[] numbers) {
		// Both a name and at least one number are needed, and the phones are stored joined by
		// commas.
		if (name.length() == 0 || numbers.length == 0) {
			showNote("Телефонный контакт", "Нужны имя и хотя бы один телефон");
			return;
		}
		addContact(name, Codec.joinPhones(numbers));
		showScreen(CONTACTS);
	}

	final void importPhoneBook() {
		importer.resetAll();
		importer.loadKnownPhones(navigator.getPhoneContacts());
		importer.collectNewContacts();
		// Sends one new contact per call until sendNext reports none left.
		while (importer.sendNext()) {
		}
		// A non-zero result picks its message from REFUSALS; otherwise statistics 0 to 2 are
		// shown.
		showNote("Импорт", importer.result != 0 ? REFUSALS[importer.result] : "Просмотрено: " + importer.getStat(0)
				+ ", добавлено: " + importer.getStat(1) + ", повторов: " + importer.getStat(2));
	}

	final void exportPhoneBook() {
		importer.resetQueue();
		importer.collectContacts();
		// Writing to the phone book is skipped when collecting the phone's contacts failed.
		if (importer.result == 0) {
			importer.prepareToSend(navigator.getPhoneContacts());
			while (importer.createNextContact()) {
			}
		}
		showNote("Экспорт", importer.result != 0 ? REFUSALS[importer.result] : "Отобрано: " + importer.getStat(3)
				+ ", записано: " + importer.getStat(4) + ", уже в книге: " + importer.getStat(5));
	}

	/** Adds a profile, or renames the one at 134; a nick that another profile has is refused. */
	final void saveProfile(String nick, String password) {
		String old = DataTable.getString(134);
		if (nick.length() == 0) {
			showNote("Профиль", "Введите ник");
		} else if (logins.exists(nick) && !(renaming && nick.equals(old))) {
			showNote("Профиль", "Профиль " + nick + " уже есть");
		} else {
			if (renaming) {
				logins.replace(nick, password);
			} else {
				logins.add(nick, password, true);
			}
			showScreen(PROFILES);
		}
	}

	/** Runs on the connection's reader thread for every packet that arrives. */
	public final void handlePacket(Packet packet) {
		MessageReader reader = packet.reader();
		// A read error ends the handling of the packet where it stands; no error is shown.
		try {
			if (packet.type == Packet.LOGIN_OK) {
				// The interval arrives in seconds and is stored in milliseconds.
				ConnectionManager.setPingInterval(reader.readInt() * 1000L);
				// Slot 164 marks the login as done; the menu header reads it.
				DataTable.setBoolean(164, true);
				SoundPlayer.getInstance().playSound(1);
				if (currentScreen == MENU) {
					refresh();
				}
			} else if (packet.type == Packet.LOGIN_FAIL) {
				DataTable.putString(148, reader.readString());
				ConnectionManager.getInstance().disconnect();
				showNote("Вход не выполнен", DataTable.getString(148));
			} else if (packet.type == Packet.CONTACTS) {
				Vector contacts = new Vector();
				// A count, then that many contact records read field by field.
				for (int n = reader.readInt(); n > 0; n--) {
					// flags, group, address, nick, contact flags, status, phones, in the order read
					contacts.addElement(new RosterContact(0, reader.readInt(), reader.readInt(), reader.readString(), reader.readString(),
							reader.readInt(), reader.readInt(), reader.readString(), true, false));
				}
				navigator.setContacts(contacts);
				openScreen(152);
			} else if (packet.type == Packet.USER_INFO) {
				for (int n = reader.readInt(); n > 0; n--) {
					RosterContact.userInfo.put(reader.readString(), reader.readString());
				}
			} else if (packet.type == Packet.MESSAGE) {
				Message message = Message.read(reader);
				// Only messages that the navigator does not accept, and that lack flag 0x400, go
				// to MessageDispatcher.
				if (!navigator.accept(message, false) && (message.flags & 0x400) == 0) {
					MessageDispatcher.dispatch(message);
				}
			} else if (packet.type == Packet.ANSWER) {
				handleAnswer(reader);
			}
		} catch (IOException e) {
		}
	}

	/** A profile asked for a stranger becomes a contact; search results are listed as cards. */
	private void handleAnswer(MessageReader reader) throws IOException {
		// The answer holds the request type, the query, a time, a count of field names and the
		// names, then a count of profiles, each with one value per field.
		int asked = reader.readInt();
		String query = reader.readString();
		int time = reader.readInt();
		ObjectQueue fields = readStrings(reader, reader.readInt());
		Vector profiles = new Vector();
		for (int n = reader.readInt(); n > 0; n--) {
			profiles.addElement(new UserProfile(time, fields, readStrings(reader, fields.size())));
		}
		// For a profile request, profiles not yet listed become contacts, and the query is dropped
		// from the dispatcher once any profile comes back.
		if (asked == Packet.PROFILE_REQUEST) {
			for (int i = 0; i < profiles.size(); i++) {
				UserProfile profile = (UserProfile) profiles.elementAt(i);
				if (navigator.find(profile.email) == null) {
					navigator.add(new RosterContact(0, profile, true, false));
				}
			}
			if (profiles.size() > 0) {
				MessageDispatcher.forget(query);
			}
		} else {
			// Any other answer is a search result: it replaces the found list, which is then shown
			// as cards.
			found = profiles;
			showScreen(CARDS);
		}
	}

	private static ObjectQueue readStrings(MessageReader reader, int count) throws IOException {
		ObjectQueue strings = new ObjectQueue();
		for (int i = 0; i < count; i++) {
			strings.add(reader.readString());
		}
		return strings;
	}
}
