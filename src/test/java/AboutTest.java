/*
 * Drives the phone from the main menu into the About page and checks which credit lines a paint
 * draws. A recording graphics captures each drawString call while painting into an offscreen image
 * of screen size, and the result is compared with six-line slices of the game's aboutLines. One
 * down shifts the slice by one, up shifts it back, and right soft returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public class AboutTest {
	/** Paints offscreen as the phone does and keeps the strings drawn. */
	static final class Recorder extends J2SEDisplayGraphics {
		/**
		 * Filled in call order by drawString, so equality with a slice checks both which lines
		 * were drawn and their order.
		 */
		final List<String> strings = new ArrayList<>();

		Recorder(J2SEMutableImage image) {
			super(clipped((Graphics2D) image.getImage().getGraphics()), image);
		}

		private static Graphics2D clipped(Graphics2D g) {
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			return g;
		}

		public void drawString(String text, int x, int y, int anchor) {
			strings.add(text);
			super.drawString(text, x, y, anchor);
		}
	}

	private static List<String> painted(GameCanvas game) {
		Recorder recorder = new Recorder(new J2SEMutableImage(GameCanvas.screenWidth, GameCanvas.screenHeight));
		game.paint(recorder);
		return recorder.strings;
	}

	@Test
	public void aboutShowsTheVisibleCreditLinesAndScrolls() {
		GameCanvas game = Phone.toMenu();
		// Three downs move the main-menu cursor from entry 0 to entry 3, whose page sets menuState
		// to 5.
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.await("about", () -> Phone.menu() == 5);
		List<String> credits = Arrays.asList((String[]) Phone.get(GameCanvas.class, "aboutLines"));
		assertEquals(credits.subList(0, 6), painted(game));
		Phone.press(Phone.DOWN);
		assertEquals(credits.subList(1, 7), painted(game));
		Phone.press(Phone.UP);
		assertEquals(credits.subList(0, 6), painted(game));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.await("menu", () -> Phone.menu() == 0);
	}
}
