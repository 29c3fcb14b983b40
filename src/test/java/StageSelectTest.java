import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageSelectTest {
	private static int stageAfter(int keyCode) {
		Phone.press(keyCode);
		return (Integer) Phone.get(Phone.current(), "helpIndex");
	}

	@Test
	public void theCursorWrapsWithinTheUnlockedStagesAndRightSoftGoesBack() {
		Phone.toMenu();
		GameCanvas.unlockedStages = 3;
		Phone.press(Phone.FIRE);
		Phone.await("stage select", () -> Phone.menu() == 12);
		assertEquals(2, stageAfter(Phone.UP));
		assertEquals(0, stageAfter(Phone.DOWN));
		assertEquals(1, stageAfter(Phone.DOWN));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.await("menu", () -> Phone.menu() == 0);
		Phone.press(Phone.FIRE);
		Phone.await("stage select", () -> Phone.menu() == 12);
		Phone.press(Phone.SOFT_LEFT);
		Phone.awaitPlay();
		assertEquals(1, GameCanvas.stageIndex);
	}
}
