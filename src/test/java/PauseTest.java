/*
 * Checks that hideNotify pauses the game (screenState 5) and that any key resumes the screen it
 * left. On the Help page the menu state is kept. In play the hero keeps its position and the same
 * enemies array stays, so resuming does not reload the stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class PauseTest {
	private static void pauseAndResume(GameCanvas game, int screen) {
		game.hideNotify();
		Phone.await("pause", () -> Phone.screen() == 5);
		Phone.press('1');
		Phone.await("resume", () -> Phone.screen() == screen);
	}

	@Test
	public void hidingTheCanvasPausesAndAnyKeyResumesWhereItWas() {
		GameCanvas game = Phone.toMenu();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.await("help", () -> Phone.menu() == 4);
		pauseAndResume(game, 3);
		assertEquals(4, Phone.menu());

		Phone.press(Phone.SOFT_RIGHT);
		Phone.await("menu", () -> Phone.menu() == 0);
		Phone.press(Phone.FIRE);
		Phone.await("stage select", () -> Phone.menu() == 12);
		Phone.press(Phone.FIRE);
		Phone.awaitPlay();
		EnemySprite hero = Phone.hero();
		Phone.hold(Phone.RIGHT);
		// Moving right first makes an unchanged centerX after the pause meaningful; waiting for
		// action 0 makes sure the hero has stopped before its position is read.
		Phone.await("the hero to move", () -> hero.centerX > 100);
		Phone.release(Phone.RIGHT);
		Phone.await("the hero to stop", () -> hero.currentAction == 0);
		PlayerSprite[] enemies = GameCanvas.enemies;
		int x = hero.centerX;
		pauseAndResume(game, 4);
		assertEquals(x, hero.centerX);
		assertSame(enemies, GameCanvas.enemies);
		assertEquals(0, Phone.scene());
	}
}
