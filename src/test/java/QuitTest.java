/*
 * Chooses Quit, main-menu entry 4, whose confirm page is menuState 6. Right soft returns to the
 * menu, and left soft destroys the MIDlet.
 */
import org.junit.Test;

public class QuitTest {
	private static void chooseQuit() {
		while ((Integer) Phone.get(GameCanvas.class, "menuCursor") != 4) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.await("quit?", () -> Phone.menu() == 6);
	}

	@Test
	public void rightSoftReturnsToTheMenuAndLeftSoftEndsTheMidlet() {
		Phone.toMenu();
		GameMidlet midlet = (GameMidlet) GameMidlet.midlet;
		chooseQuit();
		Phone.press(Phone.SOFT_RIGHT);
		Phone.await("menu", () -> Phone.menu() == 0);
		chooseQuit();
		Phone.press(Phone.SOFT_LEFT);
		Phone.await("the MIDlet to end", () -> (Boolean) Phone.get(midlet, "destroyed"));
	}
}
