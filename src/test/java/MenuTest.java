/*
 * Checks the main menu and the hero-select, story, sound, help and high-score screens it opens;
 * each test starts on the menu through Host.menu. Each screen's back key must return to the menu
 * with the cursor reset to 0, which lets row count from the top every time. The high-score test
 * writes its own table straight into the record store the game reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Jobs 2, 11, 12 and 13: the menu and the screens it opens. */
public class MenuTest {
	@Before
	public void toMenu() throws Exception {
		Host.menu();
		assertEquals(0, Host.screen());
	}

	/**
	 * Counts from row 0, which holds because every screen's back key resets the cursor.
	 */
	private static void row(int row) throws Exception {
		for (int i = 0; i < row; i++) {
			Host.key(-2);
		}
		Host.key(-5);
	}

	@Test
	public void cursorStaysOnSixRowsAndEachRowOpensItsScreen() throws Exception {
		// Eight presses each way against six rows show the cursor stops at 5 and at 0 without
		// wrapping.
		for (int i = 0; i < 8; i++) {
			Host.key(-2);
		}
		assertEquals(5, Host.num("menuCursor"));
		for (int i = 0; i < 8; i++) {
			Host.key(-1);
		}
		assertEquals(0, Host.num("menuCursor"));
		int[] screens = { 11, 2, 6, 3, 5 };
		// The third screen goes back with the left soft key, -6; the others use the right soft
		// key, -7.
		int[] back = { -7, -7, -6, -7, -7 };
		for (int r = 0; r < screens.length; r++) {
			row(r);
			assertEquals(screens[r], Host.screen());
			Host.tick(1);
			Host.key(back[r]);
			assertEquals(0, Host.screen());
			assertEquals(0, Host.num("menuCursor"));
		}
	}

	@Test
	public void storyAndHelpScrollBetweenTheirEnds() throws Exception {
		int[] rows = { 1, 3 };
		String[] scroll = { "storyScroll", "helpScroll" };
		// Forty held ticks each way must reach both ends: 13 and 5 at the bottom, 0 at the top.
		int[] last = { 28 - 15, 13 - 8 };
		for (int i = 0; i < 2; i++) {
			row(rows[i]);
			Host.hold(-2);
			Host.tick(40);
			Host.release(-2);
			assertEquals(last[i], Host.num(scroll[i]));
			Host.hold(-1);
			Host.tick(40);
			Host.release(-1);
			assertEquals(0, Host.num(scroll[i]));
			Host.key(-7);
		}
	}

	@Test
	public void highScoresShowTheStoredTableBestFirst() throws Exception {
		int[] table = { 900, 800, 700, 600, 500, 400, 300, 200 };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < 8; i++) {
			out.writeInt(table[i]);
		}
		RecordStore store = RecordStore.openRecordStore("highmark", true);
		byte[] data = bytes.toByteArray();
		// The table is eight big-endian ints in one record of the highmark store, added if the
		// store is empty and otherwise written over record 1.
		if (store.getNumRecords() == 0) {
			store.addRecord(data, 0, data.length);
		} else {
			store.setRecord(1, data, 0, data.length);
		}
		store.closeRecordStore();
		row(4);
		assertArrayEquals(table, (int[]) Host.get("scores"));
		// One paint checks the stored table draws without throwing.
		Host.paint();
	}

	@Test
	public void noMusicPlayerLeavesTheLoopRunning() throws Exception {
		// The player is restored in finally so later tests keep it.
		Object music = Host.get("music");
		Host.set("music", null);
		try {
			Host.call("updateMusic");
		} finally {
			Host.set("music", music);
		}
	}

	@Test
	public void soundTogglesOncePerPressAndLeftSoftReturns() throws Exception {
		row(2);
		Host.hold(-4);
		// Three ticks of a held -4 must toggle soundOn only once.
		Host.tick(3);
		assertFalse((Boolean) Host.get("soundOn"));
		Host.release(-4);
		Host.hold(-3);
		Host.tick(1);
		Host.release(-3);
		assertTrue((Boolean) Host.get("soundOn"));
		Host.key(-6);
		assertEquals(0, Host.screen());
	}
}
