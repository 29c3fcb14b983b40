/*
 * Picks the third of three unlocked stages and checks that play starts on stageIndex 2, with the
 * hero at 80, 190 and a score of 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayLoadTest {
	@Test
	public void choosingAStageLoadsItAndPutsTheHeroOnTheGround() {
		Phone.toStageSelect(3);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.awaitPlay();
		assertEquals(2, GameCanvas.stageIndex);
		assertEquals(80, Phone.hero().centerX);
		assertEquals(190, Phone.hero().bottomY);
		assertEquals(0, GameCanvas.score);
	}
}
