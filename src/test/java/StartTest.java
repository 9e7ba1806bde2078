/*
 * Boots the MIDlet, records each distinct screen until the door screen is fully up, then needs two
 * left soft presses, the second after scrollOffset drops below 5, to reach the menu.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Job 1: splash, logo, the door screen, and two left soft presses to the menu. */
public class StartTest {
	@Test
	public void splashesLeadToTheDoorsAndTwoLeftSoftPressesToTheMenu() throws Exception {
		Host.boot();
		List<Integer> seen = new ArrayList<Integer>();
		Host.until(() -> {
			int screen = Host.screen();
			if (seen.isEmpty() || seen.get(seen.size() - 1) != screen) {
				seen.add(screen);
			}
			return screen == 7 && Host.num("scrollOffset") >= 100 ? true : null;
		});
		// Splash 10 and logo 9 must come before door screen 7.
		assertEquals(Arrays.asList(10, 9, 7), seen);
		Host.key(-6);
		assertEquals(7, Host.screen());
		Host.until(() -> Host.num("scrollOffset") < 5 ? true : null);
		Host.key(-6);
		Host.until(() -> Host.screen() == 0 ? true : null);
	}
}
