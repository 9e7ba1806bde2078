/*
 * Boots to the door screen, opens the menu with two left soft presses, chooses the sixth row, and
 * waits for the game loop thread and then the current MIDlet to go away.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 14: the menu's last row ends the running loop and the MIDlet. */
public class ExitTest {
	@Test
	public void lastMenuRowEndsTheLoopAndTheMidlet() throws Exception {
		Host.boot();
		Host.until(() -> Host.screen() == 7 && Host.num("scrollOffset") >= 100 ? true : null);
		Host.key(-6);
		Host.until(() -> Host.num("scrollOffset") < 5 ? true : null);
		Host.key(-6);
		Host.until(() -> Host.screen() == 0 ? true : null);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Main);
		for (int i = 0; i < 5; i++) {
			Host.key(-2);
		}
		Host.key(-5);
		// The loop thread is found by a runLoop frame in its stack, so null means it has ended.
		Host.until(() -> Host.loopThread() == null ? true : null);
		Host.until(() -> MIDletBridge.getCurrentMIDlet() instanceof Main ? null : true);
	}
}
