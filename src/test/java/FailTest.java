/*
 * Lands one strike on stage 1 and checks that the fail scene (sceneId 4) stores the 100 points as
 * the best score, both in memory and in record store GRM1. On the fail screen, right soft opens
 * the dialog and right soft again comes back; left soft then restarts play at score 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FailTest {
	@Test
	public void landingAfterAStrikeFailsAndSavesTheBest() throws Exception {
		Phone.play();
		Phone.strike();
		Phone.await("fail", () -> Phone.scene() == 4);
		assertEquals(100, GameCanvas.highScore);
		assertEquals(100, Phone.saved()[0]);

		Phone.press(Phone.SOFT_RIGHT);
		Phone.await("return to menu?", () -> Phone.scene() == 2 && (Integer) Phone.get(GameCanvas.class, "pageState") == 6);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.await("fail", () -> Phone.scene() == 4);
		Phone.press(Phone.SOFT_LEFT);
		Phone.awaitPlay();
		assertEquals(0, Phone.scene());
		assertEquals(0, GameCanvas.score);
	}
}
