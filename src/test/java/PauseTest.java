/*
 * Checks the pause menu opened by the right soft key or by hideNotify during play. While it is
 * open, the timer and the hero stay still, and a sound setting made on the menu's sound screen
 * survives opening and closing it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: the pause menu, from the right soft key or from losing the screen. */
public class PauseTest {
	private static boolean paused() throws Exception {
		return (Boolean) Host.get("menuOpen");
	}

	@Test
	public void rightSoftPausesPlayAndBothRowsWork() throws Exception {
		Host.play();
		Host.key(-7);
		assertTrue(paused());
		// Three held ticks while paused must leave timeTick and the hero's x of 19 unchanged.
		int tick = Host.num("timeTick");
		Host.hold(-4);
		Host.tick(3);
		Host.release(-4);
		assertEquals(tick, Host.num("timeTick"));
		assertEquals(19, Host.num("heroX"));
		Host.key(-6);
		assertFalse(paused());
		Host.call("hideNotify");
		assertTrue(paused());
		// The second pause row leads back to the main menu after one tick.
		Host.key(-2);
		Host.key(-5);
		Host.tick(1);
		assertEquals(0, Host.screen());
	}

	@Test
	public void soundLeftOffStaysOffThroughThePauseMenu() throws Exception {
		Host.menu();
		Host.key(-2);
		Host.key(-2);
		Host.key(-5);
		Host.hold(-4);
		Host.tick(1);
		Host.release(-4);
		Host.key(-6);
		Host.play();
		Host.key(-7);
		Host.key(-6);
		assertFalse((Boolean) Host.get("soundOn"));
	}
}
