/*
 * Checks prisoners, pickups and crates in stage 1 with every ogre removed first, so only those
 * objects react to the hero. Their Vectors hold the game's own int arrays, and addPickup spawns a
 * pickup of a given type at the hero.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Jobs 6 and 7: prisoners, pickups and crates in stage 1. */
public class PrisonerTest {
	@Before
	public void toPlay() throws Exception {
		Host.play();
		Host.list("ogres").removeAllElements();
	}

	@Test
	public void shotPrisonerDropsHisPickupAndLeaves() throws Exception {
		int[] prisoner = Host.item("prisoners", 0);
		Host.place(420, 261);
		// Facing -1 turns the hero before firing at the prisoner.
		Host.set("facing", -1);
		Host.paint();
		Host.hold(-5);
		Host.tick(2);
		Host.release(-5);
		assertEquals(1, prisoner[5]);
		Host.tick(6);
		// Field 5 steps from 1 to 2, and the dropped pickup has type 1 at y 272.
		assertEquals(2, prisoner[5]);
		int[] pickup = Host.item("pickups", 0);
		assertEquals(1, pickup[2]);
		assertEquals(272, pickup[1]);
		Host.tick(22);
		// 22 ticks later the shot prisoner has left the list, which keeps one.
		assertEquals(1, Host.list("prisoners").size());
	}

	@Test
	public void eachPickupTypeIsCollected() throws Exception {
		Host.place(100, 261);
		// Types 0 to 3 must add 1 to heroLife, lives and bombs and 200 to score, and each pickup
		// must be gone after collection.
		Host.set("heroLife", 0);
		String[] field = { "heroLife", "lives", "bombs", "score" };
		int[] gain = { 1, 1, 1, 200 };
		for (int type = 0; type < 4; type++) {
			int before = Host.num(field[type]);
			Host.call("addPickup", 100, 272, type, 0);
			Host.tick(1);
			assertEquals(before + gain[type], Host.num(field[type]));
			assertEquals(0, Host.list("pickups").size());
		}
		// The score pickup also leaves a particle whose field 2 is 200.
		assertEquals(200, Host.item("particles", 0)[2]);
	}

	@Test
	public void cratesStackCarryTheHeroAndBreakIntoPickups() throws Exception {
		int[] lower = Host.item("obstacles", 0);
		int[] upper = Host.item("obstacles", 1);
		// The upper crate sits 24 above the lower one at 248.
		assertEquals(248, lower[2]);
		assertEquals(224, upper[2]);
		Host.place(252, 190);
		Host.tick(3);
		// Dropped at x 252 from y 190, the hero stands on the upper crate at 225 - 11.
		assertEquals(225 - 11, Host.num("heroY"));
		Host.place(200, 261);
		Host.hold(-5);
		Host.until(() -> {
			Host.tick(1);
			// Fires until the obstacle count falls to two.
			return Host.list("obstacles").size() == 2 ? true : null;
		});
		Host.release(-5);
		assertEquals(2, Host.item("pickups", 0)[2]);
		assertEquals(3, Host.item("movies", 1)[0]);
		Host.tick(8);
		// Eight ticks later the upper crate has fallen to 248, where the lower one stood.
		assertEquals(248, upper[2]);
	}
}
