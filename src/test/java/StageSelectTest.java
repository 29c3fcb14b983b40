/*
 * With three stages unlocked, the stage cursor wraps from 0 up to 2 and back. Right soft returns
 * to the menu, and left soft starts the stage under the cursor, which is still 1 when the select
 * is reopened.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageSelectTest {
	@Test
	public void theCursorWrapsWithinTheUnlockedStagesAndRightSoftGoesBack() {
		Phone.toStageSelect(3);
		assertEquals(2, Phone.after(Phone.UP, "stageCursor"));
		assertEquals(0, Phone.after(Phone.DOWN, "stageCursor"));
		assertEquals(1, Phone.after(Phone.DOWN, "stageCursor"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.await("menu", () -> Phone.menu() == 0);
		Phone.press(Phone.FIRE);
		Phone.await("stage select", () -> Phone.menu() == 12);
		Phone.press(Phone.SOFT_LEFT);
		Phone.awaitPlay();
		assertEquals(1, GameCanvas.stageIndex);
	}
}
