/*
 * Starts with sound off and presses a digit key on the title to open the main menu, then checks
 * its five-entry cursor. Up and left both step back from 0 to 4, down and right both step forward,
 * and down from 4 wraps to 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {
	@Test
	public void anyKeyOnTheTitleOpensTheMenuWhoseCursorWraps() {
		Phone.startCanvas();
		Phone.await("sound choice", () -> Phone.screen() == 1);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.await("title", () -> Phone.screen() == 2);
		Phone.press('1');
		Phone.await("menu", () -> Phone.screen() == 3 && Phone.menu() == 0);
		assertEquals(4, Phone.after(Phone.UP, "menuCursor"));
		assertEquals(0, Phone.after(Phone.DOWN, "menuCursor"));
		assertEquals(4, Phone.after(Phone.LEFT, "menuCursor"));
		assertEquals(0, Phone.after(Phone.RIGHT, "menuCursor"));
		for (int i = 1; i < 5; i++) {
			assertEquals(i, Phone.after(Phone.DOWN, "menuCursor"));
		}
		assertEquals(0, Phone.after(Phone.DOWN, "menuCursor"));
	}
}
