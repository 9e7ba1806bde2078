/*
 * Drives hero select and stage 1 play with held keys and ticks, then reads the hero's position and
 * state, the shots Vector and the map bytes. Most tests start in play through Host.play with the
 * hero at x 19, y 261; lastShotType reads field 0 of the last shot in the Vector.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** Jobs 3 and 4: hero select, then moving, firing and leaving stage 1. */
public class PlayTest {
	private static int lastShotType() throws Exception {
		return Host.item("shots", Host.list("shots").size() - 1)[0];
	}

	@Test
	public void selectTogglesTheHeroAndPlayUsesTheirSprites() throws Exception {
		Host.menu();
		Host.key(-5);
		assertEquals(11, Host.screen());
		// Waits for loadProgress to reach 200 before choosing, as Host.play does.
		Host.until(() -> {
			Host.tick(1);
			return Host.num("loadProgress") >= 200 ? true : null;
		});
		Host.key(-3);
		assertEquals(1, Host.num("heroType"));
		Host.key(-4);
		Host.key(-4);
		// -3 set heroType to 1 and each -4 toggles it, so two presses bring it back to 1.
		assertEquals(1, Host.num("heroType"));
		Host.tick(1);
		Host.key(-6);
		assertEquals(1, Host.screen());
		// Play loads heroFrames for heroType 1, whose [0][0][1] must be 21.
		assertEquals(21, ((int[][][]) Host.get("heroFrames"))[0][0][1]);
	}

	@Test
	public void levelOneWalksJumpsFiresAndExitsToStageNine() throws Exception {
		Host.play();
		assertEquals(261, Host.num("heroY"));
		Host.hold(-4);
		Host.tick(5);
		Host.release(-4);
		// Five held ticks give 8 pixels per tick: 19 + 40.
		assertEquals(19 + 40, Host.num("heroX"));
		// Key code 42, the '*' character, jumps: three ticks later the hero is over 40 pixels up,
		// and twelve more bring him back to 261.
		Host.key(42);
		Host.tick(3);
		assertTrue(Host.num("heroY") < 261 - 40);
		Host.tick(12);
		assertEquals(261, Host.num("heroY"));
		Host.hold(-5);
		Host.tick(2);
		Host.release(-5);
		assertEquals(4, lastShotType());
		// Reaching x 965 moves to stage 9 with the hero reset to x 9.
		Host.place(965, 261);
		assertEquals(9, Host.get("stage"));
		assertEquals(9, Host.num("heroX"));
	}

	@Test
	public void mapIsReadWholeFromAStreamThatGivesFewerBytesThanAsked() throws Exception {
		Host.play();
		byte[] map = (byte[]) Host.get("mapData");
		// The stream gives at most one byte per read, so loadMapData must keep reading until the
		// whole map is in.
		Host.call("loadMapData", new ByteArrayInputStream(map) {
			public int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1));
			}
		});
		assertArrayEquals(map, (byte[]) Host.get("mapData"));
	}

	@Test
	public void fireTakesTheAimOfStanceAndKeys() throws Exception {
		Host.play();
		Host.hold(-1);
		Host.hold(-5);
		Host.tick(1);
		Host.release(-1);
		Host.release(-5);
		// Up with fire gives shot type 5.
		assertEquals(5, lastShotType());
		Host.tick(5);
		Host.key(-2);
		Host.hold(-5);
		Host.tick(1);
		Host.release(-5);
		assertEquals(0x1100, Host.num("heroState") & 0xff00);
		int[] shot = Host.item("shots", Host.list("shots").size() - 1);
		assertEquals(4, shot[0]);
		assertEquals(1500, shot[6]);
		Host.key(-1);
		Host.tick(5);
		// A jump with down and fire held for seven ticks gives shot type 6.
		Host.key(42);
		Host.hold(-2);
		Host.hold(-5);
		Host.tick(7);
		Host.release(-2);
		Host.release(-5);
		assertEquals(6, lastShotType());
	}

	@Test
	public void meleeStrikesAnEnemyInReachInsteadOfFiring() throws Exception {
		Host.play();
		Host.place(140, 261);
		int[] ogre = Host.item("ogres", 0);
		// An ogre 12 pixels ahead is in reach, so fire strikes with action 0x200, makes no shot
		// and scores 50 + 50.
		ogre[2] = 152;
		Host.hold(-5);
		Host.tick(2);
		Host.release(-5);
		assertEquals(0x200, Host.num("heroState") & 0xf00);
		assertEquals(0, Host.list("shots").size());
		assertEquals(5, ogre[6]);
		assertEquals(50 + 50, Host.num("score"));
	}

	@Test
	public void airMeleeEndsOnItsLastFrame() throws Exception {
		Host.play();
		// Without fire the air action must end at its last frame, as action 0; with fire held it
		// must start again, as 0x100.
		for (int fire = 0; fire < 2; fire++) {
			Host.place(100, 261);
			Host.set("heroY", 150);
			Host.set("heroState", 0x2200);
			Host.set("heroAnim", 18);
			Host.set("heroFrame", 2);
			if (fire == 1) {
				Host.hold(-5);
			}
			Host.tick(1);
			Host.release(-5);
			assertEquals(fire * 0x100, Host.num("heroState") & 0xf00);
		}
	}

	@Test
	public void grenadesFlyOnlyWhileBombsLast() throws Exception {
		Host.play();
		// Key code 48, the '0' character, throws a grenade of type 7 only while bombs last, so one
		// bomb gives one shot over ten held ticks.
		Host.set("bombs", 1);
		Host.hold(48);
		Host.tick(2);
		assertEquals(7, lastShotType());
		assertEquals(0, Host.num("bombs"));
		Host.tick(8);
		Host.release(48);
		assertEquals(1, Host.list("shots").size());
	}

	@Test
	public void wallStopsTheHeroAndThePlatformIsEnteredFromBelow() throws Exception {
		Host.play();
		Host.place(300, 261);
		Host.hold(-4);
		Host.tick(5);
		Host.release(-4);
		// A wall stops the hero at x 312, 8 short of 320.
		assertEquals(320 - 8, Host.num("heroX"));
		Host.place(190, 261);
		Host.key(42);
		Host.tick(12);
		// Jumping at x 190 lands on the platform, with heroY at 216 - 11.
		assertEquals(216 - 11, Host.num("heroY"));
	}
}
