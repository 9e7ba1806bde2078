/*
 * Checks how a hit, a fall off the map and the run-out timer each cost a life, how game over with
 * no lives left stores the score and returns to the menu, and how the high-score table keeps its
 * best eight. Each test starts in play through Host.play, where the hero has three lives.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Job 8: dying, respawning for a life, and game over into the high scores. */
public class DeathTest {
	@Before
	public void toPlay() throws Exception {
		Host.play();
	}

	@Test
	public void aHitKillsAndTheHeroRespawnsForALife() throws Exception {
		Host.call("addDamage", 1);
		// Masking with 0xf00 keeps the action bits of heroState, and one point of damage must set
		// them to 0x400 at once.
		assertEquals(0x400, Host.num("heroState") & 0xf00);
		Host.until(() -> {
			Host.tick(1);
			// until stops on the first non-null value, so returning null keeps ticking until the
			// action bits clear.
			return (Host.num("heroState") & 0xf00) == 0 ? true : null;
		});
		assertEquals(2, Host.num("lives"));
		assertEquals(1, Host.num("heroLife"));
	}

	@Test
	public void fallingOffTheMapAndTheTimerCostALife() throws Exception {
		Host.set("heroX", 472);
		// Eight ticks from x 472 must cost one life and leave heroY above 320.
		Host.tick(8);
		assertEquals(2, Host.num("lives"));
		assertTrue(Host.num("heroY") < 320);
		Host.set("timeLeft", 0);
		Host.tick(1);
		assertEquals(1, Host.num("lives"));
		// Running the timer out also resets it to 99.
		assertEquals(99, Host.num("timeLeft"));
	}

	@Test
	public void noLivesLeftEndsTheGameAndSavesTheScore() throws Exception {
		Host.set("lives", 0);
		Host.set("score", 4321);
		Host.set("timeLeft", 0);
		Host.tick(2);
		assertEquals(4, Host.screen());
		assertEquals(4321, ((int[]) Host.call("readHighScores"))[0]);
		Host.key(-5);
		assertEquals(0, Host.screen());
	}

	@Test
	public void scoresKeepTheBestEightHighestFirst() throws Exception {
		// Nine scores compete for eight slots, so the lowest, 10, must drop out.
		int[] played = { 30, 90, 10, 50, 70, 20, 80, 40, 60 };
		for (int i = 0; i < played.length; i++) {
			Host.call("saveHighScores", played[i]);
		}
		int[] best = (int[]) Host.call("readHighScores");
		assertArrayEquals(new int[] { 90, 80, 70, 60, 50, 40, 30, 20 }, best);
	}
}
