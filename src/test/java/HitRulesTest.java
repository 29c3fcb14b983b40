/*
 * Checks the hit detector on each enemy kind by placing one enemy at the hero and calling
 * checkHits directly while the game is paused. A plain enemy scores 100 once and sets the hero's
 * velocityY to -20. Kind 1 needs two hits and kind 2 three. Kind 7 puts the hero in action 6 with
 * action 10 pending, kind 8 scores 1200 while showing 1100, and kind 9 adds 11 to the health
 * gauge, which reaches 50 from 45.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HitRulesTest {
	private EnemySprite hero;

	/** Puts an enemy of this kind in the hero's reach and checks the second frame of the hero's strike. */
	private PlayerSprite strike(int kind) {
		PlayerSprite enemy = GameCanvas.enemies[0];
		enemy.setup(kind, hero.centerX, hero.bottomY - 30, 43, 34);
		enemy.type = kind;
		hit(enemy);
		return enemy;
	}

	private void hit(PlayerSprite enemy) {
		// Action 3 at frame 1 is the strike frame checkHits tests; resetting comboCount makes each
		// landed hit add a flat 100 rather than a chained amount.
		hero.changeAction(3);
		hero.frameIndex = 1;
		hero.comboCount = 0;
		// Keeps the hero's feet 30 below the enemy's, wherever an earlier hit left either sprite.
		hero.bottomY = enemy.bottomY + 30;
		GameCanvas.hitDetector.checkHits(hero);
	}

	@Test
	public void enemiesReactByKind() {
		GameCanvas game = Phone.play();
		// Pausing keeps the game loop from moving or spawning sprites while the test thread calls
		// checkHits.
		game.hideNotify();
		Phone.await("pause", () -> Phone.screen() == 5);
		hero = Phone.hero();
		// Sends every enemy far below the view, so only the one set up by strike can be hit.
		for (PlayerSprite enemy : GameCanvas.enemies) {
			enemy.bottomY = 10000;
		}
		GameCanvas.score = 0;
		GameCanvas.healthGauge = 0;

		PlayerSprite plain = strike(0);
		assertEquals(100, GameCanvas.score);
		assertEquals(1, plain.action);
		assertEquals(-20, hero.velocityY);
		hit(plain);
		assertEquals(100, GameCanvas.score);

		PlayerSprite stepped = strike(1);
		// The first hit on kind 1 only advances its step; the second one scores.
		assertEquals(1, stepped.step);
		hit(stepped);
		assertEquals(200, GameCanvas.score);
		stepped = strike(2);
		assertEquals(1, stepped.step);
		hit(stepped);
		assertEquals(2, stepped.step);
		assertEquals(200, GameCanvas.score);
		hit(stepped);
		assertEquals(300, GameCanvas.score);

		PlayerSprite knocking = strike(7);
		assertEquals(6, hero.currentAction);
		assertEquals(10, hero.pendingAction);
		assertEquals(4, knocking.action);
		assertEquals(400, GameCanvas.score);

		strike(8);
		assertEquals(1100, GameCanvas.displayScore);
		assertEquals(1600, GameCanvas.score);

		GameCanvas.healthGauge = 0;
		strike(9);
		assertEquals(11, GameCanvas.healthGauge);
		GameCanvas.healthGauge = 45;
		strike(9);
		assertEquals(50, GameCanvas.healthGauge);
	}
}
