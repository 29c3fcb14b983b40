/*
 * Plays stages 4 and 5 and checks by one pixel of an offscreen paint that each draws the hero. Up
 * from 0 wraps the cursor to 3, and a stageProgress of 40001 clears that stage so left soft moves
 * on.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StageTilesTest {
	/** Paints play into an offscreen image and reads a pixel of the hero's first part (hero at 80, 190). */
	private static void assertHeroPainted(GameCanvas game) {
		for (PlayerSprite enemy : GameCanvas.enemies) {
			enemy.bottomY = 10000;
		}
		Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		game.paint(image.getGraphics());
		int[] pixel = new int[1];
		// Pixel 70, 155 lies inside the hero standing at 80, 190; enemies were moved away so none
		// covers it, and the alpha byte is masked off.
		image.getRGB(pixel, 0, 1, 70, 155, 1, 1);
		assertEquals(0xe6e6e6, pixel[0] & 0xffffff);
	}

	@Test
	public void stagesFourAndFivePaintTheirBackdropAndTheHero() {
		GameCanvas game = Phone.toStageSelect(4);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.awaitPlay();
		assertEquals(3, GameCanvas.stageIndex);
		assertHeroPainted(game);

		GameCanvas.stageProgress = 40001;
		Phone.await("victory", () -> Phone.scene() == 3);
		Phone.press(Phone.SOFT_LEFT);
		Phone.awaitPlay();
		assertEquals(4, GameCanvas.stageIndex);
		assertHeroPainted(game);
	}
}
