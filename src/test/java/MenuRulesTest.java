/*
 * Calls GameCanvas's input and layout helpers directly once the game loop has stopped, so the loop
 * cannot consume keys between calls. consumeKey reports a press only once, while isKeyHeld lasts
 * until release. clampMenuIndex stops at the bounds of its range. wrapText splits text into lines
 * no wider than the limit and drops nothing but the newlines.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class MenuRulesTest {
	/**
	 * Invokes a private method of GameCanvas by name and parameter types; the null receiver means
	 * it must be static.
	 */
	private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method method = GameCanvas.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(null, args);
	}

	private static int clamp(int index, int max, int direction) throws Exception {
		return (Integer) call("clampMenuIndex", new Class<?>[] { int.class, int.class, int.class, int.class }, index, 0,
				max, direction);
	}

	@Test
	public void keysMenuBoundsAndWrapping() throws Exception {
		GameCanvas game = Phone.startCanvas();
		Phone.set(GameCanvas.class, "running", false);
		Phone.await("the game loop to end", () -> (Boolean) Phone.get(GameMidlet.midlet, "destroyed"));

		// The later press replaces the pending one: bit 8 is consumed once and bit 4 not at all,
		// yet both stay held until released.
		game.keyPressed(Phone.LEFT);
		game.keyPressed(Phone.RIGHT);
		assertFalse(GameCanvas.consumeKey(4));
		assertTrue(GameCanvas.consumeKey(8));
		assertFalse(GameCanvas.consumeKey(8));
		assertTrue(GameCanvas.isKeyHeld(4) && GameCanvas.isKeyHeld(8));
		game.keyReleased(Phone.LEFT);
		assertFalse(GameCanvas.isKeyHeld(4));

		// The index stops at the range's ends instead of wrapping: 0 stays 0 with direction 1, and
		// 3 stays 3 with direction 8. From 2, direction 4 steps down to 1 and direction 2 steps up
		// to 3.
		assertEquals(0, clamp(0, 3, 1));
		assertEquals(1, clamp(2, 3, 4));
		assertEquals(3, clamp(2, 3, 2));
		assertEquals(3, clamp(3, 3, 8));

		Font font = Font.getFont(64, 0, 8);
		String text = "One two three four five six seven eight nine ten\nEleven\n";
		String[] lines = (String[]) call("wrapText", new Class<?>[] { String.class, Font.class, int.class }, text, font, 60);
		StringBuilder joined = new StringBuilder();
		for (String line : lines) {
			assertTrue(line, font.stringWidth(line) <= 60);
			joined.append(line);
		}
		assertEquals(text.replace("\n", ""), joined.toString());
		// A trailing newline adds no empty last line.
		assertArrayEquals(new String[] { "Eleven" }, (String[]) call("wrapText",
				new Class<?>[] { String.class, Font.class, int.class }, "Eleven\n", font, 60));
	}
}
