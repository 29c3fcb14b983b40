import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {
	private static int cursorAfter(int keyCode) {
		Phone.press(keyCode);
		return (Integer) Phone.get(GameCanvas.class, "menuCursor");
	}

	@Test
	public void anyKeyOnTheTitleOpensTheMenuWhoseCursorWraps() {
		Phone.startCanvas();
		Phone.await("sound choice", () -> Phone.screen() == 1);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.await("title", () -> Phone.screen() == 2);
		Phone.press('1');
		Phone.await("menu", () -> Phone.screen() == 3 && Phone.menu() == 0);
		assertEquals(4, cursorAfter(Phone.UP));
		assertEquals(0, cursorAfter(Phone.DOWN));
		assertEquals(4, cursorAfter(Phone.LEFT));
		assertEquals(0, cursorAfter(Phone.RIGHT));
		for (int i = 1; i < 5; i++) {
			assertEquals(i, cursorAfter(Phone.DOWN));
		}
		assertEquals(0, cursorAfter(Phone.DOWN));
	}
}
