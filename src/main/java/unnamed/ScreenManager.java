package unnamed;

/**
 * Brings a list screen up to date after its content changed.
 */
public final class ScreenManager {
	private ScreenManager() {
	}

	public static void update(ListScreen screen) {
		screen.setCurrentIndex(screen.currentIndex);
	}
}
