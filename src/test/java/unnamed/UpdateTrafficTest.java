/*
 * Tests the update check against the local chat server's HTTP port and the traffic counter's
 * totals and session. staticSuperCleaningRoutine drops a singleton so getInstance builds one that
 * reads the changed version or stored counts. getTraffic's first argument picks totals (0) or the
 * session (1), its second received (0) or sent (1).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class UpdateTrafficTest {
	@BeforeClass
	public static void boot() throws Exception {
		// The chat server answers any request on that port with its one update line, whatever the
		// path.
		Midlet.verURL = "http://127.0.0.1:" + Emulator.server().getHttpPort() + "/update";
	}

	@After
	public void restoreVersion() {
		Midlet.version = "2.0.0";
	}

	private static UpdateChecker checkAs(String version) throws Exception {
		// Only a checker built after the reset reads the new version; the check runs on its own,
		// so the method waits for checkDone.
		Midlet.version = version;
		UpdateChecker.staticSuperCleaningRoutine();
		final UpdateChecker checker = UpdateChecker.getInstance();
		checker.startCheck();
		Emulator.waitFor(() -> checker.checkDone);
		return checker;
	}

	@Test
	public void aCheckFromTheAppShowsTheNewerVersionAndOpensItsPage() throws Exception {
		MainScreen screen = MainScreen.getInstance();
		screen.showScreen(MainScreen.UPDATE);
		screen.openScreen(MainScreen.CHECK_UPDATE);
		Emulator.waitFor(() -> "Есть новая версия: Новые смайлы и быстрый поиск".equals(screen.getSelectedKey()));
		assertEquals("Новые смайлы и быстрый поиск", DataTable.getString(92));
		assertEquals("http://127.0.0.1:8042/download", DataTable.getString(93));
		screen.openScreen(MainScreen.OPEN_PAGE);
		assertEquals(MainScreen.UPDATE, screen.currentScreen);
	}

	@Test
	public void theCheckIsWeeklyAndComparesVersionsByNumber() throws Exception {
		// Eight days since the last check make one due; a finished check makes it not due again.
		DataTable.setLong(90, System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
		UpdateChecker.staticSuperCleaningRoutine();
		assertTrue(UpdateChecker.getInstance().isCheckDue());
		// Versions compare part by part as numbers: the served one is newer than 2.0.10 but not
		// than 2.1.0, and 2.10.0 counts as newer still.
		assertTrue(checkAs("2.0.10").updateAvailable);
		assertFalse(UpdateChecker.getInstance().isCheckDue());
		assertFalse(checkAs("2.1.0").updateAvailable);
		assertFalse(checkAs("2.10.0").updateAvailable);
	}

	@Test
	public void trafficIsCountedByDirectionKeptAndResetFromTheApp() throws Exception {
		TrafficCounter traffic = TrafficCounter.getInstance();
		traffic.resetSession(0);
		traffic.getTraffic(0, 0);
		traffic.addTraffic(1, 100);
		traffic.addTraffic(0, 40);
		// Kinds 0 and 2 both count as received (40 + 5 = 45), kind 1 as sent.
		traffic.addTraffic(2, 5);
		traffic.save();
		TrafficCounter.staticSuperCleaningRoutine();
		traffic = TrafficCounter.getInstance();
		assertEquals(100, traffic.getTraffic(1, 1));
		assertEquals(45, traffic.getTraffic(0, 0));
		MainScreen screen = MainScreen.getInstance();
		screen.showScreen(MainScreen.TRAFFIC);
		assertEquals("Сессия: принято 45, отправлено 100", screen.getSelectedKey());
		screen.openScreen(MainScreen.RESET_SESSION);
		assertEquals("Сессия: принято 0, отправлено 0", screen.getSelectedKey());
		// Resetting the session leaves the total of 100 sent; resetting all clears it.
		assertEquals(100, traffic.getTraffic(0, 1));
		screen.openScreen(MainScreen.RESET_ALL);
		assertEquals(0, traffic.getTraffic(0, 1));
	}

	@Test
	public void aNewPeriodResetsOnlyTheSession() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Totals 500 and 600, session counts 50 and 60; the test expects the totals to load and
		// the session to start at 0.
		int[] stored = {0, 500, 600, 50, 60};
		for (int i = 0; i < stored.length; i++) {
			out.writeInt(stored[i]);
		}
		RecordRingBuffer store = new RecordRingBuffer("traffic", 1);
		store.deleteStore();
		store.addRecord(bytes.toByteArray());
		TrafficCounter.staticSuperCleaningRoutine();
		TrafficCounter traffic = TrafficCounter.getInstance();
		assertEquals(0, traffic.getTraffic(1, 0));
		assertEquals(500, traffic.getTraffic(0, 0));
		assertEquals(600, traffic.getTraffic(0, 1));
	}
}
