/*
 * Exercises each enemy kind in stage 1 and the stage 9 boss by placing the hero near one entry of
 * the ogres Vector, stepping, and reading that entry's int fields. Host.item returns the game's
 * own arrays, so reads after a tick show live changes and writes feed the next tick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Job 5: the four enemy kinds of updateOgres in stage 1 and the stage 9 boss. */
public class EnemyTest {
	@Before
	public void toPlay() throws Exception {
		Host.play();
	}

	private static int action() throws Exception {
		// Keeps only the action bits of heroState: 0 is no action, and 0x400 follows a hit.
		return Host.num("heroState") & 0xf00;
	}

	@Test
	public void kindZeroFleesFromTheHeroWithoutHarm() throws Exception {
		int[] ogre = Host.item("ogres", 0);
		Host.place(150, 261);
		Host.tick(6);
		// Within six ticks the kind-zero ogre's field 6 turns 1 and its x, field 2, passes 180.
		assertEquals(1, ogre[6]);
		assertTrue(ogre[2] > 180);
		Host.tick(10);
		assertTrue(ogre[2] > 200);
		assertEquals(0, action());
	}

	@Test
	public void kindOneWalksUpAndStrikes() throws Exception {
		int[] ogre = Host.item("ogres", 1);
		Host.place(380, 261);
		Host.tick(4);
		assertTrue(ogre[2] < 420);
		// Ticks one at a time until the strike lands and the hero's action turns 0x400.
		Host.until(() -> {
			Host.tick(1);
			return action() == 0x400 ? true : null;
		});
		assertEquals(2, ogre[6]);
	}

	@Test
	public void kindTwoFliesOverAndDropsBombs() throws Exception {
		int[] ogre = Host.item("ogres", 2);
		Host.place(560, 261);
		Host.tick(6);
		assertTrue(ogre[2] < 600);
		// The flying kind keeps y 200, and its bomb is the first shot, with type 1 and field 8 at
		// 0.
		assertEquals(200, ogre[3]);
		int[] bomb = Host.item("shots", 0);
		assertEquals(1, bomb[0]);
		assertEquals(0, bomb[8]);
	}

	@Test
	public void shotsKillAnEnemyForItsScoreAndItDiesAnimated() throws Exception {
		int[] ogre = Host.item("ogres", 2);
		Host.place(596, 261);
		Host.hold(-1);
		Host.hold(-5);
		Host.until(() -> {
			Host.tick(1);
			return ogre[7] == 1 ? true : null;
		});
		Host.release(-1);
		Host.release(-5);
		assertEquals(3 * 10 + 80, Host.num("score"));
		assertEquals(5, ogre[6]);
		assertEquals(2, Host.list("movies").size() - 1);
		Host.tick(3);
		// Three more ticks after the death must leave four entries in ogres.
		assertEquals(4, Host.list("ogres").size());
	}

	@Test
	public void bossRamsOnBothSidesAndFires() throws Exception {
		// x 965 takes stage 1 to stage 9, as PlayTest shows, and the second place sets the hero at
		// x 300 there, with the boss as ogres entry 0.
		Host.place(965, 261);
		Host.place(300, 261);
		int[] boss = Host.item("ogres", 0);
		Host.key(-2);
		Host.tick(2);
		assertEquals(1, boss[6]);
		assertEquals(0, Host.item("shots", 0)[8]);
		assertEquals(0, action());
		// Putting the boss at x 320 and zeroing its field 9 must make the next tick's ram hit.
		boss[2] = 320;
		boss[9] = 0;
		Host.tick(1);
		assertEquals(0x400, action());
	}
}
