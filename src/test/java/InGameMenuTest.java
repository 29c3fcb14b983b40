/*
 * Walks the in-game menu that left soft opens in play (sceneId 2, pageState 0) through its four
 * entries: Resume, Settings, Help and Return to menu. The Return to menu entry opens a confirm
 * dialog on page 6, where left soft means yes and right soft means no. The test then checks a
 * later case: after that dialog was answered Yes from the fail screen, a No in a new run leads
 * back to the in-game menu rather than to the fail scene.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InGameMenuTest {
	private static int page() {
		return (Integer) Phone.get(GameCanvas.class, "pageState");
	}

	private static int cursor() {
		return (Integer) Phone.get(GameCanvas.class, "menuCursor");
	}

	/** Opens the in-game menu, moves the cursor down to the entry and chooses it. */
	private static void choose(int entry) {
		// Outside play, the caller has just left a page of the menu with right soft, and the wait
		// below expects page 0 to be back.
		if (Phone.scene() == 0) {
			Phone.press(Phone.SOFT_LEFT);
		}
		Phone.await("the in-game menu", () -> Phone.scene() == 2 && page() == 0);
		while (cursor() != entry) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
	}

	/** Starts stage 1 from the main menu. */
	private static void stageOne() {
		Phone.press(Phone.FIRE);
		Phone.await("stage select", () -> Phone.menu() == 12);
		Phone.press(Phone.FIRE);
		Phone.awaitPlay();
	}

	@Test
	public void leftSoftInPlayOpensResumeSettingsHelpAndReturnToMenu() {
		Phone.play();
		Phone.press(Phone.SOFT_LEFT);
		Phone.await("the in-game menu", () -> Phone.scene() == 2 && page() == 0);
		// The cursor wraps: up from 0 goes to 3, and down from 3 goes back to 0.
		Phone.press(Phone.UP);
		assertEquals(3, cursor());
		Phone.press(Phone.DOWN);
		assertEquals(0, cursor());
		choose(0);
		Phone.await("play", () -> Phone.scene() == 0);
		choose(1);
		Phone.await("settings", () -> page() == 3);
		Phone.press(Phone.SOFT_RIGHT);
		choose(2);
		Phone.await("help", () -> page() == 4);
		Phone.press(Phone.SOFT_RIGHT);
		choose(3);
		Phone.await("return to menu?", () -> page() == 6);
		Phone.press(Phone.SOFT_RIGHT);
		choose(3);
		Phone.await("return to menu?", () -> page() == 6);
		Phone.press(Phone.SOFT_LEFT);
		Phone.await("menu", () -> Phone.screen() == 3 && Phone.menu() == 0);

		// After Yes from the fail screen's dialog, a later run's No goes back to the in-game menu.
		stageOne();
		Phone.strike();
		Phone.await("fail", () -> Phone.scene() == 4);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.await("return to menu?", () -> page() == 6);
		Phone.press(Phone.SOFT_LEFT);
		Phone.await("menu", () -> Phone.screen() == 3 && Phone.menu() == 0);
		stageOne();
		choose(3);
		Phone.await("return to menu?", () -> page() == 6);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(2, Phone.scene());
		assertEquals(0, page());
	}
}
