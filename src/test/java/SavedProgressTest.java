/*
 * Clears stage 1 from a stageProgress of 9950 with one strike, then fails the next stage. It stops
 * the first MIDlet, zeroes the progress in memory and starts a new one. The new one must read the
 * best score and two unlocked stages back from the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SavedProgressTest {
	@Test
	public void aNewLaunchLoadsTheBestScoreAndTheUnlockedStages() {
		Phone.play();
		GameCanvas.stageProgress = 9950;
		Phone.strike();
		Phone.await("victory", () -> Phone.scene() == 3);
		Phone.press(Phone.SOFT_LEFT);
		Phone.awaitPlay();
		Phone.strike();
		Phone.await("fail", () -> Phone.scene() == 4);

		long best = GameCanvas.highScore;
		assertTrue(best > 0);
		GameMidlet first = (GameMidlet) GameMidlet.midlet;
		Phone.set(GameCanvas.class, "running", false);
		Phone.await("the game to end", () -> (Boolean) Phone.get(first, "destroyed"));
		GameCanvas.highScore = 0;
		GameCanvas.unlockedStages = 1;
		new NinjaMidlet().startApp();
		Phone.await("the new game", () -> GameMidlet.midlet != first && Phone.current() instanceof GameCanvas);
		assertEquals(best, GameCanvas.highScore);
		assertEquals(2, GameCanvas.unlockedStages);
	}
}
