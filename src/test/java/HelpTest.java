/*
 * Opens Help from main-menu entry 2 and checks helpOffset. It stays at 0 on up and rises by one
 * per down until it reaches the last offset that still fills six lines. It then stops there, and
 * right soft returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {
	@Test
	public void helpScrollsWithinItsLinesAndRightSoftGoesBack() {
		Phone.toMenu();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.await("help", () -> Phone.menu() == 4);
		int last = ((String[]) Phone.get(GameCanvas.class, "helpLines")).length - 6;
		assertEquals(0, Phone.after(Phone.UP, "helpOffset"));
		for (int offset = 1; offset <= last; offset++) {
			assertEquals(offset, Phone.after(Phone.DOWN, "helpOffset"));
		}
		assertEquals(last, Phone.after(Phone.DOWN, "helpOffset"));
		assertEquals(last - 1, Phone.after(Phone.UP, "helpOffset"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.await("menu", () -> Phone.menu() == 0);
	}
}
