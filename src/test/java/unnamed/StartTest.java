/*
 * Checks that the MIDlet starts on the main screen with version 2.0.0 and that the menu's cursor,
 * Select and Exit work.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
	}

	@Test
	public void midletShowsTheMainScreenAndSelectAndExitWork() throws Exception {
		MainScreen screen = MainScreen.getInstance();
		assertSame(screen, Emulator.firstScreen);
		assertEquals("2.0.0", Midlet.version);
		screen.showScreen(MainScreen.MENU);
		assertEquals("Контакты", screen.getSelectedKey());
		// Two steps down from the first item, Контакты, reach Профили; Select opens the profiles
		// screen and Exit goes back to the menu.
		screen.handleEvent(javax.microedition.lcdui.Canvas.DOWN, false);
		screen.handleEvent(javax.microedition.lcdui.Canvas.DOWN, false);
		assertEquals("Профили", screen.getSelectedKey());
		screen.commandHandler.commandAction(screen.selectCommand, screen);
		assertEquals(MainScreen.PROFILES, screen.currentScreen);
		screen.commandHandler.commandAction(screen.exitCommand, screen);
		assertEquals(MainScreen.MENU, screen.currentScreen);
	}
}
