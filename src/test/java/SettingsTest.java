/*
 * Opens Settings from main-menu entry 1 with sound off and steps the volume. Left at 0 stays at 0.
 * Right raises it by 10 up to at most 90, turns sound on and starts music player 5. Stepping left
 * down to 0 turns sound off again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SettingsTest {
	@Test
	public void leftAndRightStepTheVolumeWithinItsRangeAndRestartTheMusic() {
		GameCanvas game = Phone.toMenu();
		assertEquals(0, Phone.get(game, "volume"));
		assertFalse((Boolean) Phone.get(game, "soundEnabled"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.await("settings", () -> Phone.menu() == 3);
		assertEquals(0, Phone.after(Phone.LEFT, "volume"));
		assertEquals(10, Phone.after(Phone.RIGHT, "volume"));
		assertTrue((Boolean) Phone.get(game, "soundEnabled"));
		assertEquals(Player.STARTED, ((Player[]) Phone.get(game, "musicPlayers"))[5].getState());
		for (int level = 20; level <= 90; level += 10) {
			assertEquals(level, Phone.after(Phone.RIGHT, "volume"));
		}
		assertEquals(90, Phone.after(Phone.RIGHT, "volume"));
		// Lowering the volume to 0 is what turns sound off; no separate switch is pressed.
		for (int level = 80; level >= 0; level -= 10) {
			assertEquals(level, Phone.after(Phone.LEFT, "volume"));
		}
		assertFalse((Boolean) Phone.get(game, "soundEnabled"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.await("menu", () -> Phone.menu() == 0);
	}
}
