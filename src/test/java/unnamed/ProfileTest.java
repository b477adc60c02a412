/*
 * Checks LoginManager's profiles both through the app's profile forms and directly against its
 * record store, including that names come back in their order after a fresh load.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProfileTest {
	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
	}

	private static void submitProfile(MainScreen screen, int action, String nick, String password) throws Exception {
		// The form must be on screen before its fields are filled and Select is sent.
		screen.openScreen(action);
		Form form = (Form) FormBuilder.getInstance().getDisplayable();
		Emulator.waitFor(() -> Midlet.getDisplay().getCurrent() == form);
		((TextField) form.get(0)).setString(nick);
		((TextField) form.get(1)).setString(password);
		screen.commandHandler.commandAction(screen.selectCommand, form);
	}

	@Test
	public void profilesAreAddedRenamedAndADuplicateNickIsRefused() throws Exception {
		MainScreen screen = MainScreen.getInstance();
		screen.showScreen(MainScreen.PROFILES);
		submitProfile(screen, MainScreen.ADD_PROFILE, "first@mail.ru", "one");
		assertEquals(MainScreen.PROFILES, screen.currentScreen);
		assertEquals("one", screen.logins.getPassword("first@mail.ru"));
		submitProfile(screen, MainScreen.ADD_PROFILE, "first@mail.ru", "again");
		// A second add of the same nick lands on the note screen and leaves the first password as
		// it was.
		assertEquals(MainScreen.NOTE, screen.currentScreen);
		assertEquals("one", screen.logins.getPassword("first@mail.ru"));
		// The test sets entry 134 to the profile that the following rename, and later the removal,
		// should act on.
		DataTable.setString(134, "first@mail.ru");
		submitProfile(screen, MainScreen.RENAME_PROFILE, "renamed@mail.ru", "two");
		assertEquals("two", screen.logins.getPassword("renamed@mail.ru"));
		assertFalse(screen.logins.exists("first@mail.ru"));
		DataTable.setString(134, "renamed@mail.ru");
		screen.openScreen(MainScreen.REMOVE_PROFILE);
	}

	@Test
	public void profilesSurviveARestartInOrderAndTheCurrentLoginFollowsRenameAndRemove() {
		// Starting from an empty store keeps earlier runs' names out of the expected order.
		new RecordRingBuffer("Logins", 10).deleteStore();
		LoginManager logins = new LoginManager();
		logins.add("a@mail.ru", "1", true);
		logins.add("b@mail.ru", "2", true);
		assertArrayEquals(new String[] {"a@mail.ru", "b@mail.ru"}, new LoginManager().getNames());
		LoginManager.setCurrentLogin("a@mail.ru");
		DataTable.setString(134, "a@mail.ru");
		logins.replace("c@mail.ru", "3");
		assertEquals("c@mail.ru", LoginManager.getCurrentLogin());
		assertArrayEquals(new String[] {"c@mail.ru", "b@mail.ru"}, new LoginManager().getNames());
		DataTable.setString(134, "c@mail.ru");
		logins.remove();
		assertFalse(DataTable.isEnabled(162));
		new LoginManager();
		assertEquals("b@mail.ru", LoginManager.getCurrentLogin());
		// The screen gets a manager that reads the store as this test left it.
		MainScreen.getInstance().logins = new LoginManager();
	}
}
