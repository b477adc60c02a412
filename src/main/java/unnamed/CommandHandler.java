/*
 * Routes the app's LCDUI commands. MultiME.previewCommandAction sees each command first and
 * consumes it by returning true; otherwise the command is matched by identity against the main
 * screen's exit and select commands and the matching action runs.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import multime.MultiME;

public final class CommandHandler implements CommandListener {
	static {
		MultiME.classLoaded("w");
	}

	public CommandHandler() {
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (MultiME.previewCommandAction(this, command, displayable)) {
			return;
		}
		
		MainScreen mainScreen = MainScreen.getInstance();
		
		if (command == null) {
			return;
		}
		
		if (command == mainScreen.exitCommand) {
			mainScreen.exit();
		}
		
		if (command == mainScreen.selectCommand) {
			mainScreen.select();
		}
	}

	// Static initializer
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("w");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
