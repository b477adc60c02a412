/*
 * Checks the forms that MainController and FormBuilder show: a search that finds a user and adds
 * them as a contact, saving field edits into DataTable slots, cutting an over-long nick, the field
 * array built from the search slots, and choices that reset other slots, rebuild the form or
 * preview a sound. The form data lives in DataTable and FormBuilder is a single shared instance.
 * The @After hook therefore writes the search slots back to fixed values after every test. Items
 * are reached by their position in the form, so these tests depend on the order in which
 * FormBuilder adds them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class FormTest {
	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
	}

	@After
	public void clearTheSearch() throws Exception {
		Emulator.disconnect();
		// The numbers array below holds pairs of slot and value. For example 16 and 17 go back to
		// -1 and the rest to 0, so the next form opens from the same state.
		DataTable.setString(13, "");
		DataTable.setString(21, "");
		int[] numbers = {14, 0, 15, 0, 16, -1, 17, -1, 18, 0, 19, 0, 20, 0, 24, 0, 25, 0};
		for (int i = 0; i < numbers.length; i += 2) {
			DataTable.setInt(numbers[i], numbers[i + 1]);
		}
	}

	/**
	 * Shows a form and waits up to ten seconds, through Emulator.waitFor, until the display really
	 * shows it, because setting the current displayable does not take effect at once.
	 */
	private static Form show(int form) throws Exception {
		MainController.getInstance().showForm(form);
		Form shown = (Form) FormBuilder.getInstance().getDisplayable();
		Emulator.waitFor(() -> Midlet.getDisplay().getCurrent() == shown);
		return shown;
	}

	@Test
	public void aSearchFindsAUserWhoIsThenAddedAsAContact() throws Exception {
		Emulator.connect("masha@mail.ru", "masha");
		MainScreen screen = MainScreen.getInstance();
		Form form = show(MainController.SEARCH_FORM);
		((TextField) form.get(0)).setString("olga@list.ru");
		// Firing the select command on the search form runs the search. The test expects the
		// result on the CARDS screen with olga selected.
		screen.commandHandler.commandAction(screen.selectCommand, form);
		Emulator.waitFor(() -> screen.currentScreen == MainScreen.CARDS && Midlet.getDisplay().getCurrent() == screen);
		assertEquals("olga@list.ru", screen.getSelectedKey());
		screen.select();
		assertEquals(MainScreen.CARD, screen.currentScreen);
		// ADD_FOUND adds the found card to the roster, where it carries the server's display name
		// for olga.
		screen.openScreen(MainScreen.ADD_FOUND);
		assertEquals("Оля", MainScreen.navigator.find("olga@list.ru").displayName);
	}

	@Test
	public void aFormSavesItsEditsIntoTheSlotsItShows() throws Exception {
		Form form = show(MainController.SEARCH_FORM);
		((TextField) form.get(1)).setString("Оля");
		((TextField) form.get(6)).setString("20");
		((TextField) form.get(7)).setString("2.5");
		((ChoiceGroup) form.get(8)).setSelectedIndex(2, true);
		// Only this call copies the edited fields into DataTable. The test expects the text "20"
		// in slot 16, "2.5" as 2 in slot 17, and the choice index 2 in slot 19.
		FormBuilder.getInstance().saveFormValues();
		assertEquals("Оля", DataTable.getString(21));
		assertEquals(20, DataTable.getInt(16));
		assertEquals(2, DataTable.getInt(17));
		assertEquals(2, DataTable.getInt(19));
	}

	@Test
	public void aNickTooWideIsCutAtItsEnd() throws Exception {
		int capacity = DataTable.getInt(308);
		DataTable.setInt(308, 100);
		try {
			Form form = show(MainController.SEARCH_FORM);
			// The nick is "Ян" plus 58 more letters, 60 characters in all, which the tick must cut
			// to its first 53 with slot 308 at 100.
			StringBuffer nick = new StringBuffer("Ян");
			while (nick.length() < 60) {
				nick.append('я');
			}
			((TextField) form.get(1)).setString(nick.toString());
			// The tick time is ten seconds ahead, so any delay it waits for is treated as passed.
			FormBuilder.getInstance().tick(System.currentTimeMillis() + 10000, 65);
			assertEquals(nick.substring(0, 53), ((TextField) form.get(1)).getString());
		} finally {
			DataTable.setInt(308, capacity);
		}
	}

	@Test
	public void theSearchFieldsFollowTheFormsRules() {
		FormBuilder builder = FormBuilder.getInstance();
		DataTable.setString(13, "olga@list.ru");
		// The address is split at its '@', giving "olga" and "list.ru".
		String[] fields = builder.buildInfoFields();
		assertEquals("olga", fields[0]);
		assertEquals("list.ru", fields[1]);
		DataTable.setString(13, "olga");
		DataTable.setInt(14, 3);
		// With no '@' in slot 13 and slot 14 at 3, the domain field is still expected to read
		// "list.ru".
		assertEquals("list.ru", builder.buildInfoFields()[1]);
		DataTable.setString(13, "");
		DataTable.setString(21, "Оля");
		DataTable.setInt(16, 20);
		DataTable.setInt(19, 2);
		fields = builder.buildInfoFields();
		assertEquals("Оля", fields[2]);
		assertEquals("20", fields[7]);
		assertNull(fields[8]);
		// With slot 20 left at 0, field 15 reads "39". Once slot 20 is 3, field 11 reads "4003"
		// and field 15 is null.
		assertEquals("39", fields[15]);
		DataTable.setInt(20, 3);
		fields = builder.buildInfoFields();
		assertEquals("4003", fields[11]);
		assertNull(fields[15]);
	}

	@Test
	public void choicesResetOthersReshowTheFormAndPreviewSounds() throws Exception {
		DataTable.setInt(24, 5);
		DataTable.setInt(25, 7);
		Form form = show(MainController.SEARCH_FORM);
		((ChoiceGroup) form.get(10)).setSelectedIndex(3, true);
		// The item change is passed to the builder by hand, since setSelectedIndex alone fires no
		// listener. Index 3 of item 10 lands in slot 18 and zeroes slots 24 and 25.
		FormBuilder.getInstance().itemStateChanged(form.get(10));
		assertEquals(3, DataTable.getInt(18));
		assertEquals(0, DataTable.getInt(24));
		assertEquals(0, DataTable.getInt(25));
		Form again = (Form) FormBuilder.getInstance().getDisplayable();
		// The choice makes the builder show a newly built form, so later items must be read from
		// this new instance.
		assertNotSame(form, again);
		((ChoiceGroup) again.get(11)).setSelectedIndex(4, true);
		FormBuilder.getInstance().itemStateChanged(again.get(11));
		assertEquals(0, DataTable.getInt(18));
		assertEquals(4, DataTable.getInt(24));
		again = (Form) FormBuilder.getInstance().getDisplayable();
		((ChoiceGroup) again.get(8)).setSelectedIndex(3, true);
		FormBuilder.getInstance().itemStateChanged(again.get(8));
		// Choosing index 3 in item 8 changes the options of item 9, and the rebuilt form is read
		// again here.
		assertEquals("Алматы", ((ChoiceGroup) ((Form) FormBuilder.getInstance().getDisplayable()).get(9)).getString(1));

		Form settings = show(MainController.SETTINGS_FORM);
		assertEquals(DataTable.getString(824), settings.get(5).getLabel());
		Thread.sleep(600);
		((ChoiceGroup) settings.get(5)).setSelectedIndex(2, true);
		FormBuilder.getInstance().itemStateChanged(settings.get(5));
		// Choosing a sound in the settings form plays it for preview and keeps the same form on
		// screen.
		assertEquals("/chime.mid", SoundPlayer.getInstance().currentTrack);
		assertSame(settings, FormBuilder.getInstance().getDisplayable());
		// a started track stays the player that the next sound stops
		Player playing = SoundPlayer.getInstance().player;
		assertNotNull(playing);
		SoundPlayer.getInstance().playerUpdate(playing, PlayerListener.STARTED, null);
		assertSame(playing, SoundPlayer.getInstance().player);
	}
}
