/*
 * Paints single frames of play into a 240 by 320 offscreen image and samples pixels to check
 * mirrored scenery, the blinking boss, the right soft label and the fade overlay.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** What paintGame shows: scenery transforms, the blinking boss, soft keys and the fade. */
public class DrawTest {
	@Before
	public void toPlay() throws Exception {
		Host.play();
	}

	@Test
	public void mirroredSceneryIsDrawnOnceMirrored() throws Exception {
		Image shot = Host.paint();
		// A red pixel at x 54 with none at x 33 shows the piece drawn once, mirrored, and not also
		// unmirrored.
		assertEquals(0xff3030, Host.pixel(shot, 54, 252));
		assertFalse(Host.pixel(shot, 33, 252) == 0xff3030);
	}

	@Test
	public void onlyTheBossBlinks() throws Exception {
		Host.call("startLevel", 2);
		Host.call("addOgre", 3, 200, 261);
		Host.set("bossFlashTimer", 2);
		// With bossFlashTimer set and the camera on the boss, the pixel at 100, 250 must show the
		// flash colour.
		Host.set("cameraX", 200);
		assertEquals(0xff6000, Host.pixel(Host.paint(), 100, 250));
	}

	@Test
	public void rightSoftLabelSitsInTheBar() throws Exception {
		Image shot = Host.paint();
		boolean drawn = false;
		// Any non-black pixel in the strip x 180 to 219, y 303 to 319 counts as the label.
		for (int y = 303; y < 320; y++) {
			for (int x = 180; x < 220; x++) {
				drawn |= Host.pixel(shot, x, y) != 0;
			}
		}
		assertTrue(drawn);
	}

	@Test
	public void fadeCoversTheScreenAtItsLevel() throws Exception {
		short[] line = new short[240];
		// In 4444 ARGB, 0xf000 has a full alpha nibble and zero colour nibbles, so it is opaque
		// black.
		java.util.Arrays.fill(line, (short) 0xf000);
		Host.set("fadeLines", line);
		Host.set("fadeActive", true);
		Image shot = Host.paint();
		// fadeActive is switched back off so no later paint sees the fade.
		Host.set("fadeActive", false);
		assertEquals(0, Host.pixel(shot, 120, 160));
	}
}
