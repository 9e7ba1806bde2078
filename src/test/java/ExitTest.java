import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Job 14: the menu's last row ends the running loop and the MIDlet. */
public class ExitTest {
	@Test
	public void lastMenuRowEndsTheLoop() throws Exception {
		Host.boot();
		Host.until(() -> Host.screen() == 7 && Host.num("scrollOffset") >= 100 ? true : null);
		Host.key(-6);
		Host.until(() -> Host.num("scrollOffset") < 5 ? true : null);
		Host.key(-6);
		Host.until(() -> Host.screen() == 0 ? true : null);
		assertNotNull(Host.loopThread());
		for (int i = 0; i < 5; i++) {
			Host.key(-2);
		}
		Host.key(-5);
		Host.until(() -> Host.loopThread() == null ? true : null);
	}
}
