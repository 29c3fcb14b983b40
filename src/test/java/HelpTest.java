import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {
	private static int offsetAfter(int keyCode) {
		Phone.press(keyCode);
		return (Integer) Phone.get(Phone.current(), "menuOffset");
	}

	@Test
	public void helpScrollsWithinItsLinesAndRightSoftGoesBack() {
		Phone.toMenu();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.await("help", () -> Phone.menu() == 4);
		int last = ((String[]) Phone.get(GameCanvas.class, "menuLabels1")).length - 6;
		assertEquals(0, offsetAfter(Phone.UP));
		for (int offset = 1; offset <= last; offset++) {
			assertEquals(offset, offsetAfter(Phone.DOWN));
		}
		assertEquals(last, offsetAfter(Phone.DOWN));
		assertEquals(last - 1, offsetAfter(Phone.UP));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.await("menu", () -> Phone.menu() == 0);
	}
}
