/*
 * Watches the first enemies spawn above the view and fall, then checks that one pushed 251 below
 * scrollY is retired or set to action 1. It then checks that the hero's jump rises above 150 and
 * lands back at 190. Holding right or left stops the hero 20 pixels from each screen edge.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayMoveTest {
	@Test
	public void theHeroJumpsMovesWithinTheScreenAndEnemiesFallAndLeave() {
		Phone.play();
		EnemySprite hero = Phone.hero();
		Phone.await("a second enemy", () -> GameCanvas.enemyIndex == 1);
		PlayerSprite first = GameCanvas.enemies[0], second = GameCanvas.enemies[1];
		assertTrue(first.status != -1 && second.bottomY < first.bottomY && second.bottomY <= GameCanvas.scrollY);
		int y = second.bottomY;
		Phone.await("the enemy to fall", () -> second.bottomY > y);
		// Moves the enemy below the view at once instead of waiting for it to fall that far.
		second.bottomY = GameCanvas.scrollY + 251;
		Phone.await("the enemy retired", () -> second.action == 1 || second.status == -1);

		Phone.hold(Phone.UP);
		Phone.await("a jump", () -> hero.currentAction == 2);
		Phone.release(Phone.UP);
		Phone.await("the hero in the air", () -> hero.bottomY < 150);
		Phone.await("the landing", () -> hero.currentAction == 0 && hero.bottomY == 190);

		Phone.hold(Phone.RIGHT);
		Phone.await("the right edge", () -> hero.centerX == GameCanvas.screenWidth - 20);
		Phone.sleep(300);
		assertEquals(GameCanvas.screenWidth - 20, hero.centerX);
		Phone.release(Phone.RIGHT);
		Phone.hold(Phone.LEFT);
		Phone.await("the left edge", () -> hero.centerX == 20);
		Phone.sleep(300);
		assertEquals(20, hero.centerX);
		Phone.release(Phone.LEFT);

	}
}
