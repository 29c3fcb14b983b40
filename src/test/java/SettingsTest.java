import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SettingsTest {
	private static int volumeAfter(int keyCode) {
		Phone.press(keyCode);
		return (Integer) Phone.get(Phone.current(), "volume");
	}

	@Test
	public void leftAndRightStepTheVolumeWithinItsRangeAndRestartTheMusic() {
		GameCanvas game = Phone.toMenu();
		assertEquals(0, Phone.get(game, "volume"));
		assertFalse((Boolean) Phone.get(game, "soundEnabled"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.await("settings", () -> Phone.menu() == 3);
		assertEquals(0, volumeAfter(Phone.LEFT));
		assertEquals(10, volumeAfter(Phone.RIGHT));
		assertTrue((Boolean) Phone.get(game, "soundEnabled"));
		assertEquals(Player.STARTED, ((Player[]) Phone.get(game, "musicPlayers"))[5].getState());
		for (int level = 20; level <= 90; level += 10) {
			assertEquals(level, volumeAfter(Phone.RIGHT));
		}
		assertEquals(90, volumeAfter(Phone.RIGHT));
		for (int level = 80; level >= 0; level -= 10) {
			assertEquals(level, volumeAfter(Phone.LEFT));
		}
		assertFalse((Boolean) Phone.get(game, "soundEnabled"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.await("menu", () -> Phone.menu() == 0);
	}
}
