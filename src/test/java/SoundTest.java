/*
 * Answers the sound choice with fire instead of right soft, then checks that sound is enabled,
 * music player 5 is started and the title screen follows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
	@Test
	public void choosingSoundStartsTheMusicAndShowsTheTitle() {
		GameCanvas game = Phone.startCanvas();
		Phone.await("sound choice", () -> Phone.screen() == 1);
		Phone.press(Phone.FIRE);
		Phone.await("title", () -> Phone.screen() == 2);
		assertTrue((Boolean) Phone.get(game, "soundEnabled"));
		assertEquals(Player.STARTED, ((Player[]) Phone.get(game, "musicPlayers"))[5].getState());
	}
}
