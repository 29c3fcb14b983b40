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
		int last = ((String[]) Phone.get(GameCanvas.class, "menuLabels1")).length - 6;
		assertEquals(0, Phone.after(Phone.UP, "menuOffset"));
		for (int offset = 1; offset <= last; offset++) {
			assertEquals(offset, Phone.after(Phone.DOWN, "menuOffset"));
		}
		assertEquals(last, Phone.after(Phone.DOWN, "menuOffset"));
		assertEquals(last - 1, Phone.after(Phone.UP, "menuOffset"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.await("menu", () -> Phone.menu() == 0);
	}
}
