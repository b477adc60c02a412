package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * Shows the forms that FormBuilder builds from the table, with MainScreen's Select and Exit, and
 * carries out a form when the user selects OK.
 */
public final class MainController {
	public static final int SEARCH_FORM = 156;
	public static final int PROFILE_FORM = 110;
	public static final int PHONE_FORM = 761;
	public static final int SETTINGS_FORM = 866;
	/** The action of the phone contact form (865): add it, import from or export to the phone book. */
	public static Item extraItem = new ChoiceGroup("Действие", ChoiceGroup.EXCLUSIVE,
			new String[] {"Добавить контакт", "Импорт из телефонной книги", "Экспорт в телефонную книгу"}, null);
	private static MainController instance;
	private Form shown;
	private int currentForm;

	private MainController() {
	}

	public static MainController getInstance() {
		if (instance == null) {
			instance = new MainController();
		}
		return instance;
	}

	/** form is the slot where a form's table begins, or one whose number says where it begins. */
	public final void showForm(int form) {
		if (form == SEARCH_FORM) {
			fitCities();
		}
		if (shown != null) {
			// an item belongs to one form at a time, so the old form lets go of extraItem
			shown.deleteAll();
		}
		FormBuilder builder = FormBuilder.getInstance();
		int start = DataTable.getInt(form);
		builder.loadForm(start > 0 ? start : form);
		shown = (Form) builder.getDisplayable();
		currentForm = form;
		MainScreen screen = MainScreen.getInstance();
		shown.addCommand(screen.selectCommand);
		shown.addCommand(screen.exitCommand);
		shown.setCommandListener(screen.commandHandler);
		Item nick = shown.size() > 1 ? shown.get(1) : null;
		// FormBuilder's tick edits item 1 of a form where that is the nickname field
		screen.provider = nick instanceof TextField && nick.getLabel() == DataTable.getString(739) ? builder : null;
		Midlet.getDisplay().setCurrent(shown);
	}

	/**
	 * The search form lists the cities of the chosen country (19): "any" and its city names, whose
	 * ids lie in the tables at 500, 597 and 713.
	 */
	private static void fitCities() {
		int country = DataTable.getInt(19);
		int first = country == 2 ? 507 : country == 3 ? 686 : 492;
		int last = first;
		while (country != 0 && DataTable.getString(last + 1).length() > 0) {
			last++;
		}
		DataTable.setInt(343, first);
		DataTable.setInt(344, last);
		if (DataTable.getInt(20) > last - first) {
			DataTable.setInt(20, 0);
		}
	}

	/** Saves the form's entries and does what the form is for. */
	public final void submit() {
		FormBuilder.getInstance().saveFormValues();
		MainScreen screen = MainScreen.getInstance();
		if (currentForm == SEARCH_FORM) {
			screen.showNote("Поиск", "Запрос отправлен, ждите ответа.");
			ConnectionManager.getInstance().send(Packet.search(FormBuilder.getInstance().buildInfoFields()));
		} else if (currentForm == PROFILE_FORM) {
			screen.saveProfile(DataTable.getString(115), DataTable.getString(119));
		} else if (currentForm == PHONE_FORM) {
			int action = ((ChoiceGroup) extraItem).getSelectedIndex();
			if (action == 1) {
				screen.importPhoneBook();
			} else if (action == 2) {
				screen.exportPhoneBook();
			} else {
				screen.addPhoneContact(DataTable.getString(30), FormBuilder.collectNumbers(27));
			}
		} else {
			screen.showScreen(MainScreen.MENU);
		}
	}
}
