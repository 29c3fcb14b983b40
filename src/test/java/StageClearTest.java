/*
 * Clears stage 1 twice from a stageProgress of 9950. The first clear unlocks stage 2 and saves it.
 * The second clear, replayed from the stage select, leaves two unlocked. Left soft on the victory
 * scene then goes straight into the next stage.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageClearTest {
	@Test
	public void passingTheTargetClearsTheStageAndUnlocksTheNextOnce() throws Exception {
		Phone.play();
		GameCanvas.stageProgress = 9950;
		Phone.strike();
		Phone.await("victory", () -> Phone.scene() == 3);
		assertEquals(2, GameCanvas.unlockedStages);
		assertEquals(2, Phone.saved()[1]);

		Phone.press(Phone.SOFT_RIGHT);
		Phone.await("stage select", () -> Phone.screen() == 3 && Phone.menu() == 12);
		Phone.press(Phone.FIRE);
		Phone.awaitPlay();
		assertEquals(0, GameCanvas.stageIndex);
		GameCanvas.stageProgress = 9950;
		Phone.strike();
		Phone.await("victory", () -> Phone.scene() == 3);
		assertEquals(2, GameCanvas.unlockedStages);

		Phone.press(Phone.SOFT_LEFT);
		Phone.awaitPlay();
		assertEquals(1, GameCanvas.stageIndex);
		assertEquals(0, Phone.scene());
	}
}
