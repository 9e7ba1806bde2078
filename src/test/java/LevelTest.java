/*
 * Plays from stage 1 into the stage 9 boss fight and fires until no ogres are left. It then checks
 * that level 2 begins in stage 10 with the lives kept, and that clearing it stores the score and
 * shows a screen that ignores fire until 21 more ticks pass.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 9: the stage 9 boss falls, level 2 starts in stage 10, and its end shows the ending. */
public class LevelTest {
	@Test
	public void bossDownLeadsToLevelTwoAndItsEndToTheEnding() throws Exception {
		Host.play();
		Host.set("heroX", 965);
		Host.tick(1);
		Host.set("heroX", 250);
		Host.key(-2);
		Host.hold(-5);
		Host.until(() -> {
			Host.tick(1);
			return Host.list("ogres").isEmpty() ? true : null;
		});
		Host.release(-5);
		assertEquals(3, Host.num("lives"));
		Host.tick(1);
		assertEquals(10, Host.get("stage"));
		assertEquals(2, Host.num("currentLevel"));
		int score = Host.num("score");
		Host.list("ogres").removeAllElements();
		Host.tick(1);
		assertEquals(8, Host.screen());
		assertEquals(score, ((int[]) Host.call("readHighScores"))[0]);
		Host.key(-5);
		assertEquals(8, Host.screen());
		Host.tick(21);
		Host.key(-5);
		assertEquals(0, Host.screen());
	}
}
